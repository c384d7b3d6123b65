// Stand-in for the PT tracker library's WriteSuccessCallback (not available): written from its callers.
package com.pt.sdk;

import android.hardware.usb.UsbDevice;

import no.nordicsemi.android.ble.callback.SuccessCallback;

/** Told when a frame has been written, over BLE (onRequestCompleted) or the USB serial port. */
public interface WriteSuccessCallback extends SuccessCallback {
    void onUsbRequestCompleted(UsbDevice device);
}
