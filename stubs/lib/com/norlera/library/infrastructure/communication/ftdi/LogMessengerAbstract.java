// Stand-in for the ST20 library's LogMessengerAbstract (not available): written from its subclasses
// (StConnection, BootloaderAbstract).
package com.norlera.library.infrastructure.communication.ftdi;

import android.content.Context;
import android.util.Log;

/**
 * Base of the library's connection classes: the context, the app's listener and the library log. With the logger
 * enabled, each logged line also reaches the listener as a bootloader message.
 */
public abstract class LogMessengerAbstract {

	protected Context mContext;
	protected IUsbConnection.MessageListener mMessageListener;
	private boolean mLoggerEnabled = false;

	public void initialize(Context context) {
		mContext = context;
	}

	protected void initializeLogger(boolean enable) {
		mLoggerEnabled = enable;
	}

	protected void logMessage(String tag, String message) {
		Log.d(tag, message);
		if (mLoggerEnabled && mMessageListener != null) {
			mMessageListener.onBootloaderMessageReceived(message);
		}
	}
}
