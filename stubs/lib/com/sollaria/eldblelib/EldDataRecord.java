// Stand-in for the ELD BLE library's EldDataRecord (not available): written from its callers.
package com.sollaria.eldblelib;

/**
 * Live data record the ELD sends about once a second. Distances in km, speed in km/h.
 */
public class EldDataRecord extends EldBroadcast {
    private String Vin;
    private String firmwareVersion;
    private double rpm;
    private double speed;
    private double odometer;
    private double engineHours;
    private double lattitude;
    private double longitude;
    private int course;
    private int numSats;
    private double dop;
    private int sequence;

    EldDataRecord() {
        super();
    }

    EldDataRecord(String incomingDataStr) {
        /*
        FORMAT:
        tag,VIN,firmware version,rpm,speed,odometer,engine hours,latitude,longitude,course,
        number of satellites,dop,sequence number
        */
        super(incomingDataStr);
        // The cached records extend this class and parse their own layouts, so only a live record
        // reads this one. Fewer than 13 fields throws ArrayIndexOutOfBoundsException.
        if (getRecType() != EldBroadcastTypes.ELD_DATA_RECORD) {
            return;
        }
        String[] elementStrings = incomingDataStr.split(",");
        this.Vin = elementStrings[1];
        this.firmwareVersion = elementStrings[2];
        this.rpm = parseDouble(elementStrings[3]);
        this.speed = parseDouble(elementStrings[4]);
        this.odometer = parseDouble(elementStrings[5]);
        this.engineHours = parseDouble(elementStrings[6]);
        this.lattitude = parseDouble(elementStrings[7]);
        this.longitude = parseDouble(elementStrings[8]);
        this.course = parseInt(elementStrings[9]);
        this.numSats = parseInt(elementStrings[10]);
        this.dop = parseDouble(elementStrings[11]);
        // The sequence number ends the line, so the CRLF is stripped before parsing.
        this.sequence = parseInt(elementStrings[12].replaceAll("\r\n", ""));
    }

    // An unparsable number becomes -1, as in the other records.
    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getVin() {
        return Vin;
    }
    public String getFirmwareVersion() {
        return firmwareVersion;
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
    public int getCourse() {
        return course;
    }
    public int getNumSats() {
        return numSats;
    }
    public double getDop() {
        return dop;
    }
    public int getSequence() {
        return sequence;
    }
}
