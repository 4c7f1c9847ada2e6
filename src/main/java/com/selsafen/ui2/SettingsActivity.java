/*
 * Holds the preference key names, a few static fields that the screens and SIP code share, and
 * getUserProfile, which reads the stored account into a UserProfile. Reading a profile also resets
 * the static booster switches and gains. Every SipEngine.init therefore refreshes the values
 * UdpAudio reads during a call.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// The preference keys and the state the screens share; it is no screen of its own
public class SettingsActivity {

	public static final String MAIN_ACTIVITY_BRECEIVER = "com.selsafen.MAIN_ACTIVITY";
	public static final String FOOTER_TEXT = "footer_text";
	public static final String BALANCEURL = "balance_url";
	public static final String AUTO_LOGIN = "auto_login";
	public static final String PREF_SEMIPLATINUM = "semiplatinum";
	public static final String OPCODE = "opcode";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String HEADER_TEXT = "header_text";
	public static final String PREF_SETTINGS = "settings_enabled";
	public static final String PREF_HOST = "host";
	public static final String PREF_PORT = "port";
	public static final String OUTBOUND_HOST = "outbound_host";
	public static final String OUTBOUND_PORT = "outbound_port";
	// host:port of the operator's provisioning server
	public static final String PROVISIONING_SERVER = "provisioning_server";
	public static final String MIC_VOLUME = "mic_volume";
	public static final String SPK_VOLUME = "spk_volume";
	public static final String Enable_mic_Vol_Booster = "enable_mic_booster";
	public static final String Enable_spk_Vol_Booster = "enable_spk_booster";

	/**
	 * The SipService intent, made once by SipEngine.init and reused for every startService call.
	 */
	public static Intent service;
	public static String fetch_opcode;
	public static boolean fromMain = false;
	public static boolean enable_mic_vol_boost = false;
	public static boolean enable_spk_vol_boost = false;
	public static double volume_boost = 1.0;
	public static double spk_volume_boost = 1.0;

	public static class UserProfile {
		public String username, password, host, outboundHost, provisioningServer;
		public int port, outboundPort;
	}

	// The account and servers as stored; the booster state starts from the stored switches and levels
	public static UserProfile getUserProfile(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		UserProfile profile = new UserProfile();
		profile.username = prefs.getString(USERNAME, "");
		profile.password = prefs.getString(PASSWORD, "");
		profile.host = prefs.getString(PREF_HOST, "");
		// Ports are stored as text and parsed, so a non-numeric value throws
		// NumberFormatException, and a missing one defaults to 5060.
		profile.port = Integer.parseInt(prefs.getString(PREF_PORT, "5060"));
		profile.outboundHost = prefs.getString(OUTBOUND_HOST, "");
		profile.outboundPort = Integer.parseInt(prefs.getString(OUTBOUND_PORT, "5060"));
		profile.provisioningServer = prefs.getString(PROVISIONING_SERVER, "203.0.113.10:5060");
		enable_mic_vol_boost = prefs.getBoolean(Enable_mic_Vol_Booster, false);
		enable_spk_vol_boost = prefs.getBoolean(Enable_spk_Vol_Booster, false);
		// The gain is 1 plus the stored level over 1000, so the default 100 gives 1.1 and 500
		// gives 1.5. UdpAudio applies it only when the matching switch is on.
		volume_boost = 1.0 + Integer.parseInt(prefs.getString(MIC_VOLUME, "100")) / 1000.0;
		spk_volume_boost = 1.0 + Integer.parseInt(prefs.getString(SPK_VOLUME, "100")) / 1000.0;
		return profile;
	}
}
