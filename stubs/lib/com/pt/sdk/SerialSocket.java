// Stand-in for the PT tracker library's serial socket behind BleuManager.mSerialSocket (not available): written from its callers.
package com.pt.sdk;

import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.pt.TLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An open USB serial port to the tracker. Frames are written whole; a reader thread collects the
 * bytes read into frames (each ends with a carriage return) and hands each one to the manager.
 */
public class SerialSocket implements Runnable {
    private static final int WRITE_TIMEOUT = 2000;

    private final BleuManager<?> mManager;
    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;
    private volatile boolean mClosing = false;

    SerialSocket(BleuManager<?> manager, UsbDevice device, UsbSerialPort port) {
        mManager = manager;
        mDevice = device;
        mPort = port;
        new Thread(this, "PtSerialReader").start();
    }

    /** Write errors throw, and then no callback is called. */
    public synchronized void write(ControlFrame frame, WriteSuccessCallback wsc, WriteFailCallback wfc) throws IOException {
        mPort.write(frame.toBytes(), WRITE_TIMEOUT);
        if (wsc != null) {
            wsc.onUsbRequestCompleted(mDevice);
        }
    }

    void close() {
        mClosing = true;
        try {
            mPort.close();
        } catch (IOException e) {
            TLog.w(TrackerManager.TAG, "SerialSocket.close | error: " + e.getMessage());
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            while (true) {
                int n = mPort.read(buffer);
                for (int i = 0; i < n; i++) {
                    frame.write(buffer[i]);
                    if (buffer[i] == '\r') {
                        byte[] f = frame.toByteArray();
                        frame.reset();
                        try {
                            mManager.onSerialData(f);
                        } catch (RuntimeException e) {
                            TLog.w(TrackerManager.TAG, "SerialSocket | frame dropped: " + e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            if (!mClosing) {
                mManager.onSerialIoError(e);
            }
        }
    }
}
