// Stand-in for the ELD BLE library's EldScanObject (not available): written from its callers.
package com.sollaria.eldblelib;

import android.bluetooth.BluetoothDevice;

/** One ELD found by a scan: the device and the name it advertises (its serial). */
public class EldScanObject {
    private final BluetoothDevice device;
    private final String name;

    EldScanObject(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
    public String getName() {
        return name;
    }
}
