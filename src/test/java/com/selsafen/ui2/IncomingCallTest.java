/*
 * Incoming call tests: the operator rings the registered account, and the test opens the
 * IncomingCallActivity the app started and checks the caller number and the ringtone audio mode.
 * Accepting routes the call to the dialer until the far end sends BYE. Rejecting is answered with
 * 486, and a CANCEL closes the incoming screen.
 */
package com.selsafen.ui2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.imoplus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

// The operator stand-in rings the app, hangs up or cancels
public class IncomingCallTest extends SipTestBase {

	private int audioMode() {
		return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode();
	}

	private IncomingCallActivity ring() throws Exception {
		operator.ring("alice", "5559876");
		// The app starts the incoming screen from the application context, so the test builds that
		// activity from the intent itself.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		IncomingCallActivity incoming = Robolectric
				.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("5559876", ((TextView) incoming.findViewById(R.id.incoming_number)).getText().toString());
		assertEquals(AudioManager.MODE_RINGTONE, audioMode());
		return incoming;
	}

	@Test
	public void acceptedCallShowsOnTheDialerUntilTheFarEndHangsUp() throws Exception {
		ActivityController<MainActivity> dialer = signIn("3101155", "alice", "wonderland");
		MainActivity main = dialer.get();
		waitFor(() -> status(main).equals("Registered"));
		ring().findViewById(R.id.incoming_accept).performClick();
		// Accepting must leave ringtone mode.
		assertNotEquals(AudioManager.MODE_RINGTONE, audioMode());
		// Pausing and resuming makes the dialer show the accepted call: call controls, the end
		// button and the caller's number.
		dialer.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.afterDialRow).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.phone_end).getVisibility());
		assertEquals("5559876", ((TextView) main.findViewById(R.id.dailedNumber)).getText().toString());
		waitFor(() -> speaker.size() > 5);

		operator.end("BYE");
		waitFor(() -> main.findViewById(R.id.phone_dial).getVisibility() == View.VISIBLE);
		// After the call, exactly one receiver for the dialer's broadcast may remain, so pausing
		// and resuming did not register it twice.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(SettingsActivity.MAIN_ACTIVITY_BRECEIVER)).size());
		dialer.destroy();
		// Destroying the dialer must leave the newest wake lock released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void rejectAnswersBusyAndCancelClosesTheScreen() throws Exception {
		registered();
		ring().findViewById(R.id.incoming_reject).performClick();
		waitFor(() -> operator.received.contains("SIP/2.0 486 Busy Here"));

		IncomingCallActivity incoming = ring();
		// A CANCEL from the far end must finish the incoming screen and leave ringtone mode.
		operator.end("CANCEL");
		waitFor(incoming::isFinishing);
		assertNotEquals(AudioManager.MODE_RINGTONE, audioMode());
	}
}
