// Stand-in for the USB serial library's ProbeTable (not served by any registry): written from its callers.
package com.hoho.android.usbserial.driver;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/** Maps USB vendor and product ids to the driver class that serves them. */
public class ProbeTable {
    private final Map<Pair<Integer, Integer>, Class<? extends UsbSerialDriver>> mProbeTable = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProbeTable.put(Pair.create(vendorId, productId), driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mProbeTable.get(Pair.create(vendorId, productId));
    }
}
