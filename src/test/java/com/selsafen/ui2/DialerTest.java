/*
 * Dialer UI tests. They cover keypad input with tones and cursor-aware deletion, filling the
 * number from a picked contact and from the call history, and the settings menu entry with
 * re-registration on return. They also cover sign-out, exit with unregistration, and both
 * permission-refusal paths.
 */
package com.selsafen.ui2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.EditText;

import com.imoplus.R;
import com.selsafen.db.CallLogHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

// The dialer's keys, contacts, history and menu
public class DialerTest extends SipTestBase {

	private static String input(Activity main) {
		return ((EditText) main.findViewById(R.id.dailedNumber)).getText().toString();
	}

	@Test
	public void keypadTypesWithTonesAndDeletesAtTheCursor() {
		MainActivity main = signIn("3101155", "alice", "wonderland").get();
		EditText number = main.findViewById(R.id.dailedNumber);
		// Four clicks play four tones, and a long click on zero types + without a tone, so five
		// characters go with four tones.
		for (int key : new int[] { R.id.num_one, R.id.num_two, R.id.num_star, R.id.num_hash })
			main.findViewById(key).performClick();
		main.findViewById(R.id.num_zero).performLongClick();
		assertEquals("12*#+", input(main));
		assertEquals(4, ShadowToneGenerator.getPlayedTones().size());
		// With the cursor at 2, back-delete removes the character before it: "12*#+" becomes
		// "1*#+". With positions 1 to 3 selected it removes the selection: "1*#+" becomes "1+".
		number.setSelection(2);
		main.findViewById(R.id.backDelete).performClick();
		assertEquals("1*#+", input(main));
		number.setSelection(1, 3);
		main.findViewById(R.id.backDelete).performClick();
		assertEquals("1+", input(main));
		// A long press clears the whole field.
		main.findViewById(R.id.backDelete).performLongClick();
		assertEquals("", input(main));
		// Forty characters is the limit, so one more key press leaves the length at 40.
		number.setText("1234567890123456789012345678901234567890");
		main.findViewById(R.id.num_one).performClick();
		assertEquals(40, input(main).length());
	}

	@Test
	public void pickedContactAndCallHistoryFillTheNumber() {
		// The contact is stored formatted; the picked number must keep only digits, so "+1 (555)
		// 123-4" becomes "15551234".
		contacts.add("7", "Bob Smith", "+1 (555) 123-4");
		new CallLogHelper(app).insertContact("5550001", "1", "1", "Unknown", "127.0.0.1");
		// Two numbers are logged, and the first row of the history list must be 5550002.
		new CallLogHelper(app).insertContact("5550002", "1", "3", "Unknown", "127.0.0.1");
		MainActivity main = signIn("3101155", "alice", "wonderland").get();
		main.onContactClick(null);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivers the pick result to onActivityResult with a phone-data URI for contact 7, which
		// the test contacts provider resolves.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
		assertEquals("15551234", input(main));

		main.onCallHistoryClick(null);
		Intent history = shadowOf(main).getNextStartedActivity();
		ListCallLogs list = Robolectric.buildActivity(ListCallLogs.class, history).setup().get();
		shadowOf(list.getListView()).performItemClick(0);
		// The list's result code and intent are handed back to the dialer, as the system does
		// after the list finishes.
		shadowOf(main).receiveResult(history, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("5550002", input(main));
	}

	@Test
	public void settingsScreenOpensFromTheMenuAndRegistersAgainOnReturn() {
		// With PREF_SETTINGS true, the settings item must be visible in the menu.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.PREF_SETTINGS, true)
				.commit();
		MainActivity main = registered();
		// A PopupMenu only supplies a real Menu to fill; its anchor does not matter here.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.balance)).getMenu();
		main.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_settings).isVisible());
		menu.performIdentifierAction(R.id.action_settings, 0);
		Intent settings = shadowOf(main).getNextStartedActivity();
		Robolectric.buildActivity(SettingsPreferenceActivity.class, settings).setup();
		// Counted before returning; coming back from settings must send at least two more messages
		// to the operator and end in Registered.
		int registers = operator.received.size();
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		waitFor(() -> operator.received.size() > registers + 1 && status(main).equals("Registered"));
	}

	@Test
	public void signOutForgetsTheAccountAndShowsTheLoginForm() {
		MainActivity main = registered();
		shadowOf(main).clickMenuItem(R.id.action_signout);
		// -1 is DialogInterface.BUTTON_POSITIVE, the confirming button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The default of true means only an explicit false saved by sign-out passes.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsActivity.AUTO_LOGIN, true));
	}

	@Test
	public void exitUnregistersMarksContactsOfflineAndCloses() {
		MainActivity main = registered();
		new CallLogHelper(app).insertContact("5550001", "1", "1", "Unknown", "127.0.0.1");
		// Back asks for confirmation; confirming must kill the process, finish the dialer, drop
		// the operator's binding and mark logged contacts offline.
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(main.isFinishing() && operator.bindings.isEmpty());
		try (Cursor rows = new CallLogHelper(app).getReadableDatabase().rawQuery("SELECT status FROM calllog", null)) {
			assertTrue(rows.moveToFirst() && rows.getString(0).equals("offline"));
		}
	}

	@Test
	public void refusedPermissionsBringTheRationaleOrTheSettingsToast() {
		// Only RECORD_AUDIO is denied, so it is the single permission requested.
		shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO");
		MainActivity main = signIn("3101155", "alice", "wonderland").get();
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertEquals("android.permission.RECORD_AUDIO", asked[0]);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
		// -1 is PERMISSION_DENIED. When a rationale is due the dialer shows a dialog; otherwise it
		// shows a toast pointing to the settings.
		main.onRequestPermissionsResult(106, asked, new int[] { -1 });
		assertEquals("Contacts,Audio,PhoneState Permission required for this app",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
		main.onRequestPermissionsResult(106, asked, new int[] { -1 });
		assertEquals("Go to settings and enable permissions", ShadowToast.getTextOfLatestToast());
	}
}
