/*
 * Base type for parsed device broadcast lines; it keeps the raw line and a record type picked from
 * the runtime class. Subclasses pass the line up through super(...), and instanceof already sees
 * the full runtime type inside this constructor. The first matching check wins, so a class that
 * derives from several of the listed types gets the earliest of them.
 */
package com.sollaria.eldblelib;

public class EldBroadcast {
    private String broadcastString;
    private EldBroadcastTypes recType;

    /**
     * The no-argument constructor gives an empty string and ELD_UNKNOWN.
     */
    EldBroadcast() {
        broadcastString = "";
        recType = EldBroadcastTypes.ELD_UNKNOWN;
    }
    EldBroadcast(String broadcastStr) {
        this.broadcastString = broadcastStr;
        // A class that matches none of these checks leaves recType null rather than ELD_UNKNOWN.
        if (this instanceof EldDriverBehaviorRecord) {
            this.recType = EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD;
        } else if (this instanceof EldEngineParametersRecord) {
            this.recType = EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD;
        } else if (this instanceof EldTransmissionParametersRecord) {
            this.recType = EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD;
        } else if (this instanceof EldEmissionsParametersRecord) {
            this.recType = EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD;
        } else if (this instanceof EldCachedDataRecord) {
            this.recType = EldBroadcastTypes.ELD_CACHED_RECORD;
        } else if (this instanceof EldBufferRecord) {
            this.recType = EldBroadcastTypes.ELD_BUFFER_RECORD;
        } else if (this instanceof EldDataRecord) {
            this.recType = EldBroadcastTypes.ELD_DATA_RECORD;
        }
    }
    public String getBroadcastString() {
        return broadcastString;
    }
    public EldBroadcastTypes getRecType() {
        return recType;
    }
}
