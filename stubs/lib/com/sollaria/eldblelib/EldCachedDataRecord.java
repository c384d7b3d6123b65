// Stand-in for the ELD BLE library's EldCachedDataRecord (not available): written from its callers.
package com.sollaria.eldblelib;

/**
 * Base of the records read from the ELD's buffer by sequence number. Every cached layout starts
 * with the tag of its type and ends with the sequence number; a NotFound line is only
 * "NotFound,sequence number".
 */
public class EldCachedDataRecord extends EldDataRecord {
    public EldCachedDataRecordTypes recType;
    protected int seqNum;

    EldCachedDataRecord() {
        super();
        this.recType = EldCachedDataRecordTypes.ELD_CACHED_UNKNOWN;
        this.seqNum = -1;
    }

    EldCachedDataRecord(String incomingDataStr) {
        super(incomingDataStr);
        String[] elementStrings = incomingDataStr.split(",");
        this.recType = EldCachedDataRecordTypes.fromTag(elementStrings[0]);
        try {
            this.seqNum = Integer.parseInt(elementStrings[elementStrings.length - 1].replaceAll("\r\n", ""));
        } catch (NumberFormatException e) {
            this.seqNum = -1;
        }
    }

    public int getSeqNum() {
        return seqNum;
    }

    // A cached record's sequence is its place in the ELD's buffer.
    @Override
    public int getSequence() {
        return seqNum;
    }
}
