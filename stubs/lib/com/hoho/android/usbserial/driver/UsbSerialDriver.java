// Stand-in for the USB serial library's UsbSerialDriver (not served by any registry): written from its callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A driver for one attached USB serial device, with its ports. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
