/*
 * Static utilities used around calls: checking runtime permissions, fetching the account balance
 * over HTTP, and holding one high-performance Wi-Fi lock. getBalance reads both the profile and
 * the balance URL through MainActivity.mContext, so the dialer must have set that context before
 * it is called. getBalance also performs blocking network I/O.
 */
package com.selsafen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

public class Helper {

	/**
	 * The runtime permissions the app needs; any missing ones are requested in this order.
	 */
	private static final String[] PERMISSIONS = { "android.permission.READ_CONTACTS",
			"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE" };

	private static WifiManager.WifiLock wifiLock;

	// True when all are granted; else asks for the missing ones (request code 106)
	public static boolean checkAndRequestPermissions(Context context, Activity activity) {
		List<String> missing = new ArrayList<>();
		// Only permissions not yet granted are collected, so an already granted one is never asked
		// for again.
		for (String permission : PERMISSIONS)
			if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		if (missing.isEmpty())
			return true;
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 106);
		return false;
	}

	// The account's balance as the operator's balance service words it
	public static String getBalance() {
		SettingsActivity.UserProfile profile = SettingsActivity.getUserProfile(MainActivity.mContext);
		try {
			Request request = new Request.Builder()
					.url(PreferenceManager.getDefaultSharedPreferences(MainActivity.mContext)
							.getString(SettingsActivity.BALANCEURL, null))
					.post(new FormEncodingBuilder().add("username", profile.username)
							.add("password", profile.password).build())
					.build();
			// execute() blocks, so this must run off the main thread. Any exception along the way
			// yields an empty string rather than an error.
			return new OkHttpClient().newCall(request).execute().body().string().trim();
		} catch (Exception e) {
			return "";
		}
	}

	public static void wifiLock(Context context) {
		// Created lazily on first use and reused afterwards; the static field keeps one lock for
		// the whole process.
		if (wifiLock == null) {
			wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SipCall");
			// Not reference counted, so any number of acquire calls is undone by a single release.
			wifiLock.setReferenceCounted(false);
		}
		wifiLock.acquire();
	}
}
