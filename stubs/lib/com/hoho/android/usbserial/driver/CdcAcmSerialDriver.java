// Stand-in for the USB serial library's CdcAcmSerialDriver (not served by any registry): written from its callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * CDC ACM serial over Android's USB host API: bulk IN/OUT endpoints of the data interface carry the
 * bytes, class requests on the control interface set the line. A device without CDC interfaces
 * (vendor class, found through a probe table) uses its first interface for both.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;   // host to interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_DTR_RTS = 0x03;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    static boolean probe(UsbDevice device) {
        return findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
    }

    private static UsbInterface findInterface(UsbDevice device, int usbClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == usbClass) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // This stub always gives one port, while the library's driver lists one port for each CDC
        // ACM function that a composite device presents.
        return Collections.singletonList(mPort);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        private UsbRequest mReadRequest;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            mConnection = connection;
            mDataInterface = findInterface(mDevice, UsbConstants.USB_CLASS_CDC_DATA);
            mControlInterface = findInterface(mDevice, UsbConstants.USB_CLASS_COMM);
            if (mDataInterface == null) {
                mDataInterface = mDevice.getInterface(0);
            }
            if (mControlInterface == null) {
                mControlInterface = mDataInterface;
            }
            if (mControlInterface != mDataInterface && !connection.claimInterface(mControlInterface, true)) {
                throw new IOException("open | could not claim control interface");
            }
            if (!connection.claimInterface(mDataInterface, true)) {
                throw new IOException("open | could not claim data interface");
            }
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = mDataInterface.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = ep;
                    } else {
                        mWriteEndpoint = ep;
                    }
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("open | no bulk endpoints");
            }
            mReadRequest = new UsbRequest();
            if (!mReadRequest.initialize(connection, mReadEndpoint)) {
                throw new IOException("open | could not initialize read request");
            }
            controlOut(SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS, null);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // This stub checks no arguments, and any stop-bits value other than STOPBITS_1 becomes
            // code 2 (two stop bits); the library's port throws IllegalArgumentException for a
            // baud rate, data-bits or stop-bits value it does not accept.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            controlOut(SET_LINE_CODING, 0, lineCoding);
        }

        private void controlOut(int request, int value, byte[] data) throws IOException {
            int len = data == null ? 0 : data.length;
            if (mConnection.controlTransfer(USB_RT_ACM, request, value, mControlInterface.getId(), data, len,
                    CONTROL_TIMEOUT) < 0) {
                throw new IOException("controlOut | request failed: " + request);
            }
        }

        @Override
        public int read(byte[] dest) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, mReadEndpoint.getMaxPacketSize()));
            if (!mReadRequest.queue(buffer) || mConnection.requestWait() != mReadRequest) {
                throw new IOException("read | transfer failed");
            }
            return buffer.position();
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            // This stub sends the whole array as one bulk transfer, whereas the library's port
            // writes it in chunks and reports a transfer that does not complete as a timeout
            // exception.
            int n = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
            if (n != src.length) {
                throw new IOException("write | transfer failed: " + n);
            }
        }

        @Override
        public void close() throws IOException {
            mReadRequest.close();
            mConnection.releaseInterface(mDataInterface);
            if (mControlInterface != mDataInterface) {
                mConnection.releaseInterface(mControlInterface);
            }
            mConnection.close();
        }
    }
}
