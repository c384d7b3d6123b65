// Stand-in for the ELD BLE library's SollariaEldTracker (not available): written from its callers.
package com.sollaria.eldblelib;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/** An ELD to connect to, made from a scan result: address, device id (advertised name), device. */
public class SollariaEldTracker {
    private final BluetoothDevice device;
    private final String deviceId;

    private SollariaEldTracker(EldScanObject scanObject) {
        this.device = scanObject.getDevice();
        this.deviceId = scanObject.getName();
    }

    public static List<SollariaEldTracker> fromEldScanObjectList(ArrayList<EldScanObject> scanObjects) {
        List<SollariaEldTracker> trackers = new ArrayList<>();
        for (EldScanObject o : scanObjects) {
            trackers.add(new SollariaEldTracker(o));
        }
        return trackers;
    }

    public String getAddress() {
        return device.getAddress();
    }
    public String getDeviceId() {
        return deviceId;
    }
    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return deviceId + " (" + getAddress() + ")";
    }
}
