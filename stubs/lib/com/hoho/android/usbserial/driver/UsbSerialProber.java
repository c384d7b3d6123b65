// Stand-in for the USB serial library's UsbSerialProber (not served by any registry): written from its callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Finds the driver for a USB device: by the ids in its probe table, or, for the default prober
 * (no table), by the interfaces the device presents (class-compliant CDC ACM devices).
 */
public class UsbSerialProber {
    private final ProbeTable mProbeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        mProbeTable = probeTable;
    }

    /**
     * This matches only CDC devices, unlike the library's default prober, whose table also lists
     * other chips' ids.
     */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(null);
    }

    /** The driver for the device, or null when this prober does not know it. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (mProbeTable == null) {
            return CdcAcmSerialDriver.probe(device) ? new CdcAcmSerialDriver(device) : null;
        }
        Class<? extends UsbSerialDriver> driverClass =
                mProbeTable.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
