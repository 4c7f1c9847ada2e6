/*
 * Wraps one KeyguardLock, created per instance through the static factory: lock disables the
 * keyguard and unlock re-enables it. Calls therefore need to be paired on the same instance.
 */
package com.selsafen.utils.keyguard;

import android.app.KeyguardManager;
import android.content.Context;

// Holds the keyguard off during a connected call
public class KeyguardWrapper {

	private final KeyguardManager.KeyguardLock keyguardLock;

	private KeyguardWrapper(KeyguardManager keyguardManager) {
		// Each instance makes its own lock under this tag.
		keyguardLock = keyguardManager.newKeyguardLock("SipCall");
	}

	public static KeyguardWrapper getKeyguardManager(Context context) {
		return new KeyguardWrapper((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
	}

	// Takes the lock that keeps the keyguard off
	public void lock() {
		keyguardLock.disableKeyguard();
	}

	// Gives it back: the keyguard shows again
	public void unlock() {
		keyguardLock.reenableKeyguard();
	}
}
