/*
 * Opens the launcher with a MAIN/LAUNCHER intent, as the system does. It renders the launcher's
 * first window with Robolectric's native graphics, writes it to target/start.png and prints the
 * absolute path. Because the base class prepares fresh preferences without AUTO_LOGIN, the
 * captured screen is the login form.
 */
package com.selsafen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selsafen.ui2.SipTestBase;
import com.selsafen.ui2.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

// Starts the app as Android would, against the stand-ins of stubs/, and saves its first screen
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends SipTestBase {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() drives the activity through create, start and resume, so the decor view is
		// attached and laid out.
		View screen = Robolectric.buildActivity(StartActivity.class, launcher).setup().get().getWindow().getDecorView();
		// Runs the pending main-looper tasks so that layout and drawing are finished before the
		// snapshot.
		shadowOf(Looper.getMainLooper()).idle();
		// The bitmap takes the decor view's measured size; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of the app: " + file.getAbsolutePath());
	}
}
