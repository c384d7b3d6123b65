// Stand-in for the PT tracker library's SerialManagerCallbacks (not available): written from its callers.
package com.pt.sdk;

import android.hardware.usb.UsbDevice;

/** Outcome of BleuManager.usbConnect; a later I/O error on the open port also ends in onSerialConnectError. */
public interface SerialManagerCallbacks {
    void onSerialConnected(UsbDevice device);

    void onSerialConnectError(Exception e);
}
