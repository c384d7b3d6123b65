// Stand-in for the ELD BLE library's EldBroadcastTypes (not available): written from its callers.
package com.sollaria.eldblelib;

/**
 * Kinds of lines the ELD broadcasts. tag is the first field of the line for the kinds that have
 * one of their own; cached records carry the tag of their EldCachedDataRecordTypes.
 */
public enum EldBroadcastTypes {
    ELD_UNKNOWN(null),
    ELD_DATA_RECORD("Data"),
    ELD_BUFFER_RECORD("Buffer: "),
    ELD_CACHED_RECORD(null),
    ELD_DIAGNOSTIC_RECORD("Diag"),
    ELD_DRIVER_BEHAVIOR_RECORD(null),
    ELD_ENGINE_PARAMETERS_RECORD(null),
    ELD_TRANSMISSION_PARAMETERS_RECORD(null),
    ELD_EMISSIONS_PARAMETERS_RECORD(null);

    public final String tag;

    EldBroadcastTypes(String tag) {
        this.tag = tag;
    }
}
