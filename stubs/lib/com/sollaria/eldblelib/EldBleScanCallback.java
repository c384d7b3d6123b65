// Stand-in for the ELD BLE library's EldBleScanCallback (not available): written from its callers.
package com.sollaria.eldblelib;

import java.util.ArrayList;

/** Receives the ELDs found, once at the end of a scan. */
public interface EldBleScanCallback {
    void onScanResult(ArrayList<EldScanObject> arrayList);
}
