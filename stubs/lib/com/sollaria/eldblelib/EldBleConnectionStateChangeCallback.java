// Stand-in for the ELD BLE library's EldBleConnectionStateChangeCallback (not available): written from its callers.
package com.sollaria.eldblelib;

/** Receives BluetoothGatt.STATE_CONNECTED once the ELD's notifications are on, STATE_DISCONNECTED when the link drops. */
public interface EldBleConnectionStateChangeCallback {
    void onConnectionStateChange(int newState);
}
