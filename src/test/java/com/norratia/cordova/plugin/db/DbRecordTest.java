/*
 * Round-trips DbRecord through toDbString and fromDbString. The tests check that all five fields
 * survive, that line breaks in data are flattened so a record stays on one line, and that null
 * fields read back as null.
 */
package com.norratia.cordova.plugin.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbRecordTest {

    @Test
    public void recordWithSeparatorInDataReadsBack() {
        // Data is the last field on the line, so the ~~ inside it has to come back whole rather
        // than split into extra fields.
        DbRecord record = DbRecord.fromDbString(new DbRecord("id1", "3-abc", true, "m5", "a~~b~~c").toDbString());
        assertEquals("id1", record.id);
        assertEquals("3-abc", record.rev);
        assertTrue(record.deleted);
        assertEquals("m5", record.trimMarker);
        assertEquals("a~~b~~c", record.data);
    }

    @Test
    public void lineBreaksInDataBecomeSpaces() {
        // \r\n counts as one break: the expected text has single spaces, so it does not become two
        // spaces.
        String line = new DbRecord("id2", "1", false, "m", "one\r\ntwo\nthree\rfour").toDbString();
        assertFalse(line.contains("\n") || line.contains("\r"));
        assertEquals("one two three four", DbRecord.fromDbString(line).data);
    }

    @Test
    public void nullRevAndTrimMarkerReadBackAsNull() {
        String line = new DbRecord("id3", null, false, null, "{}").toDbString();
        // Nulls are written as the text null, in the field order id, rev, deleted, trimMarker,
        // data.
        assertEquals("id3~~null~~false~~null~~{}", line);
        DbRecord record = DbRecord.fromDbString(line);
        assertNull(record.rev);
        assertNull(record.trimMarker);
    }
}
