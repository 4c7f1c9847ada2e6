/*
 * Sign-in tests: provisioning by operator code, registration, and automatic sign-in on the next
 * launch with its footer and balance texts. They also cover an unknown code, a provisioning server
 * that never answers, a registrar that never answers, a wrong password and an expired account.
 */
package com.selsafen.ui2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.imoplus.R;
import com.selsafen.sip.SipEngine;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Sign in, server details, registration outcomes
public class SignInTest extends SipTestBase {

	@Test
	public void signsInFetchesServerAndRegistersThenSignsInByItself() {
		// Registration must show the online icon, and the operator must hold a binding for the
		// account.
		MainActivity main = registered();
		assertEquals(R.drawable.online, shadowOf(((ImageView) main.findViewById(R.id.imageView1)).getDrawable())
				.getCreatedFromResId());
		assertNotNull(operator.bindings.get("alice"));

		// The saved AUTO_LOGIN makes a new launcher forward at once, so its next started activity
		// is the dialer.
		StartActivity again = Robolectric.setupActivity(StartActivity.class);
		MainActivity next = Robolectric.buildActivity(MainActivity.class, shadowOf(again).getNextStartedActivity())
				.setup().get();
		assertEquals("Selsafen Call",
				((Button) next.getActionBar().getCustomView().findViewById(R.id.logo1)).getText().toString());
		// Footer and balance are filled in after registration, so one wait covers all three texts.
		waitFor(() -> status(next).equals("Registered")
				&& text(next, R.id.footer_txt).equals("Calls to every network from 1 cent a minute")
				&& text(next, R.id.balance).equals("Balance: 12.50 USD"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void unknownOperatorCodeIsRefusedAndSilenceTimesOut() throws Exception {
		// The provisioning step must refuse this operator code, and the dialer reports it with a
		// toast.
		signIn("999", "alice", "wonderland");
		waitFor(() -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));

		// request_out is static and carries over between sign-ins within one test, so it is
		// cleared before the second attempt.
		MainActivity.request_out = false;
		// A bound socket that never reads or answers, so requests sent to it get no reply and the
		// timeout path runs.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// AUTO_LOGIN false makes the next launcher show the form that signIn fills; with it
			// true, the form's fields would not exist.
			preferences().putBoolean(SettingsActivity.AUTO_LOGIN, false)
					.putString(SettingsActivity.PROVISIONING_SERVER, "127.0.0.1:" + silent.getLocalPort()).commit();
			signIn("3101155", "alice", "wonderland");
			waitFor(() -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void silentRegistrarMakesTheDialerFetchTheServerAgain() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// The stored registrar points at the silent socket, yet registration must still
			// succeed, so the dialer has to fetch the server details again.
			preferences().putString(SettingsActivity.PREF_HOST, "127.0.0.1")
					.putString(SettingsActivity.PREF_PORT, "" + silent.getLocalPort()).commit();
			MainActivity main = signIn("3101155", "alice", "wonderland").get();
			waitFor(() -> status(main).equals("Registered"));
		}
	}

	@Test
	public void wrongPasswordIsRefusedAndCallsWithIt() {
		MainActivity main = signIn("3101155", "alice", "guess").get();
		// A refused password must set this status and the disconnect icon, and dialing afterwards
		// must start no call.
		waitFor(() -> status(main).equals("Authentication Failed"));
		assertEquals(R.drawable.disconnect, shadowOf(((ImageView) main.findViewById(R.id.imageView1)).getDrawable())
				.getCreatedFromResId());
		((TextView) main.findViewById(R.id.dailedNumber)).setText("5551234");
		main.findViewById(R.id.phone_dial).performClick();
		assertFalse(SipEngine.getInstance().getCallAgent().isActiveCall());
	}

	@Test
	public void expiredAccountGoesBackToTheLoginForm() {
		MainActivity main = signIn("3101155", "bob", "builder").get();
		// An expired account gets an alert dialog; confirming it must return to the launcher.
		waitFor(() -> "Please Contact Administrator".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private SharedPreferences.Editor preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}
}
