// Stand-in for the ELD BLE library's EldBleError (not available): written from its callers.
package com.sollaria.eldblelib;

/** Results of the EldManager calls that talk to the ELD. */
public enum EldBleError {
    SUCCESS,
    ELD_NOT_CONNECTED,
    BLUETOOTH_NOT_ENABLED,
    BLE_WRITE_ERROR
}
