/*
 * Stores records in an append-only text file, one DbRecord line each. append adds lines to the
 * end. getAll reads every line, keeps the last line for each id, and drops ids whose last line is
 * a deletion. It then removes records before the trim marker and rewrites the file with only what
 * is left.
 */
package com.norratia.cordova.plugin.db;

import com.norratia.cordova.plugin.AppLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

class LocalDB {

    private static final String TAG = "LocalDB";
    private static final Logger log = AppLogger.getLogger(TAG);

    private final File dbFile;

    LocalDB(final File dbFile) throws Throwable {
        log.trace("LocalDB | dbFilename: " + dbFile.getName() + ", path: " + dbFile.toString());

        this.dbFile = dbFile;

        // A blank file is created up front so that the first getAll finds a file to read instead
        // of failing.
        if (!dbFile.exists()) {
            this.createBlankDB();
        }
    }

    Collection<DbRecord> getAll(final String trimMarker) throws Throwable {
        log.trace("getAll");

        final Collection<DbRecord> records = this.trimRecords(readAndCompactRecords(), trimMarker);
        // Writing without append replaces the log with the compacted set, so deletion lines and
        // superseded lines disappear from the file.
        this.writeRecords(records, false);

        return records;
    }

    void append(final Collection<DbRecord> records) throws Throwable {
        log.trace("append");

        this.writeRecords(records, true);
    }

    private void createBlankDB() throws Throwable {
        log.trace("createBlankDB");

        this.writeRecords(new ArrayList<>(), false);
    }

    private Collection<DbRecord> trimRecords(final Collection<DbRecord> records, final String trimMarker) {
        log.trace("trimRecords");

        // Markers compare in String order. With marker "b", records marked "a" are dropped, while
        // "b", "c" and unmarked ones stay.
        if (trimMarker == null) {
            return records;
        }

        final List<DbRecord> trimmedRecords = new LinkedList<>();

        for (DbRecord record : records) {
            // If the record doesn't have a trimMarker, or it does and it's not before the trimMarker,
            // it keeps this record
            if ((record.trimMarker == null) || (record.trimMarker.compareTo(trimMarker) >= 0)) {
                trimmedRecords.add(record);
            }
        }

        return trimmedRecords;
    }

    private void writeRecords(final Collection<DbRecord> records, final boolean append) throws Throwable {
        log.trace("writeRecords");

        // When append is false, the FileWriter truncates the file first. Each record ends with
        // "\n", which readAndCompactRecords relies on to split records. Errors are printed and
        // rethrown.
        try (
            BufferedWriter writer = new BufferedWriter(new FileWriter(dbFile, append))
        ) {
            for (DbRecord record : records) {
                writer.write(record.toDbString() + "\n");
            }

            log.trace("writeRecords | done");
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    private Collection<DbRecord> readAndCompactRecords() throws Throwable {
        log.trace("readAndCompactRecords");

        final HashMap<String, DbRecord> recordIdMap = new HashMap<>();

        try (
            BufferedReader reader = new BufferedReader(new FileReader(dbFile))
        ) {
            String line;

            while ((line = reader.readLine()) != null) {
                final DbRecord record = DbRecord.fromDbString(line);

                // Example: lines for id "x" as rev 1, then rev 2, then deleted leave no "x". A
                // later non-deleted line for "x" would add it again.
                if (record.deleted) {
                    recordIdMap.remove(record.id);
                } else {
                    recordIdMap.put(record.id, record);
                }
            }

            log.trace("readAndCompactRecords | done");
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }

        // Values come back in HashMap order, not file order.
        return recordIdMap.values();
    }

}
