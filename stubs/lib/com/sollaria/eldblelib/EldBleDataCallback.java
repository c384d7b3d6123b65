// Stand-in for the ELD BLE library's EldBleDataCallback (not available): written from its callers.
package com.sollaria.eldblelib;

/** Receives each parsed line of a subscribed type. */
public interface EldBleDataCallback {
    void OnDataRecord(EldBroadcast broadcastRecord, EldBroadcastTypes type);
}
