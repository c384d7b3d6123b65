// Stand-in for the ELD BLE library's EldFirmwareUpdateCallback (not available): written from its callers.
package com.sollaria.eldblelib;

/** Receives the text of each firmware update progress line. */
public interface EldFirmwareUpdateCallback {
    void onUpdateNotification(String notification);
}
