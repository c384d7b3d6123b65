/*
 * Parses a cached clock-change line into the old time, the new time and a sequence number. The
 * sequence number goes into the inherited seqNum field. Any field that fails to parse becomes -1.
 */
package com.sollaria.eldblelib;

public class EldCachedNewTimeRecord extends EldCachedDataRecord {
    private long oldUnixTime;
    private long newUnixTime;

    /**
     * Both times stay at Java's default 0 in a default record.
     */
    public EldCachedNewTimeRecord() {
        this.recType = EldCachedDataRecordTypes.ELD_CACHED_NEWTIME_RECORD;
    }

    public EldCachedNewTimeRecord(String incomingDataStr) {
        /*
        FORMAT:
        tag,old unix time in seconds,new unix time in seconds,sequence number
        */
        super(incomingDataStr);
        this.recType = EldCachedDataRecordTypes.ELD_CACHED_NEWTIME_RECORD;
        // Needs at least four fields; a shorter line throws ArrayIndexOutOfBoundsException.
        String[] elementStrings = incomingDataStr.split(",");
        try {
            this.oldUnixTime = Long.parseLong(elementStrings[1]);
        } catch (NumberFormatException e) {
            this.oldUnixTime = -1;
        }
        try {
            this.newUnixTime = Long.parseLong(elementStrings[2]);
        } catch (NumberFormatException e) {
            this.newUnixTime = -1;
        }
        try {
            // The last field carries the line ending, so CR LF is removed before parsing.
            this.seqNum = Integer.parseInt(elementStrings[3].replaceAll("\r\n", ""));
        } catch (NumberFormatException e) {
            this.seqNum = -1;
        }
    }

    public long getOldUnixTime() {
        return oldUnixTime;
    }
    public long getNewUnixTime() {
        return newUnixTime;
    }
}
