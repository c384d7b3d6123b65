/*
 * Parses a cached VIN-change line into the VIN, odometer, engine hours, Unix time and sequence
 * number, in the order given in the constructor comment. The sequence number goes into the
 * inherited seqNum field. Numeric fields that fail to parse become -1.
 */
package com.sollaria.eldblelib;

public class EldCachedNewVinRecord extends EldCachedDataRecord {
    private String Vin;
    private double odometer;
    private double engineHours;
    private long unixTime;

    /**
     * A default record keeps a null VIN and 0 for each numeric field.
     */
    public EldCachedNewVinRecord() {
        this.recType = EldCachedDataRecordTypes.ELD_CACHED_NEWVIN_RECORD;
    }

    public EldCachedNewVinRecord(String incomingDataStr) {
        /*
        FORMAT:
        tag,VIN,odometer,engine hours,unix time,sequence number
        */
        super(incomingDataStr);
        // Needs at least six fields; a shorter line throws ArrayIndexOutOfBoundsException, because
        // only NumberFormatException is caught.
        String[] elementStrings = incomingDataStr.split(",");
        this.recType = EldCachedDataRecordTypes.ELD_CACHED_NEWVIN_RECORD;
        this.Vin = elementStrings[1];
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
            // CR LF is stripped from the last field before parsing; for example "...,7\r\n" gives
            // 7.
            this.seqNum = Integer.parseInt(elementStrings[5].replaceAll("\r\n", ""));
        } catch (NumberFormatException e) {
            this.seqNum = -1;
        }
    }

    public String getVin() {
        return Vin;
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
