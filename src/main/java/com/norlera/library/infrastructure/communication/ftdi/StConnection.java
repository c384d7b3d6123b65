/*
 * Connects to a USB-attached device, keeps what is known about it, and runs its firmware update
 * flow for a listener. The constructor fills a DeviceInfo and tries a micro USB connection, then a
 * full USB one. The chosen connection posts its messages to a handler on a background thread,
 * which stores the ESN, VIN and firmware version and forwards each message, progress value and
 * status code to the listener. The update steps depend on one another: checkForUpdate saves a
 * download URL, downloadUpdate saves the local file path, startFirmwareUpdate() installs that
 * path, and sendUpdateResult reports the outcome.
 */
package com.norlera.library.infrastructure.communication.ftdi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norlera.library.Commands;
import com.norlera.library.Utilities;
import com.norlera.library.infrastructure.communication.web.ScutiWebProvider;
import com.norlera.library.infrastructure.models.CommandMessage;
import com.norlera.library.infrastructure.models.DeviceInfo;
import com.norlera.library.infrastructure.models.IStMessage;
import com.norlera.library.infrastructure.models.ReportMessage;
import com.norlera.library.infrastructure.models.UpdateCheckRequest;
import com.norlera.library.infrastructure.models.UpdateCheckResponse;
import com.norlera.library.infrastructure.models.UpdateProgressMessage;
import com.norlera.library.infrastructure.models.exceptions.NoEsnException;
import com.norlera.library.tools.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

public class StConnection extends LogMessengerAbstract {

	private static final String UPDATER_THREAD_NAME = "UpdaterThread";
	private static final String TAG = StConnection.class.getSimpleName();
	private StHandlerHandler mStHandler;
	private IUsbConnection mUsbConnection;
	/**
	 * Final, so never null; the constructor fills app company, app version, API version and IMEI,
	 * incoming report and command messages add ESN, VIN and firmware version, and closeConnection
	 * clears it.
	 */
	private final DeviceInfo mDeviceInfo = new DeviceInfo();
	private IUsbConnection.MessageListener mMessageListener;
	/**
	 * Last code given to setLastFirmwareUpdateStatus; 0 until the first change.
	 */
	private int mLastFirmwareUpdateStatus = 0;
	/**
	 * Passed to every ScutiWebProvider the async tasks create; the constructor replaces the
	 * default.
	 */
	private int mEnvironment = 2;
	private Context mContext;
	/**
	 * Set only when a download succeeds, to the full local path of the saved file.
	 */
	private String mUpdateFileName;
	private PreferenceHelper mPreferenceHelper;
	/**
	 * Set only by an update check whose response has a nonzero firmware updated date.
	 */
	private String mDownloadFileUrl;

	/**
	 * mContext must be assigned before getConnection, because getUsbConnection passes it to each
	 * candidate connection's initialize.
	 */
	public StConnection(Context context, IUsbConnection.MessageListener messageListener, String eldAppCompany, String eldAppVersion, String imei, boolean enableLogging, int environment) {
		initialize(context);
		mContext = context;
		mMessageListener = messageListener;
		mDeviceInfo.setEldAppCompany(eldAppCompany);
		mDeviceInfo.setEldAppVersion(eldAppVersion);
		mPreferenceHelper = new PreferenceHelper(context);
		mEnvironment = environment;

		try {
			// The host package's version name is recorded as the API version; the IMEI is set in
			// the same try, so a failed lookup leaves it unset as well.
			String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			mDeviceInfo.setStApiVersion(appVersion);
			mDeviceInfo.setImei(imei);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package Name not found, " + context.getPackageName(), e);
		}

		getConnection(messageListener, enableLogging);
	}

	/**
	 * The full USB connection is tried only when no micro USB device is found, and the listener
	 * hears onConnectionFailure only when neither finds a device.
	 */
	public void getConnection(IUsbConnection.MessageListener messageListener, boolean enableLogging) {
		boolean success = getUsbConnection(new MicroUsbConnection(), messageListener, enableLogging);
		if (!success)
			success = getUsbConnection(new FullUsbConnection(), messageListener, enableLogging);

		if (!success) {
			messageListener.onConnectionFailure();
		}
	}

	/**
	 * When no device is found, this object's fields are left unchanged and false is returned. On
	 * success a new HandlerThread backs mStHandler, so handleMessage and every posted firmware
	 * update run on that thread, not the caller's.
	 */
	private boolean getUsbConnection(IUsbConnection usbConnection, IUsbConnection.MessageListener messageListener, boolean enableLogging) {
		usbConnection.initialize(mContext, enableLogging);
		if (usbConnection.IsDeviceConnected()) {
			HandlerThread handlerThread = new HandlerThread(UPDATER_THREAD_NAME);
			handlerThread.start();
			mStHandler = new StHandlerHandler(handlerThread.getLooper());
			mUsbConnection = usbConnection;
			mUsbConnection.enableLogger(true);
			mUsbConnection.setMessageListener(messageListener);
			mUsbConnection.setUpdateHandler(mStHandler);
			mUsbConnection.requestConnection();
			return true;
		} else {
			        return false;
		}
	}

	/**
	 * quitSafely lets messages that are already due finish and then stops the updater thread;
	 * mStHandler itself is not reset.
	 */
	public void closeConnection(boolean forcefully) {
		if (mUsbConnection != null) {
			mUsbConnection.closeConnection(forcefully);
			mUsbConnection = null;
		}
		if (mStHandler != null) {
			mStHandler.getLooper().quitSafely();
		}

		mDeviceInfo.clear();
	}

	/**
	 * A missing device is reported to the listener rather than thrown. The command is remembered
	 * as the last one sent unless it is the go-download command or contains "VIN=" or "DATETIME=".
	 */
	public void sendCommand(String command) {
		Log.d(TAG, "sendCommand | command: " + command);
		if (isDeviceNotConnected()) {
			mMessageListener.onException(new Exception("Device not detected."));
			return;
		}

		if (!Commands.getGoDownloadCommand().contentEquals(command) && !command.contains("VIN=") && !command.contains("DATETIME=")) {
			        mUsbConnection.setLastSentCommand(command);
		}

		mUsbConnection.sendStCommand(command);

	}

	/**
	 * Reports false when there is no connection at all.
	 */
	private boolean isInNormalMode() {
		boolean isInNormalMode = false;
		if (mUsbConnection == null) {
			return isInNormalMode;
		}
		isInNormalMode = mUsbConnection.isInNormalMode();
		Log.d(TAG, "isInNormalMode = " + isInNormalMode);
		return isInNormalMode;
	}

	/**
	 * The connection is copied into a final local, so the posted task still uses it if
	 * closeConnection later clears the field; the install runs on the updater thread.
	 */
	public void startFirmwareUpdate(int fileResourceId) {
		if (prepareForInstallation())
			return;
		final IUsbConnection usbConnection = mUsbConnection;
		mStHandler.post(new Runnable() {

			@Override
			public void run() {
				usbConnection.updateFirmware(fileResourceId);
			}
		});
	}

	/**
	 * Installs the file saved by the last successful download; the path is null if none has
	 * succeeded.
	 */
	public void startFirmwareUpdate() {
		startFirmwareUpdate(mUpdateFileName);
	}

	public void startFirmwareUpdate(String filename) {
		if (prepareForInstallation())
			return;
		final IUsbConnection usbConnection = mUsbConnection;
		mStHandler.post(new Runnable() {

			@Override
			public void run() {
				usbConnection.updateFirmware(filename);
			}
		});
	}

	/**
	 * Returns true to abort the caller. In normal mode the go-download command is sent first, and
	 * the caller posts the install immediately afterwards without waiting for a reply.
	 */
	private boolean prepareForInstallation() {
		if (isDeviceNotConnected()) {
			mMessageListener.onException(new Exception("Device not detected."));
			return true;
		}
		if (isInNormalMode()) {
			logMessage(TAG, "In Normal Mode");
			sendCommand(Commands.getGoDownloadCommand());
		}
		else
		{
			logMessage(TAG, "In Bootloader Mode");
		}
		return false;
	}

	public void startReceivingMessages() {
		if (mUsbConnection != null)
			mUsbConnection.startReceivingMessages();
	}

	public void stopReceivingMessages() {
		if (mUsbConnection != null)
			mUsbConnection.stopReceivingMessages();
	}

	public void unregisterReceivers() {
		if (mUsbConnection != null)
			mUsbConnection.unRegisterReceivers();
	}

	/**
	 * Status 4 is set before the request, and the task's result then sets 10, 5 or 6.
	 */
	public void checkForUpdate() {
		if (mDeviceInfo != null) {
			new CheckForUpdateAsyncTask(this).execute(mDeviceInfo);
		} else
			mMessageListener.onException(new NoEsnException());
	}

	/**
	 * ESN taken from the last report message received.
	 */
	public String getEsn() {
		if (mDeviceInfo == null)
			return "";
		else
			return mDeviceInfo.getEsn();
	}

	/**
	 * Uses the URL saved by the last update check that found a firmware date.
	 */
	public void downloadUpdate() {

		downloadUpdate(mDownloadFileUrl);
	}

	private void downloadUpdate(String url) {
		DownloadUpdateAsyncTask updateAsyncTask = new DownloadUpdateAsyncTask(this);
		updateAsyncTask.execute(url);
	}

	/**
	 * The server call runs in the background, but for result 2 the current time is stored at once
	 * as last_updated_timestamp, which the next update check sends.
	 */
	public void sendUpdateResult(int updateResult) {
		new UpdateResultAsyncTask(this).execute(updateResult);

		if (updateResult == 2) {
			mPreferenceHelper.setLongPreference("last_updated_timestamp", Calendar.getInstance().getTimeInMillis());
		}
	}

	private void setDeviceInfoEsn(String esn) {
		if (mDeviceInfo != null) {
			mDeviceInfo.setEsn(esn);
		}
	}

	private void setDeviceInfoVin(String vin) {
		if (mDeviceInfo != null)
			mDeviceInfo.setVin(vin);
	}

	/**
	 * The first underscore followed by three digits gives the version, e.g. "FW_123A" matches
	 * "_123" and stores 123, and "_1234" yields 123. If there is no match, the stored version is
	 * left as it was.
	 */
	private void setDeviceInfoFwVersion(String version) {
		Pattern pattern = Pattern.compile("\\_\\d{3}");
		Matcher matcher = pattern.matcher(version);
		if (matcher.find()) {
			String formattedVersion = matcher.group();
			if (mDeviceInfo != null) {
				mDeviceInfo.setCurrentFirmwareVersion(Integer.parseInt(formattedVersion.substring(1)));
			}
		}
	}

	public int getLastFirmwareUpdateStatus() {
		return mLastFirmwareUpdateStatus;
	}

	/**
	 * The field is set before the listener is called, so getLastFirmwareUpdateStatus inside the
	 * callback already returns the new code. Callers run on both the main thread and the updater
	 * thread.
	 */
	private void setLastFirmwareUpdateStatus(int lastFirmwareUpdateStatus) {
		mLastFirmwareUpdateStatus = lastFirmwareUpdateStatus;
		if (mMessageListener != null)
			mMessageListener.onFirmwareUpgradeStatusChange(lastFirmwareUpdateStatus);
		Log.d(TAG, "Setting last update status to, " + Utilities.getUpdateStatusText(lastFirmwareUpdateStatus));
	}

	/**
	 * Runs on the updater thread. Every message is forwarded after any device info it carries has
	 * been stored, so the listener sees the updated ESN, VIN or version.
	 */
	private void stMessageReceived(IStMessage stMessage) {
		Log.d(TAG, "stMessageReceived: " + stMessage.toString());

		if (stMessage instanceof ReportMessage) {
			ReportMessage reportMessage = (ReportMessage) stMessage;
			setDeviceInfoEsn(reportMessage.getDeviceId());
			setDeviceInfoVin(reportMessage.getVin());
		} else if (stMessage instanceof CommandMessage) {
			setDeviceInfoFwVersion(stMessage.toString());
			// Read into a local because closeConnection may clear the field from another thread.
			IUsbConnection usbConnection = mUsbConnection;
			if (usbConnection != null)
				usbConnection.resetResendCommandCount();
		}
		if (mMessageListener != null) {
			mMessageListener.onStatusMessageReceived(stMessage);
		}
	}

	/**
	 * True when there is no connection or the connection no longer detects the device.
	 */
	public boolean isDeviceNotConnected() {
		return mUsbConnection == null || !mUsbConnection.IsDeviceConnected();
	}

	public void setEnvironment(int environmentType) {
		mEnvironment = environmentType;
	}

	public String getLastSentCommand()
	{
		return mUsbConnection != null ? mUsbConnection.getLastSentCommand() : null;
	}

	public void setLastSentCommand(String lastSentCommand)
	{
		if(mUsbConnection != null) { mUsbConnection.setLastSentCommand(lastSentCommand); }
	}

	/**
	 * Receives the connection's messages on the updater thread: what 3 carries a serialized
	 * message under "StMessage", 1 carries progress text and a percentage (defaults "" and 0), and
	 * 2 carries a status code (default 0); other codes are ignored.
	 */
	private class StHandlerHandler extends Handler {

		private StHandlerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d("StHandlerHandler", "msg = " + msg.getData().toString());
			switch (msg.what) {
				case 3:

					stMessageReceived((IStMessage) msg.getData().getSerializable("StMessage"));
					break;
				case 1:
					UpdateProgressMessage updateProgressMessage = new UpdateProgressMessage(msg.getData().getString("ProgressDescription", ""),
							msg.getData().getInt("ProgressPercentage", 0));
					mMessageListener.onFirmwareUpdateProgress(updateProgressMessage);
					break;
				case 2:
					setLastFirmwareUpdateStatus(msg.getData().getInt("FirmwareUpdateStatus", 0));
					break;
			}
		}
	}

	/**
	 * Holds StConnection weakly so a pending task does not keep it alive, and checks the reference
	 * before each use.
	 */
	private static class CheckForUpdateAsyncTask extends AsyncTask<DeviceInfo, Void, UpdateCheckResponse> {

		private WeakReference<StConnection> mStConnectionWeakReference;

		CheckForUpdateAsyncTask(StConnection stConnection) {
			mStConnectionWeakReference = new WeakReference<>(stConnection);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mStConnectionWeakReference != null && mStConnectionWeakReference.get() != null)
				mStConnectionWeakReference.get().setLastFirmwareUpdateStatus(4);
		}

		/**
		 * The request combines the DeviceInfo fields, the stored last_updated_timestamp (0 if
		 * never set) and the current time. Null is returned when the connection or the device info
		 * is gone.
		 */
		@Override
		protected UpdateCheckResponse doInBackground(DeviceInfo... deviceInfos) {
			UpdateCheckResponse updateCheckResponse;
			DeviceInfo deviceInfo = deviceInfos[0];

			if (mStConnectionWeakReference != null && mStConnectionWeakReference.get() != null && deviceInfo != null) {
				updateCheckResponse = new ScutiWebProvider(mStConnectionWeakReference.get().mEnvironment).checkForUpdate(new UpdateCheckRequest(
						deviceInfo.getEsn(), deviceInfo.getImei(), deviceInfo.getCurrentFirmwareVersion(),
						mStConnectionWeakReference.get().mPreferenceHelper.getLongPreference("last_updated_timestamp", 0),
						deviceInfo.getVin(), System.currentTimeMillis(), deviceInfo.getEldAppCompany(), deviceInfo.getEldAppVersion(), deviceInfo.getStApiVersion()));
			} else {
				updateCheckResponse = null;
			}

			return updateCheckResponse;
		}

		/**
		 * A null response sets 10. A nonzero firmware updated date sets 5 and saves the download
		 * URL. Anything else sets 6. Nothing changes when the listener is null.
		 */
		@Override
		protected void onPostExecute(UpdateCheckResponse updateCheckResponse) {
			super.onPostExecute(updateCheckResponse);

			if (mStConnectionWeakReference != null && mStConnectionWeakReference.get() != null && mStConnectionWeakReference.get().mMessageListener != null) {
				if (updateCheckResponse == null)
					mStConnectionWeakReference.get().setLastFirmwareUpdateStatus(10);
				else if (updateCheckResponse.getFirmwareUpdatedDate() != 0) {
					mStConnectionWeakReference.get().setLastFirmwareUpdateStatus(5);
					mStConnectionWeakReference.get().mDownloadFileUrl = updateCheckResponse.getFirmwareFileUrl();
				} else {
					mStConnectionWeakReference.get().setLastFirmwareUpdateStatus(6);
				}
			}

		}
	}

	private static class DownloadUpdateAsyncTask extends AsyncTask<String, Void, String> {

		WeakReference<StConnection> mStConnectionWeakReference;

		DownloadUpdateAsyncTask(StConnection connection) {
			mStConnectionWeakReference = new WeakReference<>(connection);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mStConnectionWeakReference != null && mStConnectionWeakReference.get() != null)
				mStConnectionWeakReference.get().setLastFirmwareUpdateStatus(9);
		}

		/**
		 * The file is named after the URL's last path segment, e.g. ".../fw/a.bin" gives "a.bin",
		 * and is written to the app's external Downloads directory, replacing any earlier
		 * contents. Null bytes and any exception both yield null.
		 */
		@Override
		protected String doInBackground(String... strings) {
			String fileUrl = strings[0];
			ScutiWebProvider scutiWebProvider = new ScutiWebProvider(mStConnectionWeakReference.get().mEnvironment);
			try {
				String filePath = null;
				byte[] fileBytes = scutiWebProvider.downloadUpdateFile(fileUrl);

				if (fileBytes != null) {
					String filename = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);

					filePath = mStConnectionWeakReference.get().mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + filename;

					File file = new File(filePath);
					if (file.exists() || file.createNewFile()) {
						FileOutputStream fileOutputStream = new FileOutputStream(file);
						fileOutputStream.write(fileBytes);
						fileOutputStream.close();
						return filePath;
					} else {
						return null;
					}
				} else
					throw new Exception();

			} catch (Exception e) {
				Log.e(TAG, "Error downloading file.  " + e.getMessage());
				return null;
			}
		}

		/**
		 * Success sets 7 and saves the path for startFirmwareUpdate(); a null path sets 8.
		 */
		@Override
		protected void onPostExecute(String filePath) {
			super.onPostExecute(filePath);
			if (mStConnectionWeakReference != null && mStConnectionWeakReference.get() != null) {
				if (filePath != null) {
					mStConnectionWeakReference.get().setLastFirmwareUpdateStatus(7);
					//store filename
					mStConnectionWeakReference.get().mUpdateFileName = filePath;
				} else
					mStConnectionWeakReference.get().setLastFirmwareUpdateStatus(8);
			}
		}
	}

	private static class UpdateResultAsyncTask extends AsyncTask<Integer, Void, Response> {

		private WeakReference<StConnection> mStConnectionWeakReference;

		UpdateResultAsyncTask(StConnection stConnection) {
			mStConnectionWeakReference = new WeakReference<>(stConnection);
		}


		/**
		 * An IOException is logged and the response stays null.
		 */
		@Override
		protected Response doInBackground(Integer... updateResult) {
			Response response = null;
			ScutiWebProvider scutiWebProvider = new ScutiWebProvider(mStConnectionWeakReference.get().mEnvironment);
			try {
				response = scutiWebProvider.sendUpdateResult(updateResult[0], mStConnectionWeakReference.get().mDeviceInfo, "");
			} catch (IOException e) {
				Log.e(TAG, "Error sending update result.  ", e);
			}

			if (response != null)
				Log.d(TAG, "Update Check Response = " + response.toString());
			return response;
		}

		/**
		 * Only HTTP 200 sets 11; a missing response or any other code sets 12.
		 */
		@Override
		protected void onPostExecute(Response response) {
			super.onPostExecute(response);
			if (mStConnectionWeakReference != null && mStConnectionWeakReference.get() != null) {
				if (mStConnectionWeakReference.get().mMessageListener != null) {
					if (response == null || response.code() != 200)
						mStConnectionWeakReference.get().setLastFirmwareUpdateStatus(12);
					else
						mStConnectionWeakReference.get().setLastFirmwareUpdateStatus(11);
				}
			}
		}
	}

}
