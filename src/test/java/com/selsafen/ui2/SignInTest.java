package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;

import com.imoplus.R;

import org.junit.Test;
import org.robolectric.Robolectric;

// Jobs 1, 2 and 3: sign in, server details, registration outcomes
public class SignInTest extends SipTestBase {

	@Test
	public void signsInFetchesServerAndRegistersThenSignsInByItself() {
		MainActivity main = registered();
		assertEquals(R.drawable.online, shadowOf(((ImageView) main.findViewById(R.id.imageView1)).getDrawable())
				.getCreatedFromResId());
		assertNotNull(operator.bindings.get("alice"));

		StartActivity again = Robolectric.setupActivity(StartActivity.class);
		MainActivity next = Robolectric.buildActivity(MainActivity.class, shadowOf(again).getNextStartedActivity())
				.setup().get();
		assertEquals("Selsafen Call",
				((Button) next.getActionBar().getCustomView().findViewById(R.id.logo1)).getText().toString());
		waitFor(() -> status(next).equals("Registered"));
	}
}
