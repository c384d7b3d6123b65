// Stand-in for the PT tracker library's BleuManager (not available): written from its callers.
package com.pt.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.LegacyBleManager;
import no.nordicsemi.android.ble.utils.ILogger;

/**
 * A tracker link over BLE (Nordic's manager, below) or over the USB serial cable (isModeUsb).
 * Over USB every frame read is handed to onSerialData; a broken port ends in onSerialIoError.
 */
public abstract class BleuManager<E extends BleManagerCallbacks> extends LegacyBleManager<E> {
    private static final String TAG = "PT";

    private ILogger mLogger = new ILogger() {
        @Override
        public void log(int priority, String message) {
            Log.println(priority, TAG, message);
        }

        @Override
        public void log(int priority, int messageRes, Object... params) {
            log(priority, getContext().getString(messageRes, params));
        }
    };

    public BleuManager(Context context) {
        super(context);
    }

    /** Where the manager's log lines go; null turns them off. */
    public void setLogger(ILogger logger) {
        mLogger = logger;
    }

    @Override
    public void log(int priority, String message) {
        if (mLogger != null) {
            mLogger.log(priority, message);
        }
    }

    // *******************************************************************************************
    // USB serial half
    private static final int BAUD_RATE = 115200;

    protected boolean isModeUsb = false;
    protected volatile SerialSocket mSerialSocket = null;
    private UsbDevice mUsbDevice = null;
    private SerialManagerCallbacks mSerialCallbacks = null;

    /** Opens port portNum of the attached USB device deviceId; the outcome goes to callbacks. */
    public void usbConnect(Context context, int deviceId, int portNum, SerialManagerCallbacks callbacks) {
        isModeUsb = true;
        mSerialCallbacks = callbacks;
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            UsbDevice device = null;
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (d.getDeviceId() == deviceId) {
                    device = d;
                }
            }
            if (device == null) {
                throw new IOException("connection failed: device not found");
            }
            UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
            if (driver == null) {
                driver = CustomProber.getCustomProber().probeDevice(device);
            }
            if (driver == null) {
                throw new IOException("connection failed: no driver for device");
            }
            if (!usbManager.hasPermission(device)) {
                throw new IOException("connection failed: permission denied");
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                throw new IOException("connection failed: open failed");
            }
            UsbSerialPort port = driver.getPorts().get(portNum);
            port.open(connection);
            port.setParameters(BAUD_RATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            mUsbDevice = device;
            mSerialSocket = new SerialSocket(this, device, port);
            callbacks.onSerialConnected(device);
        } catch (Exception e) {
            callbacks.onSerialConnectError(e);
        }
    }

    public void usbDisconnect(Context context) {
        SerialSocket socket = mSerialSocket;
        mSerialSocket = null;
        if (socket != null) {
            socket.close();
        }
    }

    public boolean isSerialConnected() {
        return mSerialSocket != null;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    /** One frame read from the serial port (ends with a carriage return); called on the reader thread. */
    public abstract void onSerialData(byte[] data);

    /** The open port failed (e.g. the cable was pulled): the port is closed and the connect callbacks told. */
    public void onSerialIoError(Exception e) {
        usbDisconnect(null);
        mSerialCallbacks.onSerialConnectError(e);
    }

    // *******************************************************************************************
    // BLE half (Nordic's LegacyBleManager does the GATT work; TrackerManager's mGattCallback drives it)
}
