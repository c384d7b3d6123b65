// Stand-in helper: Robolectric's shadow of UsbDeviceConnection, plus what a device stand-in needs from it. It tells
// the stand-ins when the app claims an interface (Robolectric's shadow offers no way to find the connection the app
// opened) or closes the connection, and, as a real closed connection does, ends the app's pending read.
// Registered for every test in src/test/resources/robolectric.properties.
package com.norratia.host.st;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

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
}
