// Stand-in for the ELD BLE library's EldCachedMotionStartRecord (not available): written from its callers.
package com.sollaria.eldblelib;

/**
 * Cached record of the vehicle starting to move.
 */
public class EldCachedMotionStartRecord extends EldCachedDataRecord {
    private double odometer;
    private double engineHours;
    private long unixTime;

    public EldCachedMotionStartRecord(String incomingDataStr) {
        /*
        FORMAT:
        tag,odometer,engine hours,unix time,sequence number
        */
        super(incomingDataStr);
        // Fewer than five fields throws ArrayIndexOutOfBoundsException; the sequence number is
        // parsed by EldCachedDataRecord.
        String[] elementStrings = incomingDataStr.split(",");
        this.recType = EldCachedDataRecordTypes.ELD_CACHED_MOTIONSTART_RECORD;
        try {
            this.odometer = Double.parseDouble(elementStrings[1]);
        } catch (NumberFormatException e) {
            this.odometer = -1;
        }
        try {
            this.engineHours = Double.parseDouble(elementStrings[2]);
        } catch (NumberFormatException e) {
            this.engineHours = -1;
        }
        try {
            this.unixTime = Long.parseLong(elementStrings[3]);
        } catch (NumberFormatException e) {
            this.unixTime = -1;
        }
    }

    public double getOdometer() {
        return odometer;
    }
    public double getEngineHours() {
        return engineHours;
    }
    public long getUnixTime() {
        return unixTime;
    }
}
