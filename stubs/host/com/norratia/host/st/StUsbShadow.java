// Stand-in helper: Robolectric's shadow of UsbDeviceConnection, plus what a device stand-in needs from it. It tells
// the stand-ins when the app claims an interface (Robolectric's shadow offers no way to find the connection the app
// opened) or closes the connection; as a real closed connection does, it ends the app's pending read; and it hands
// each transfer over at once (Robolectric's pipes wake a waiting reader only about once a second unless flushed).
// Registered for every test in src/test/resources/robolectric.properties.
package com.norratia.host.st;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UsbDeviceConnection.class)
public class StUsbShadow extends ShadowUsbDeviceConnection {

    /** A device stand-in on the USB host. */
    public interface Device {
        void claimed(StUsbShadow connection, UsbInterface usbInterface);

        void closed(StUsbShadow connection);
    }

    public static final List<Device> DEVICES = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        boolean claimed = super.claimInterface(usbInterface, force);
        for (Device device : DEVICES) {
            device.claimed(this, usbInterface);
        }
        return claimed;
    }

    @Implementation
    protected void close() {
        for (Device device : DEVICES) {
            device.closed(this);
        }
        try {
            requestWait().close();
        } catch (IllegalStateException e) {
            // no read pending
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        int sent = super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        flush(this, "outgoingDataPipedOutputStream");
        return sent;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    public void writeIncomingData(byte[] data) {
        super.writeIncomingData(data);
        flush(Shadow.extract(requestWait()), "incomingDataPipedOutputStream");
    }

    private static void flush(Object shadow, String pipe) {
        try {
            ((PipedOutputStream) ReflectionHelpers.getField(shadow, pipe)).flush();
        } catch (IOException e) {
            // the line is closed
        }
    }
}
