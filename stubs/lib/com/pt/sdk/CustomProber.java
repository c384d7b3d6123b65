// Stand-in for the PT tracker library's CustomProber (not available): written from its callers.
package com.pt.sdk;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/** Knows the tracker's USB cable, which the default prober does not: its ids, served as CDC ACM serial. */
public class CustomProber {
    public static final int VENDOR_ID = 0x3A1F;
    public static final int PRODUCT_ID = 0x0040;

    public static UsbSerialProber getCustomProber() {
        return new UsbSerialProber(new ProbeTable().addProduct(VENDOR_ID, PRODUCT_ID, CdcAcmSerialDriver.class));
    }
}
