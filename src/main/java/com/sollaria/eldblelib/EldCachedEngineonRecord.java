/*
 * Parses a cached engine-on line into the VIN, an optional odometer and engine hours, a Unix time
 * and a sequence number. The type argument selects one of the two layouts in the constructor
 * comment. The sequence number and record kind go into the inherited seqNum and recType fields.
 * Numeric fields that fail to parse become -1.
 */
package com.sollaria.eldblelib;

public class EldCachedEngineonRecord extends EldCachedDataRecord {
    private String Vin;
    private double odometer;
    private double engineHours;
    private long unixTime;

    /**
     * Unlike the engine-off record, this default constructor leaves the numeric fields at Java's
     * default 0.
     */
    public EldCachedEngineonRecord() {
        super();
        this.recType = EldCachedDataRecordTypes.ELD_CACHED_ENGINEON_RECORD;
    }

    public EldCachedEngineonRecord(String incomingDataStr, int type) {
        /*
        Type 1: tag,VIN,unix time,sequence number
        Type 2: tag,VIN,odometer,engine hours,unix time,sequence number
        */
        super(incomingDataStr);
        this.recType = EldCachedDataRecordTypes.ELD_CACHED_ENGINEON_RECORD;
        // A line with too few fields for its layout throws ArrayIndexOutOfBoundsException; only
        // NumberFormatException is caught.
        String[] elementStrings = incomingDataStr.split(",");
        this.Vin = elementStrings[1];
        // For a type other than 1 or 2 only the VIN is set.
        if (type == 1) {
            try {
                this.unixTime = Long.parseLong(elementStrings[2]);
            } catch (NumberFormatException e) {
                this.unixTime = -1;
            }
            try {
                // CR LF is stripped from the last field before parsing.
                this.seqNum = Integer.parseInt(elementStrings[3].replaceAll("\r\n", ""));
            } catch (NumberFormatException e) {
                this.seqNum = -1;
            }
        }
        // Type 1 lines leave odometer and engine hours at 0, not -1.
        if (type == 2) {
            try {
                this.odometer = Double.parseDouble(elementStrings[2]);
            } catch (NumberFormatException e) {
                this.odometer = -1;
            }
            try {
                this.engineHours = Double.parseDouble(elementStrings[3]);
            } catch (NumberFormatException e) {
                this.engineHours = -1;
            }
            try {
                this.unixTime = Long.parseLong(elementStrings[4]);
            } catch (NumberFormatException e) {
                this.unixTime = -1;
            }
            try {
                this.seqNum = Integer.parseInt(elementStrings[5].replaceAll("\r\n", ""));
            } catch (NumberFormatException e) {
                this.seqNum = -1;
            }
        }
    }

    public String getVin() {
        return Vin;
    }
    public long getUnixTime() {
        return unixTime;
    }
    public double getOdometer() {
        return odometer;
    }
    public double getEngineHours() {
        return engineHours;
    }
}
