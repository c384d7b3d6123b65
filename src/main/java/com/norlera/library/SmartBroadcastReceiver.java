package com.norlera.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Implement this class instead of {@link android.content.BroadcastReceiver}.
 * Make sure to always call {@link #register(Context, IntentFilter)} function first before using
 * this receiver, else the library won't work properly.
 */
public class SmartBroadcastReceiver extends BroadcastReceiver {
	private boolean mIsRegistered = false;

	public boolean isRegistered() {
		return mIsRegistered;
	}

	/**
	 * Registers the broadcast receiver only if it is not registered yet.
	 */
	public void register(Context context, IntentFilter filter) {
		if (!mIsRegistered) {
			context.registerReceiver(this, filter);
			mIsRegistered = true;
		}
	}

	/**
	 * Unregisters the broadcast receiver
	 */
	public void unregister(Context context) {
		if (mIsRegistered && context != null) {
			context.unregisterReceiver(this);
			mIsRegistered = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Make sure to override this method if it's needed to do anything during onReceive function
	}

}
