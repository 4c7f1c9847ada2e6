/*
 * End-to-end call tests under Robolectric against an OperatorServer. dial registers, types a
 * number and places an outgoing call. The tests then check the connected screen, audio in both
 * directions, proximity screen handling, speaker and Bluetooth routing, DTMF, mute, the booster
 * dialog, hanging up and the balance refresh. Separate tests cover repeated and special-number
 * dialing and the call-limit dialog.
 */
package com.selsafen.ui2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.imoplus.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.udp.UdpAudio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensorManager;

// A call from the dialer to the operator stand-in and its controls
public class CallTest extends SipTestBase {

	private ShadowSensorManager sensors() {
		// Looked up on every call because the sensor manager belongs to the current test's
		// application.
		return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	}

	private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	// the dialer's own wake lock
	private PowerManager.WakeLock screenOn;

	private MainActivity dial(String user, String password, String number) {
		// Added before signing in, so the dialer finds a proximity sensor when it sets up.
		sensors().addSensor(proximity);
		MainActivity main = signIn("3101155", user, password).get();
		// The newest wake lock right after the dialer starts is taken as the dialer's own; the
		// call's screen-off lock is later compared against it.
		screenOn = ShadowPowerManager.getLatestWakeLock();
		waitFor(() -> status(main).equals("Registered"));
		((EditText) main.findViewById(R.id.dailedNumber)).setText(number);
		// The click returns at once and the call proceeds on background threads, so callers wait
		// for its states with waitFor.
		main.findViewById(R.id.phone_dial).performClick();
		return main;
	}

	@Test
	public void callConnectsCarriesAudioAndControlsThenEnds() {
		// With this contact present, the call screen shows the name above the number.
		contacts.add("1", "Bob Smith", "5551234");
		MainActivity main = dial("alice", "wonderland", "5551234");
		assertEquals("Bob Smith\n5551234", ((TextView) main.findViewById(R.id.phno)).getText().toString());
		// More than five packets must flow each way, which proves audio runs in both directions
		// rather than in a single first burst.
		waitFor(() -> status(main).equals("Connected") && operator.audio.size() > 5 && speaker.size() > 5);
		// Connecting must have created a new wake lock that differs from the dialer's and is held.
		PowerManager.WakeLock screenOff = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screenOff != screenOn && screenOff.isHeld());
		assertEquals(Color.GREEN, ((TextView) main.findViewById(R.id.statusMsg)).getCurrentTextColor());
		// The call log must have counted this number exactly once.
		assertEquals(1, new CallLogHelper(app).checkContact("5551234", "1", null));

		// After a reading of 5 the dialer's screen-on lock must be released; after a reading of 0
		// it must be held again.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5 }).build());
		assertFalse(screenOn.isHeld());
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		assertTrue(screenOn.isHeld());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		main.findViewById(R.id.call_loud).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		main.findViewById(R.id.call_bluetooth).performClick();
		assertTrue(audio.isBluetoothScoOn());

		// The DTMF pad must become visible, and the digits 5 and # must reach the operator in that
		// order.
		main.findViewById(R.id.show_dtmf).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.dtmf_Num_layout).getVisibility());
		main.findViewById(R.id.dtmf_Num_layout).findViewById(R.id.num_five).performClick();
		main.findViewById(R.id.dtmf_Num_layout).findViewById(R.id.num_hash).performClick();
		waitFor(() -> operator.dtmf.toString().equals("5#"));

		// While muted, at most two more packets may arrive in 400 ms, allowing for packets already
		// in flight; unmuting must bring more than five new ones.
		main.findViewById(R.id.call_mute).performClick();
		int heard = operator.audio.size();
		long later = System.currentTimeMillis() + 400;
		waitFor(() -> System.currentTimeMillis() > later);
		assertTrue(operator.audio.size() <= heard + 2);
		main.findViewById(R.id.call_mute).performClick();
		waitFor(() -> operator.audio.size() > heard + 5);

		// Each booster is switched on and its seek bar set to 1000. onStopTrackingTouch is called
		// by hand because setProgress alone does not fire it, and the speaker level is then
		// expected in the preferences as "1000".
		main.findViewById(R.id.call_boost).performClick();
		for (int[] booster : new int[][] { { R.id.checkbox_MicBooster, R.id.seek_volume },
				{ R.id.checkbox_SpkBooster, R.id.seek_spk_volume } }) {
			ShadowDialog.getLatestDialog().findViewById(booster[0]).performClick();
			SeekBar level = ShadowDialog.getLatestDialog().findViewById(booster[1]);
			level.setProgress(1000);
			shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
		}
		assertEquals("1000", PreferenceManager.getDefaultSharedPreferences(app).getString(SettingsActivity.SPK_VOLUME, ""));
		// Waits for fresh speaker buffers, so the checks below see audio produced after the boost.
		int before = speaker.size();
		waitFor(() -> speaker.size() > before + 3);
		// the tone's peak, 8000, doubled on its way out and again on its way in
		assertTrue(UdpAudio.decode(operator.audio.get(operator.audio.size() - 1)[5]) > 15000);
		// Byte offset 10 in native order is the sixth short, index 5, where each 20-sample sine
		// read peaks at 8000. Index 5 in the μ-law packet above is the same sample, since μ-law
		// uses one byte per sample.
		assertTrue(ByteBuffer.wrap(speaker.get(speaker.size() - 1)).order(ByteOrder.nativeOrder()).getShort(10) > 30000);

		// Hanging up releases the dialer's screen-on lock at once. The BYE, the release of the
		// proximity lock and the new balance text arrive asynchronously, hence the waits.
		main.findViewById(R.id.call_end).performClick();
		assertFalse(screenOn.isHeld());
		waitFor(() -> operator.received.stream().anyMatch(line -> line.startsWith("BYE")));
		assertFalse(screenOff.isHeld());
		waitFor(() -> ((TextView) main.findViewById(R.id.balance)).getText().toString().equals("Balance: 12.50 USD"));
	}

	@Test
	public void busyFailedAndOverLimitCallsEndAndRedialTakesTheLastNumber() {
		MainActivity main = dial("alice", "wonderland", "5550000");
		// The first attempt must end and return the dialer to Registered.
		waitFor(() -> main.findViewById(R.id.dailedNumber) != null && status(main).equals("Registered"));
		// With the field emptied after the call, a dial click must put the last number back
		// instead of calling; the next click calls it, so the log counts two calls.
		main.findViewById(R.id.phone_dial).performClick();
		assertEquals("5550000", ((TextView) main.findViewById(R.id.dailedNumber)).getText().toString());
		main.findViewById(R.id.phone_dial).performClick();
		waitFor(() -> main.findViewById(R.id.dailedNumber) != null && status(main).equals("Registered"));
		assertEquals(2, new CallLogHelper(app).checkContact("5550000", "1", null));

		((EditText) main.findViewById(R.id.dailedNumber)).setText("*1");
		main.findViewById(R.id.phone_dial).performClick();
		waitFor(() -> main.findViewById(R.id.dailedNumber) != null);
		assertFalse(SipEngine.getInstance().getCallAgent().isActiveCall());
	}

	@Test
	public void callPastTheLimitShowsTheDialog() {
		// This account's call must be refused with the over-limit text shown in an alert dialog.
		dial("carol", "singer", "5551234");
		waitFor(() -> "Call Limit Exceed!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
