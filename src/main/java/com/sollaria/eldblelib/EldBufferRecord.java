/*
 * Parses a buffer status line of four comma-separated numbers: start sequence, end sequence, total
 * records and storage remaining. Both the raw strings and the int values are kept. Any field that
 * fails to parse becomes -1.
 */
package com.sollaria.eldblelib;

public class EldBufferRecord extends EldBroadcast {
    private String strStartSeqNo;
    private String strEndSeqNo;
    private String strTotRecords;
    private String strStorageRemaining;

    private int startSeqNo;
    private int endSeqNo;
    private int totRecords;
    private int storageRemaining;

    /**
     * Defaults set the sequence numbers to -1 but the totals to 0, unlike the parsing constructor,
     * which uses -1 on failure. strTotRecords stays null here.
     */
    EldBufferRecord() {
        startSeqNo = -1;
        endSeqNo = -1;
        totRecords = 0;
        storageRemaining = 0;
        strStartSeqNo = "";
        strEndSeqNo = "";
        strStorageRemaining = "";
    }

    EldBufferRecord(String eldDataLine) {
        super(eldDataLine);
        // A line with fewer than four fields throws ArrayIndexOutOfBoundsException, because only
        // NumberFormatException is caught.
        String[] elementStrings = eldDataLine.split(",");
        // Example: "Buffer: 10,25,16,900\r\n" gives 10, 25 and 16, and then 900 once the line
        // ending is stripped from the last field.
        elementStrings[0] = elementStrings[0].replace("Buffer: ", "");
        strStartSeqNo = elementStrings[0];
        strEndSeqNo = elementStrings[1];
        strTotRecords = elementStrings[2];
        strStorageRemaining = elementStrings[3];
        try {
            startSeqNo = Integer.parseInt(strStartSeqNo);
        } catch (NumberFormatException e) {
            startSeqNo = -1;
        }
        try {
            endSeqNo = Integer.parseInt(strEndSeqNo);
        } catch (NumberFormatException e) {
            endSeqNo = -1;
        }
        try {
            totRecords = Integer.parseInt(strTotRecords);
        } catch (NumberFormatException e) {
            totRecords = -1;
        }
        try {
            // The pattern removes a CR LF pair only from the last field. Any other stray
            // whitespace still makes parseInt fail and yields -1.
            storageRemaining = Integer.parseInt(strStorageRemaining.replaceAll("\\r\\n",""));
        } catch (NumberFormatException e) {
            storageRemaining = -1;
        }
    }

    public int getStartSeqNo() {
        return startSeqNo;
    }
    public int getEndSeqNo() {
        return endSeqNo;
    }
    public int getTotRecords() {
        return totRecords;
    }
    public int getStorageRemaining() {
        return storageRemaining;
    }
}
