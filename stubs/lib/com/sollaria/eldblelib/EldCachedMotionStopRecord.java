// Stand-in for the ELD BLE library's EldCachedMotionStopRecord (not available): written from its callers.
package com.sollaria.eldblelib;

/**
 * Cached record of the vehicle coming to a stop.
 */
public class EldCachedMotionStopRecord extends EldCachedMotionRecord {

    public EldCachedMotionStopRecord(String incomingDataStr) {
        super(incomingDataStr, EldCachedDataRecordTypes.ELD_CACHED_MOTIONSTOP_RECORD);
    }
}
