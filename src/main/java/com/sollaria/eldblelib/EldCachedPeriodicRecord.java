/*
 * Parses a periodic cached sample of fourteen comma-separated fields: a tag, then rpm, speed,
 * odometer, engine hours, latitude, longitude, GPS speed, course, satellite count, mslAlt, dop,
 * Unix time and sequence number. Each field is parsed on its own, so one bad value becomes -1
 * without affecting the others. The sequence number goes into the inherited seqNum field and the
 * record kind into recType.
 */
package com.sollaria.eldblelib;

public class EldCachedPeriodicRecord extends EldCachedDataRecord {
    private double rpm;
    private double speed;
    private double odometer;
    private double engineHours;
    private double lattitude;
    private double longitude;
    private int gpsSpeed;
    private int course;
    private int numSats;
    private int mslAlt;
    private double dop;
    private long unixTime;

    /**
     * Package-private, like the parsing constructor, so only code in this package can build these
     * records. Defaults are -1 for every field except unixTime, which keeps Java's default 0.
     */
    EldCachedPeriodicRecord() {
        this.recType = EldCachedDataRecordTypes.ELD_CACHED_PERIODIC_RECORD;
        this.rpm = -1;
        this.speed = -1;
        this.odometer = -1;
        this.engineHours = -1;
        this.lattitude = -1;
        this.longitude = -1;
        this.gpsSpeed = -1;
        this.course = -1;
        this.numSats = -1;
        this.mslAlt = -1;
        this.dop = -1;
    }

    EldCachedPeriodicRecord(String incomingDataStr) {
        super(incomingDataStr);
        // Needs at least fourteen fields; a shorter line throws ArrayIndexOutOfBoundsException,
        // because only NumberFormatException is caught.
        String[] elementStrings = incomingDataStr.split(",");
        this.recType = EldCachedDataRecordTypes.ELD_CACHED_PERIODIC_RECORD;
        try {
            this.rpm = Double.parseDouble(elementStrings[1]);
        } catch (NumberFormatException e) {
            this.rpm = -1;
        }
        try {
            this.speed = Double.parseDouble(elementStrings[2]);
        } catch (NumberFormatException e) {
            this.speed = -1;
        }
        try {
            this.odometer = Double.parseDouble(elementStrings[3]);
        } catch (NumberFormatException e) {
            this.odometer = -1;
        }
        try {
            this.engineHours = Double.parseDouble(elementStrings[4]);
        } catch (NumberFormatException e) {
            this.engineHours = -1;
        }
        try {
            this.lattitude = Double.parseDouble(elementStrings[5]);
        } catch (NumberFormatException e) {
            this.lattitude = -1;
        }
        try {
            this.longitude = Double.parseDouble(elementStrings[6]);
        } catch (NumberFormatException e) {
            this.longitude = -1;
        }
        try {
            // gpsSpeed, course, numSats and mslAlt are parsed as int, so a decimal value such as
            // "12.5" fails and becomes -1, unlike the fields parsed as double.
            this.gpsSpeed = Integer.parseInt(elementStrings[7]);
        } catch (NumberFormatException e) {
            this.gpsSpeed = -1;
        }
        try {
            this.course = Integer.parseInt(elementStrings[8]);
        } catch (NumberFormatException e) {
            this.course = -1;
        }
        try {
            this.numSats = Integer.parseInt(elementStrings[9]);
        } catch (NumberFormatException e) {
            this.numSats = -1;
        }
        try {
            this.mslAlt = Integer.parseInt(elementStrings[10]);
        } catch (NumberFormatException e) {
            this.mslAlt = -1;
        }
        try {
            this.dop = Double.parseDouble(elementStrings[11]);
        } catch (NumberFormatException e) {
            this.dop = -1;
        }
        try {
            // Parsed as long, so a value with a fractional part also fails and becomes -1.
            this.unixTime = Long.parseLong(elementStrings[12]);
        } catch (NumberFormatException e) {
            this.unixTime = -1;
        }
        try {
            // The last field carries the line ending, so CR LF is removed before parsing the
            // sequence number.
            this.seqNum = Integer.parseInt(elementStrings[13].replaceAll("\r\n", ""));
        } catch (NumberFormatException e) {
            this.seqNum = -1;
        }
    }

    public double getRpm() {
        return rpm;
    }
    public double getSpeed() {
        return speed;
    }
    public double getOdometer() {
        return odometer;
    }
    public double getEngineHours() {
        return engineHours;
    }
    public double getLattitude() {
        return lattitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public int getGpsSpeed() {
        return gpsSpeed;
    }
    public int getCourse() {
        return course;
    }
    public int getNumSats() {
        return numSats;
    }
    public int getMslAlt() {
        return mslAlt;
    }
    public double getDop() {
        return dop;
    }
    public long getUnixTime() {
        return unixTime;
    }
}
