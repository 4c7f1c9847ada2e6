/*
 * Shows the preference screen inflated from the settings XML, and also serves static lookups to
 * the rest of the app. Those lookups are the display text for a numeric engine status code, the
 * stored user profile read through SettingsActivity, and one AudioControl shared by all callers.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.imoplus.R;
import com.selsafen.sip.media.AudioControl;

// The account settings screen; also the texts of the engine's status codes
public class SettingsPreferenceActivity extends PreferenceActivity {

	/**
	 * Created once when the class loads, so every caller of getAudioControl works on the same
	 * AudioControl instance.
	 */
	private static final AudioControl audioControl = new AudioControl();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	/**
	 * Any code not listed here, for example 0, gives null, so callers must handle a missing text.
	 */
	public static String getMsg(int status) {
		switch (status) {
		case 1000:
			return "Registered";
		case 1001:
			return "Not Registered";
		case 403:
			return "Authentication Failed";
		case 2016:
			return "Account Expired";
		case 2018:
			return "Server Not Responding";
		case 2019:
			return "Loading Server Details";
		case 2011:
			return "Calling";
		case 2009:
			return "Ringing";
		case 2008:
			return "Connected";
		case 2004:
			return "Busy";
		case 2017:
			return "Call Limit Exceeded";
		case 2007:
			return "Call Failed";
		case 2003:
			return "Call Ended";
		case 2013:
			return "Incoming Call";
		case 2005:
			return "Call Cancelled";
		default:
			return null;
		}
	}

	/**
	 * Passes straight through to SettingsActivity, so both classes always return the same profile.
	 */
	public static SettingsActivity.UserProfile getUserProfile(Context context) {
		return SettingsActivity.getUserProfile(context);
	}

	public static AudioControl getAudioControl() {
		return audioControl;
	}
}
