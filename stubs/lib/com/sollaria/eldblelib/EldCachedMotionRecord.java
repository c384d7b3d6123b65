// Stand-in helper for the ELD BLE library's EldCachedMotionStartRecord and EldCachedMotionStopRecord (not
// available): the layout both share, written from their callers.
package com.sollaria.eldblelib;

/**
 * Cached record of the vehicle starting to move or coming to a stop.
 */
public abstract class EldCachedMotionRecord extends EldCachedDataRecord {
    private double odometer;
    private double engineHours;
    private long unixTime;

    EldCachedMotionRecord(String incomingDataStr, EldCachedDataRecordTypes recType) {
        /*
        FORMAT:
        tag,odometer,engine hours,unix time,sequence number
        */
        super(incomingDataStr);
        // Fewer than five fields throws ArrayIndexOutOfBoundsException; the sequence number is
        // parsed by EldCachedDataRecord.
        String[] elementStrings = incomingDataStr.split(",");
        this.recType = recType;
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
