/*
 * Common Robolectric setup for the UI tests. Before each test it starts an OperatorServer from
 * stubs/operator.properties and grants the three permissions. It points the provisioning
 * preference and the HTTP proxy properties at that server, registers the test contacts provider,
 * feeds the microphone a sine tone and collects every AudioTrack write in speaker. After each test
 * it halts the engine, closes the server and resets the static flags that would otherwise carry
 * into the next test.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.imoplus.R;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.udp.UdpAudio;
import com.selsafen.stubs.ContactsProvider;
import com.selsafen.stubs.OperatorServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

// Starts the stand-ins of stubs/ and points the app at them, as a run of the app does
@RunWith(RobolectricTestRunner.class)
public abstract class SipTestBase {

	protected OperatorServer operator;
	protected ContactsProvider contacts;
	protected Application app;
	/**
	 * Audio writes arrive on the app's audio thread while the test thread reads sizes and
	 * elements, hence a list that is safe to read during writes.
	 */
	protected final List<byte[]> speaker = new CopyOnWriteArrayList<>();
	/**
	 * Kept in a field so that the same listener object can be removed after the test.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> speaker.add(data);

	@Before
	public void startStandIns() throws Exception {
		operator = new OperatorServer("stubs/operator.properties");
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.RECORD_AUDIO",
				"android.permission.READ_PHONE_STATE");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(SettingsActivity.PROVISIONING_SERVER, operator.sipAddress()).commit();
		// JVM-wide properties, so any HTTP client that honours them sends its requests to the
		// operator's HTTP side.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + operator.http.getAddress().getPort());
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		// The microphone: a 400 Hz tone, 20 ms a read
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt ends the read with 0 samples instead of an exception.
					return 0;
				}
				// The period is 20 samples, so every read starts at phase 0 and peaks at 8000 on
				// sample 5 and at -8000 on sample 15.
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI / 20));
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void stopStandIns() {
		// The engine is halted only once a dialer has set mContext.
		if (MainActivity.mContext != null)
			SipEngine.getInstance().halt();
		operator.close();
		ShadowAudioTrack.removeAudioDataListener(listener);
		// These statics outlive the activity and would otherwise change the next test's sign-in
		// and call flow.
		MainActivity.request_out = MainActivity.change_in_server = false;
		MainActivity.fromIncommingAct = "1";
		UdpAudio.isMute = false;
	}

	// Signs in on the launcher's form and opens the dialer it starts
	protected ActivityController<MainActivity> signIn(String opcode, String user, String password) {
		// A fresh launcher shows the form only while AUTO_LOGIN is false; a test that saved it
		// must clear it before calling this.
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		((EditText) start.findViewById(R.id.login_opcode)).setText(opcode);
		((EditText) start.findViewById(R.id.login_username)).setText(user);
		((EditText) start.findViewById(R.id.login_password)).setText(password);
		// Saves the account and starts the dialer; the intent is then taken from the launcher and
		// the dialer is driven through create, start and resume.
		start.onLogin(null);
		Intent dialer = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, dialer).setup();
	}

	// Signs in as alice and waits until registered
	protected MainActivity registered() {
		MainActivity main = signIn("3101155", "alice", "wonderland").get();
		waitFor(() -> status(main).equals("Registered"));
		return main;
	}

	protected static String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.statusMsg)).getText().toString();
	}

	/**
	 * Polls every 20 ms for up to 10 s. Each round runs the pending main-looper tasks so that
	 * results posted by background threads reach the UI, and the test fails with "timed out" once
	 * the deadline passes.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
