// Stand-in for the ST20 library's MicroUsbConnection (not available): written from its callers (StConnection,
// SuntechActivity) and its base BootloaderAbstract.
package com.norlera.library.infrastructure.communication.ftdi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.norlera.library.BootloaderCommands;
import com.norlera.library.SmartBroadcastReceiver;
import com.norlera.library.StringUtilities;
import com.norlera.library.infrastructure.communication.ftdi.update.BootloaderAbstract;
import com.norlera.library.infrastructure.communication.ftdi.update.VerifyData;
import com.norlera.library.infrastructure.models.CommandMessage;
import com.norlera.library.infrastructure.models.IStMessage;
import com.norlera.library.infrastructure.models.ReportMessage;

import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The ST20 on its micro-USB port, a CDC ACM serial device, over Android's USB host API. Normal mode runs at
 * 115200 8N1: each text line read is a report or, starting with '$', a command reply, passed on through the update
 * handler. Bootloader mode runs at 115200 8E1: the bytes read answer the command BootloaderAbstract waits on.
 */
public class MicroUsbConnection extends BootloaderAbstract {

	private static final String TAG = "MicroUsbConnection";
	private static final String ACTION_USB_PERMISSION = "com.norlera.library.USB_PERMISSION";
	protected static final int BAUD_RATE = 115200;
	protected static final int PARITY_NONE = 0;
	protected static final int PARITY_EVEN = 2;
	protected static final int TIMEOUT_MILLISECONDS = 1000;
	private static final byte ACK = 0x79;

	protected UsbDevice mUsbDevice;
	protected UsbDeviceConnection mConnection;
	private UsbInterface mDataInterface;
	private UsbEndpoint mInEndpoint;
	private UsbEndpoint mOutEndpoint;
	private volatile UsbRequest mRequest;
	private final StringBuilder mLine = new StringBuilder();
	private volatile boolean mBootloaderMode = false;

	private final SmartBroadcastReceiver mUsbReceiver = new SmartBroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null || !device.equals(mUsbDevice)) {
				return;
			}
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				mPermissionRequestPending = false;
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					openConnection();
				} else {
					logMessage(TAG, "USB permission denied");
					mMessageListener.onConnectionFailure();
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
				logMessage(TAG, "Device detached");
				closeConnection(false);
				mUsbDevice = null;
			}
		}
	};

	@Override
	public void initialize(Context context, boolean enableLogger) {
		init(context, TAG, enableLogger);
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			if (findDataInterface(device) != null) {
				mUsbDevice = device;
				break;
			}
		}
	}

	/**
	 * @return the device's CDC data interface, or null when the device has none
	 */
	protected UsbInterface findDataInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
				return device.getInterface(i);
			}
		}
		return null;
	}

	/**
	 * Sets 115200 baud, 8 data bits, 1 stop bit and the given parity (CDC SET_LINE_CODING), then raises DTR and RTS.
	 */
	protected void setLineCoding(int parity) {
		byte[] lineCoding = {(byte) BAUD_RATE, (byte) (BAUD_RATE >> 8), (byte) (BAUD_RATE >> 16), (byte) (BAUD_RATE >> 24), 0, (byte) parity, 8};
		mConnection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, TIMEOUT_MILLISECONDS);
		mConnection.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, TIMEOUT_MILLISECONDS);
	}

	/**
	 * @return how many bytes at the start of each packet read are the adapter's own, not the device's
	 */
	protected int getPacketHeaderLength() {
		return 0;
	}

	@Override
	public void setMessageListener(MessageListener messageListener) {
		mMessageListener = messageListener;
	}

	@Override
	public boolean IsDeviceConnected() {
		return mUsbDevice != null;
	}

	@Override
	public void requestConnection() {
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mUsbReceiver.register(mContext, filter);
		if (mUsbManager.hasPermission(mUsbDevice)) {
			openConnection();
		} else {
			requestPermission();
		}
	}

	@Override
	public void requestPermission() {
		if (mPermissionRequestPending) {
			return;
		}
		mPermissionRequestPending = true;
		mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
				new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
		mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
	}

	@Override
	public void openConnection() {
		mDataInterface = findDataInterface(mUsbDevice);
		for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					mInEndpoint = endpoint;
				} else {
					mOutEndpoint = endpoint;
				}
			}
		}
		mConnection = mUsbManager.openDevice(mUsbDevice);
		if (mConnection == null || !mConnection.claimInterface(mDataInterface, true)) {
			logMessage(TAG, "Unable to open device, " + mUsbDevice.getDeviceName());
			mConnection = null;
			mMessageListener.onConnectionFailure();
			return;
		}
		setLineCoding(PARITY_NONE);
		startReceivingMessages();
		logMessage(TAG, "Connected to " + mUsbDevice.getDeviceName());
		mMessageListener.onConnectionSuccess();
	}

	@Override
	public void closeConnection(boolean forcefully) {
		UsbDeviceConnection connection = mConnection;
		if (connection == null) {
			return;
		}
		mConnection = null;
		stopReceivingMessages();
		connection.releaseInterface(mDataInterface);
		connection.close();
		logMessage(TAG, "Connection closed");
		mMessageListener.onConnectionClosed(forcefully);
	}

	@Override
	public void unRegisterReceivers() {
		mUsbReceiver.unregister(mContext);
	}

	@Override
	public void startReceivingMessages() {
		UsbDeviceConnection connection = mConnection;
		if (connection == null || !mReadEnable.compareAndSet(false, true)) {
			return;
		}
		UsbRequest request = new UsbRequest();
		request.initialize(connection, mInEndpoint);
		mRequest = request;
		new Thread(() -> readMessages(connection, request), "StUsbReader").start();
	}

	@Override
	public void stopReceivingMessages() {
		UsbRequest request = mRequest;
		if (mReadEnable.getAndSet(false) && request != null) {
			request.cancel();
		}
	}

	private void readMessages(UsbDeviceConnection connection, UsbRequest request) {
		ByteBuffer buffer = ByteBuffer.allocate(mInEndpoint.getMaxPacketSize());
		try {
			while (mReadEnable.get()) {
				buffer.clear();
				if (!request.queue(buffer) || connection.requestWait() != request) {
					break;
				}
				for (int i = getPacketHeaderLength(); i < buffer.position(); i++) {
					receive(buffer.get(i));
				}
			}
		} catch (RuntimeException e) {
			logMessage(TAG, "Read error, " + e.getMessage());
		} finally {
			request.close();
			if (mReadEnable.getAndSet(false)) {
				mMessageListener.onException(new InterruptedIOException("readMessages | read stopped, check cables"));
			}
		}
	}

	private void receive(byte b) {
		if (mBootloaderMode) {
			if (mCurrentCommand != null && mByteCount < mExpectedResponseLength) {
				mResponseBuffer.put(b);
				if (++mByteCount == mExpectedResponseLength) {
					onCommandResponse(Arrays.copyOf(mResponseBuffer.array(), mByteCount));
				}
			}
		} else if (b == '\n' || b == '\r') {
			String line = mLine.toString().trim();
			mLine.setLength(0);
			if (!line.isEmpty()) {
				onLine(line);
			}
		} else {
			mLine.append((char) (b & 0xFF));
		}
	}

	private void onLine(String line) {
		mLastReceivedStatusMessageTimestamp = System.currentTimeMillis();
		IStMessage message;
		if (line.startsWith("$")) {
			message = new CommandMessage(line);
		} else {
			try {
				message = new ReportMessage(line);
			} catch (RuntimeException e) {
				logMessage(TAG, "Invalid report, " + line);
				mMessageListener.onReportMessageErrorReceived();
				return;
			}
		}
		sendStMessage(message);
	}

	/**
	 * Releases the waiting sender unless the device answered with something other than ACK, in which case the sender
	 * times out, sends once more, then fails. A read of memory fills the next block to verify.
	 */
	private void onCommandResponse(byte[] response) {
		logMessage(TAG, mCurrentCommand.getName() + " | response: " + Arrays.toString(writeCommandResponse(response)));
		if (response[0] != ACK) {
			return;
		}
		if (BootloaderCommands.READ_SYSTEM_MEMORY_PART_3.equals(mCurrentCommand.getName())) {
			VerifyData verifyData = getNextUnCheckedObject();
			verifyData.setReadString(StringUtilities.getHexValueString(Arrays.copyOfRange(response, 1, 1 + verifyData.getLength())));
		}
		try {
			mCommandCyclicBarrier.await(TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			logMessage(TAG, "Response came too late, " + mCurrentCommand.getName());
		}
	}

	@Override
	public void sendStCommand(String command, boolean forceWrite) {
		super.sendStCommand(command, forceWrite);
		UsbDeviceConnection connection = mConnection;
		if (connection == null || mBootloaderMode) {
			logMessage(TAG, "Not sent, no connection or in bootloader mode, " + command);
			return;
		}
		byte[] bytes = command.getBytes(StandardCharsets.US_ASCII);
		connection.bulkTransfer(mOutEndpoint, bytes, bytes.length, TIMEOUT_MILLISECONDS);
	}

	@Override
	protected void sendBytes(byte[] bytes) {
		UsbDeviceConnection connection = mConnection;
		if (connection != null) {
			connection.bulkTransfer(mOutEndpoint, bytes, bytes.length, TIMEOUT_MILLISECONDS);
		}
	}

	@Override
	public void updateFirmware(int fileResourceId) {
		mFileResourceId = fileResourceId;
		mFileName = null;
		update();
	}

	@Override
	public void updateFirmware(String fileName) {
		mFileResourceId = 0;
		mFileName = fileName;
		update();
	}

	/**
	 * Reports STARTED, then SUCCESS, or FAILED when a command failed or a block read back differs from what was
	 * written (BootloaderAbstract's verify throws).
	 */
	private void update() {
		sendStatus(1);
		mBootloaderMode = true;
		try {
			setLineCoding(PARITY_EVEN);
			sendUpdateCommands();
			sendStatus(2);
		} catch (Exception e) {
			logMessage(TAG, "Firmware update failed, " + e.getMessage());
			cleanUp();
			sendStatus(3);
		}
	}

	@Override
	protected void cleanUp() {
		mBootloaderMode = false;
		mCurrentCommand = null;
		resetResponseBuffer();
		if (mConnection != null) {
			setLineCoding(PARITY_NONE);
		}
	}
}
