package com.sollaria.eldblelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The line layouts EldManager parses: one record class and type per tag. */
@RunWith(RobolectricTestRunner.class)
public class EldRecordsTest {

    private static EldBroadcast parse(String line, Class<?> cls, EldBroadcastTypes type) {
        EldBroadcast r = EldManager.parseLine(line + "\r\n");
        assertSame(cls, r.getClass());
        assertSame(type, EldManager.typeOf(r));
        return r;
    }

    private static EldCachedDataRecord cached(String line, Class<?> cls, EldCachedDataRecordTypes type, int seq) {
        EldCachedDataRecord r = (EldCachedDataRecord) parse(line, cls, EldBroadcastTypes.ELD_CACHED_RECORD);
        assertSame(type, r.recType);
        assertEquals(seq, r.getSeqNum());
        assertEquals(seq, r.getSequence());
        return r;
    }

    @Test
    public void eachLayoutParsesIntoItsRecord() {
        EldDataRecord d = (EldDataRecord) parse("Data,1FUJGLDR5CLBP8834,3.2.1,1250.0,96.5,402336.2,8120.4,35.2,-101.8,90,9,1.1,42",
                EldDataRecord.class, EldBroadcastTypes.ELD_DATA_RECORD);
        assertEquals("1FUJGLDR5CLBP8834", d.getVin());
        assertEquals("3.2.1", d.getFirmwareVersion());
        assertEquals(1250.0, d.getRpm(), 0);
        assertEquals(96.5, d.getSpeed(), 0);
        assertEquals(402336.2, d.getOdometer(), 0);
        assertEquals(8120.4, d.getEngineHours(), 0);
        assertEquals(35.2, d.getLattitude(), 0);
        assertEquals(-101.8, d.getLongitude(), 0);
        assertEquals(90, d.getCourse());
        assertEquals(9, d.getNumSats());
        assertEquals(1.1, d.getDop(), 0);
        assertEquals(42, d.getSequence());

        EldBufferRecord b = (EldBufferRecord) parse("Buffer: 65533,0,3,9997", EldBufferRecord.class, EldBroadcastTypes.ELD_BUFFER_RECORD);
        assertEquals(65533, b.getStartSeqNo());
        assertEquals(0, b.getEndSeqNo());
        assertEquals(3, b.getTotRecords());
        assertEquals(9997, b.getStorageRemaining());

        EldCachedEngineonRecord on = (EldCachedEngineonRecord) cached("EngOn,1FUJGLDR5CLBP8834,402310.0,8120.1,1700000000,65533",
                EldCachedEngineonRecord.class, EldCachedDataRecordTypes.ELD_CACHED_ENGINEON_RECORD, 65533);
        assertEquals("1FUJGLDR5CLBP8834", on.getVin());
        assertEquals(402310.0, on.getOdometer(), 0);
        assertEquals(8120.1, on.getEngineHours(), 0);
        assertEquals(1700000000L, on.getUnixTime());
        EldCachedEngineoffRecord off = (EldCachedEngineoffRecord) cached("EngOff,1FUJGLDR5CLBP8834,402400.5,8122.0,1700003600,7",
                EldCachedEngineoffRecord.class, EldCachedDataRecordTypes.ELD_CACHED_ENGINEOFF_RECORD, 7);
        assertEquals(402400.5, off.getOdometer(), 0);
        assertEquals(1700003600L, off.getUnixTime());
        EldCachedMotionStartRecord start = (EldCachedMotionStartRecord) cached("MotionStart,402310.1,8120.1,1700000060,8",
                EldCachedMotionStartRecord.class, EldCachedDataRecordTypes.ELD_CACHED_MOTIONSTART_RECORD, 8);
        assertEquals(402310.1, start.getOdometer(), 0);
        assertEquals(1700000060L, start.getUnixTime());
        EldCachedMotionStopRecord stop = (EldCachedMotionStopRecord) cached("MotionStop,402330.0,8120.3,1700000600,9",
                EldCachedMotionStopRecord.class, EldCachedDataRecordTypes.ELD_CACHED_MOTIONSTOP_RECORD, 9);
        assertEquals(8120.3, stop.getEngineHours(), 0);
        assertEquals(1700000600L, stop.getUnixTime());
        EldCachedPeriodicRecord p = (EldCachedPeriodicRecord) cached("Periodic,900,55.5,402320.0,8120.2,35.2,-101.8,55,180,8,1100,1.4,1700000300,10",
                EldCachedPeriodicRecord.class, EldCachedDataRecordTypes.ELD_CACHED_PERIODIC_RECORD, 10);
        assertEquals(35.2, p.getLattitude(), 0);
        assertEquals(8, p.getNumSats());
        assertEquals(1700000300L, p.getUnixTime());
        EldCachedNewVinRecord vin = (EldCachedNewVinRecord) cached("NewVin,3AKJHHDR7JSJV1234,10.0,1.5,1700000900,11",
                EldCachedNewVinRecord.class, EldCachedDataRecordTypes.ELD_CACHED_NEWVIN_RECORD, 11);
        assertEquals("3AKJHHDR7JSJV1234", vin.getVin());
        EldCachedNewTimeRecord time = (EldCachedNewTimeRecord) cached("NewTime,1699990000,1700000000,12",
                EldCachedNewTimeRecord.class, EldCachedDataRecordTypes.ELD_CACHED_NEWTIME_RECORD, 12);
        assertEquals(1700000000L, time.getNewUnixTime());
        cached("NotFound,13", EldCachedDataRecord.class, EldCachedDataRecordTypes.ELD_CACHED_NOT_FOUND, 13);

        EldBroadcast diag = parse("Diag,J1939,SPN 110,FMI 0,OC 1", EldRawDiagnosticRecord.class, EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD);
        assertEquals("Diag,J1939,SPN 110,FMI 0,OC 1\r\n", diag.getBroadcastString());
        assertNull(EldManager.parseLine("Hello,world\r\n"));
    }

    @Test
    public void malformedNumbersGiveMinusOneAndShortLinesThrow() {
        EldDataRecord d = (EldDataRecord) EldManager.parseLine("Data,1FUJGLDR5CLBP8834,3.2.1,fast,96.5,402336.2,8120.4,35.2,-101.8,9O,9,1.1,4x\r\n");
        assertEquals(-1, d.getRpm(), 0);
        assertEquals(-1, d.getCourse());
        assertEquals(-1, d.getSequence());
        assertEquals(96.5, d.getSpeed(), 0);
        EldCachedMotionStartRecord m = (EldCachedMotionStartRecord) EldManager.parseLine("MotionStart,402310.1,x,1700000060,\r\n");
        assertEquals(-1, m.getEngineHours(), 0);
        assertEquals(-1, m.getSeqNum());
        assertEquals(EldCachedDataRecordTypes.ELD_CACHED_MOTIONSTART_RECORD, m.recType);
        for (String shortLine : new String[]{"Data,1FUJGLDR5CLBP8834,3.2.1\r\n", "EngOn,1FUJGLDR5CLBP8834,1700000000,5\r\n"}) {
            try {
                EldManager.parseLine(shortLine);
                throw new AssertionError("parsed: " + shortLine);
            } catch (ArrayIndexOutOfBoundsException expected) {
                assertTrue(expected.getMessage() != null);
            }
        }
    }
}
