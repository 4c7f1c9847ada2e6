/*
 * Sends a launch straight to MainActivity when an earlier login set the auto-login flag; otherwise
 * it shows the login form. The login button saves the operator code, username and password in the
 * default shared preferences and then forwards the same way. Both paths finish the launcher, so
 * Back from the dialer does not return to it.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.imoplus.R;

// The launcher: signs in by itself once an account is stored, else asks for one
public class StartActivity extends Activity {

	public static Context startActivity;
	public static Context thisStartActivity;

	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisStartActivity = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Checked before setContentView, so an auto-login launch never inflates the form.
		if (prefs.getBoolean(SettingsActivity.AUTO_LOGIN, false)) {
			openDialer();
			return;
		}
		setContentView(R.layout.activity_start);
	}

	public void onLogin(View view) {
		// commit() writes synchronously, so MainActivity already sees the new account when it
		// starts. The AUTO_LOGIN flag set here makes the next launch skip the form.
		prefs.edit().putString(SettingsActivity.OPCODE, text(R.id.login_opcode))
				.putString(SettingsActivity.USERNAME, text(R.id.login_username))
				.putString(SettingsActivity.PASSWORD, text(R.id.login_password))
				.putBoolean(SettingsActivity.AUTO_LOGIN, true).commit();
		openDialer();
	}

	private String text(int id) {
		// Trimmed, so a field holding only spaces is saved as an empty string.
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void openDialer() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
