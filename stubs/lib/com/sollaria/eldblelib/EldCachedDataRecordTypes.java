// Stand-in for the ELD BLE library's EldCachedDataRecordTypes (not available): written from its callers.
package com.sollaria.eldblelib;

/**
 * Kinds of records the ELD keeps in its buffer; tag is the first field of the record's line.
 * NOT_FOUND is the ELD's answer to a request for a sequence number it doesn't hold.
 */
public enum EldCachedDataRecordTypes {
    ELD_CACHED_UNKNOWN(null),
    ELD_CACHED_NOT_FOUND("NotFound"),
    ELD_CACHED_ENGINEON_RECORD("EngOn"),
    ELD_CACHED_ENGINEOFF_RECORD("EngOff"),
    ELD_CACHED_MOTIONSTART_RECORD("MotionStart"),
    ELD_CACHED_MOTIONSTOP_RECORD("MotionStop"),
    ELD_CACHED_PERIODIC_RECORD("Periodic"),
    ELD_CACHED_NEWVIN_RECORD("NewVin"),
    ELD_CACHED_NEWTIME_RECORD("NewTime");

    public final String tag;

    EldCachedDataRecordTypes(String tag) {
        this.tag = tag;
    }

    static EldCachedDataRecordTypes fromTag(String tag) {
        for (EldCachedDataRecordTypes t : values()) {
            if (t.tag != null && t.tag.equals(tag)) {
                return t;
            }
        }
        return ELD_CACHED_UNKNOWN;
    }
}
