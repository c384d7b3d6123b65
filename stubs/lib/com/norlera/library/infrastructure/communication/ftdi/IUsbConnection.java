// Stand-in for the ST20 library's IUsbConnection (not available): written from its callers
// (StConnection, BootloaderAbstract, StMessageListener, SuntechActivity).
package com.norlera.library.infrastructure.communication.ftdi;

import android.content.Context;
import android.os.Handler;

import com.norlera.library.infrastructure.models.IStMessage;
import com.norlera.library.infrastructure.models.UpdateProgressMessage;

/**
 * One USB link to an ST20: normal mode (text reports and "$" commands) and bootloader mode (firmware update).
 */
public interface IUsbConnection {

	void initialize(Context context);

	void initialize(Context context, boolean enableLogger);

	boolean IsDeviceConnected();

	void enableLogger(boolean enable);

	void setMessageListener(MessageListener messageListener);

	/**
	 * Messages go to the handler as what 1 (progress), 2 (update status) and 3 (ST message).
	 */
	void setUpdateHandler(Handler handler);

	void requestPermission();

	void requestConnection();

	void openConnection();

	void closeConnection(boolean forcefully);

	void unRegisterReceivers();

	void startReceivingMessages();

	void stopReceivingMessages();

	boolean isInNormalMode();

	void sendStCommand(String command);

	void sendStCommand(String command, boolean forceWrite);

	void setLastSentCommand(String command);

	String getLastSentCommand();

	void resendLastCommand();

	void resetResendCommandCount();

	void updateFirmware(int fileResourceId);

	void updateFirmware(String fileName);

	interface MessageListener {

		void onConnectionSuccess();

		void onConnectionFailure();

		void onConnectionClosed(boolean lastCommand);

		void onStatusMessageReceived(IStMessage stMessage);

		void onReportMessageErrorReceived();

		void onBootloaderMessageReceived(String message);

		void onFirmwareUpdateProgress(UpdateProgressMessage updateProgressMessage);

		void onFirmwareUpgradeStatusChange(int status);

		void onResendMaximumAttemptExceeded();

		void onException(Exception exception);
	}
}
