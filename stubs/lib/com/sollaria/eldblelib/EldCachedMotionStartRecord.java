// Stand-in for the ELD BLE library's EldCachedMotionStartRecord (not available): written from its callers.
package com.sollaria.eldblelib;

/**
 * Cached record of the vehicle starting to move.
 */
public class EldCachedMotionStartRecord extends EldCachedMotionRecord {

    public EldCachedMotionStartRecord(String incomingDataStr) {
        super(incomingDataStr, EldCachedDataRecordTypes.ELD_CACHED_MOTIONSTART_RECORD);
    }
}
