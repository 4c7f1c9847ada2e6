/*
 * Saves the audio mode and speakerphone state in static fields and puts them back later, and plays
 * a ringtone tone for an incoming call. backupAudioState must run before restoreAudioState, or the
 * restore applies the fields' defaults of mode value 0 and speaker off.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.selsafen.ui2.MainActivity;

// Keeps the audio state the app found, and rings for an incoming call
public class AudioControl {

	private static int savedMode;
	private static boolean savedSpeaker;

	private ToneGenerator ringer;

	private static AudioManager audioManager() {
		return (AudioManager) MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void backupAudioState() {
		savedMode = audioManager().getMode();
		savedSpeaker = audioManager().isSpeakerphoneOn();
	}

	public static void restoreAudioState() {
		audioManager().setMode(savedMode);
		audioManager().setSpeakerphoneOn(savedSpeaker);
	}

	public synchronized void startRinging() {
		audioManager().setMode(AudioManager.MODE_RINGTONE);
		if (ringer == null)
			ringer = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
		ringer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	}

	public synchronized void stopRinging() {
		if (ringer == null)
			return;
		ringer.stopTone();
		ringer.release();
		ringer = null;
		audioManager().setMode(AudioManager.MODE_NORMAL);
	}
}
