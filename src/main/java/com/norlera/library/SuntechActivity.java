package com.norlera.library;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norlera.library.infrastructure.communication.ftdi.IUsbConnection;
import com.norlera.library.infrastructure.communication.ftdi.StConnection;

/***
 * Activity that provides the functionalities.
 * This activity can also enable developers write their custom activities based on required.
 * The main purpose of this class is to help developers build their activities without worrying about something else other than their app logic.
 * All other necessary actions are handled by this activity such USB connection management & permission, ability to log all actions, etc.
 * It will auto-detect vehicle connections and act accordingly. For this purpose, StConnection library is used.

 * This class would
 * 	- check permissions (if any activities extend this activity, they don't have to put device permission check code).
 * 	- attach necessary broadcast receivers that would make USB connection afterwards.
 * */
public abstract class SuntechActivity extends AppCompatActivity {
	protected StConnection mStConnection;
	private IUsbConnection.MessageListener mMessageListener;

	private String mLastSentCommand;
	private String mAppName;
	private String mAppVersion;
	private String mImei;

	private int mPermissionRequestCode = 1;
	private boolean mWriteLogsToFile = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mLastSentCommand = savedInstanceState.getString("last send command");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);

		if(savedInstanceState != null){
			mLastSentCommand = savedInstanceState.getString("last send command");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		checkPermissions();
	}

	@Override
	protected void onStart() {
		super.onStart();

		checkPermissions();
	}

	/**
	 * check permissions to do necessary actions. If with the needed permissions, it will call {@link #initialize()} function that creates a {@link StConnection} object.
	 * Otherwise, it will request for necessary permissions from the user.
	 */
	private void checkPermissions() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			initialize();
		} else {
			mPermissionRequestCode++;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, mPermissionRequestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == mPermissionRequestCode && grantResults.length > 0) {
			String message = null;

			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				message = getString(R.string.EXTERNAL_FILE_PERMISSION_EXPLANATION);
			}

			if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				message = getString(R.string.EXTERNAL_FILE_PERMISSION_EXPLANATION);
			}

			if (grantResults[2] != PackageManager.PERMISSION_GRANTED) {
				message = getString(R.string.READ_PERMISSION_EXPLANATION);
			}

			if (message == null) {
				initialize();
			} else {
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								checkPermissions();

								dialog.cancel();
							}
						})
						.show();
			}
		}
	}

	@Override
	protected void onPause() {
		if(mStConnection != null){
			mLastSentCommand = mStConnection.getLastSentCommand();
		}

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		if(mLastSentCommand != null) {
			outState.putString("last send command", mLastSentCommand);
		}
	}

	/**
	 * Creates {@link StConnection} and sets necessary parameters. Check {@link #checkPermissions()} for detailed information about StConnection.
	 */
	private void initialize() {
		// get app name and version
		mAppName = getPackageName();

		try {
			mAppVersion = getPackageManager().getPackageInfo(mAppName, 0).versionName;
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			if (telephonyManager != null) {
				mImei = telephonyManager.getDeviceId();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// initialize connection so that it will automatically make connection to the device if detected.
		if (mStConnection == null) {
			mStConnection = new StConnection(this, mMessageListener, mAppName, mAppVersion, mImei, mWriteLogsToFile, 2);
		} else {
			mStConnection.getConnection(mMessageListener, mWriteLogsToFile);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mStConnection != null) {
			mStConnection.unregisterReceivers();
			mStConnection.closeConnection(false);
		}
	}

	public IUsbConnection.MessageListener getMessageListener() {
		return mMessageListener;
	}

	/**
	 * Provide the listener that would help to react to the change events that would happen during the lifetime of the application.
	 * @param messageListener Listener to be used to communicate between the developer's code and StConnection library.
	 */
	public void setMessageListener(IUsbConnection.MessageListener messageListener) {
		this.mMessageListener = messageListener;
	}

	public boolean isWriteLogsToFile(){
		return mWriteLogsToFile;
	}

	public void setWriteLogsToFile(boolean writeLogsToFile) {
		this.mWriteLogsToFile = writeLogsToFile;
	}
}
