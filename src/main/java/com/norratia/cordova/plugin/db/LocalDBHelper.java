/*
 * Runs database commands received with a Cordova CallbackContext, each posted to one background
 * HandlerThread so the commands run one after another in the order posted. The single shared
 * instance holds the Handler, and start must be called before any command, since until then
 * mHandler is null. Each command reads its arguments from the JSONArray and resolves the file name
 * inside the "db" directory through getDbFile. It then works on the file through LocalDB or
 * directly, and reports on the CallbackContext, with any Throwable turned into an error callback.
 */
package com.norratia.cordova.plugin.db;

import android.os.Handler;
import android.os.HandlerThread;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.shared.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class LocalDBHelper {

    private static final String TAG = "LocalDBHelper";
    private static final Logger log = AppLogger.getLogger(TAG);

    private static final String DB_DIR_NAME = "db";

    public static LocalDBHelper getLocalDBHelper() {
        return mInstance;
    }

    /**
     * The eagerly created instance is the only one, since the constructor is private.
     */
    private static LocalDBHelper mInstance = new LocalDBHelper();

    /**
     * Stays null until start, and its non-null value marks the helper as started.
     */
    private Handler mHandler;

    private LocalDBHelper() {
        mHandler = null;
    }

    public void start() {
        if (null != mHandler) {
            log.error("The 'start' method may only be called once in LocalDBHelper", new RuntimeException());
            return;
        }

        // One thread for every command means two operations on the same file never overlap.
        HandlerThread dbThread = new HandlerThread(TAG);
        dbThread.start();

        mHandler = new Handler(dbThread.getLooper());
    }

    public void stop() {
        if (null == mHandler) {
            log.error("The 'start' method must be called before calling 'stop' in LocalDBHelper", new RuntimeException());
            return;
        }

        // Drops commands queued but not yet run, while a command already running finishes.
        // mHandler stays set, so a later start logs an error and returns.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void dbGetAllRecords(JSONArray data, CallbackContext callbackContext) {
        log.trace("dbGetAllRecords");

        mHandler.post(() -> {
            try {
                log.trace("dbGetAllRecords | run");

                // Index 0 is the file name and index 1 the trim marker handed to getAll, where a
                // null marker keeps every record.
                final String dbFileName = Util.jsonArrayGetString(data, 0);
                final String trimMarker = Util.jsonArrayGetString(data, 1);

                // getAll also rewrites the file in compacted form, so reading changes what is on
                // disk.
                final Collection<DbRecord> records = new LocalDB(getDbFile(dbFileName)).getAll(trimMarker);

                // each record is sent as a JSON string
                final JSONArray recordsJson = new JSONArray();

                int i = 0;
                for (DbRecord record : records) {
                    // org.json drops a key whose value is null, so a record without rev or
                    // trimMarker has no such key in its JSON.
                    final JSONObject recordJson = new JSONObject();
                    recordJson.put("id", record.id);
                    recordJson.put("rev", record.rev);
                    recordJson.put("deleted", record.deleted);
                    recordJson.put("trimMarker", record.trimMarker);
                    recordJson.put("data", record.data);

                    recordsJson.put(i++, recordJson.toString());
                }

                callbackContext.success(recordsJson);
            } catch (Throwable e) {
                log.error("dbGetAllRecords | catch", e);
                Util.onError("dbGetAllRecords | catch", e, callbackContext);
            }
        });
    }

    public void dbAppendRecords(final JSONArray data, final CallbackContext callbackContext) {
        log.trace("dbAppendRecords");

        mHandler.post(() -> {
            try {
                // Index 1 is an array of objects that must each have id, rev, deleted, trimMarker
                // and data. Otherwise getString or getBoolean throws before anything is appended.
                final String dbFileName = Util.jsonArrayGetString(data, 0);
                log.trace("dbAppendRecords | run | dbName: " + dbFileName);

                // The LocalDB is made before parsing, so a missing file is created even when the
                // records then fail to parse.
                final LocalDB localDb = new LocalDB(getDbFile(dbFileName));
                final JSONArray recordsJson = data.getJSONArray(1);

                final List<DbRecord> records = new ArrayList<>();
                for (int i = 0; i < recordsJson.length(); i++) {
                    final JSONObject recordJson = recordsJson.getJSONObject(i);
                    final String id = recordJson.getString("id");
                    final String rev = recordJson.getString("rev");
                    final boolean deleted = recordJson.getBoolean("deleted");
                    final String trimMarker = recordJson.getString("trimMarker");
                    final String recordData = recordJson.getString("data");

                    records.add(new DbRecord(id, rev, deleted, trimMarker, recordData));
                }

                // A deletion is appended like any other line and only takes effect at the next
                // getAll.
                localDb.append(records);

                Util.onSuccess(callbackContext);
            } catch (Throwable e) {
                log.error("dbAppendRecords | catch", e);
                Util.onError("dbAppendRecords | catch", e, callbackContext);
            }
        });
    }

    public void dbReadFile(JSONArray data, CallbackContext callbackContext) {
        log.trace("dbReadFile");

        mHandler.post(() -> {
            try {
                final String dbFileName = Util.jsonArrayGetString(data, 0);
                log.trace("dbReadFile | run | dbName: " + dbFileName);

                if (dbFileName == null) {
                    throw new RuntimeException("dbFileName is null");
                }

                final StringBuilder sb = new StringBuilder();

                // The name "*read_all*", in any case, dumps every file in the db directory, raw
                // and uncompacted, each under a header with its name.
                if (dbFileName.equalsIgnoreCase("*read_all*")) {
                    final File dbDir = getDbDir();

                    // A missing directory gives an empty string rather than an error.
                    if (dbDir.exists()) {
                        for (final File file : dbDir.listFiles()) {
                            sb.append("\nDB '")
                                .append(file.getName())
                                .append("'\n")
                                .append("--------------------\n")
                                .append(readFileContents(file))
                                .append("\n");
                        }
                    }
                } else {
                    // A missing file fails in readFileContents and goes to the error callback.
                    final File file = getDbFile(dbFileName);

                    sb.append("\nDB '")
                        .append(file.getName())
                        .append("'\n")
                        .append("--------------------\n")
                        .append(readFileContents(file))
                        .append("\n");
                }


                Util.onSuccess(callbackContext, sb.toString());
            } catch (Throwable e) {
                log.error("dbReadFile | catch", e);
                Util.onError("dbReadFile | catch", e, callbackContext);
            }
        });
    }

    public void dbDrop(JSONArray data, CallbackContext callbackContext) {
        log.trace("dbDrop");

        mHandler.post(() -> {
            try {
                final String dbFileName = Util.jsonArrayGetString(data, 0);

                log.trace("dbDrop | run | dbName: " + dbFileName);

                if (dbFileName == null) {
                    throw new RuntimeException("dbFileName is null");
                }

                // "*drop_all*", in any case, deletes each file in the db directory and succeeds
                // only if none failed. Otherwise the error text lists both groups, e.g. "Deleted:
                // a" and "Not Deleted: b".
                if (dbFileName.equalsIgnoreCase("*drop_all*")) {
                    final StringBuilder sbDeleted = new StringBuilder();
                    final StringBuilder sbNotDeleted = new StringBuilder();

                    final File dbDir = getDbDir();

                    if (dbDir.exists()) {
                        for (final File file : dbDir.listFiles()) {
                            if (file.delete()) {
                                sbDeleted.append(file.getName()).append("\n");
                            } else {
                                sbNotDeleted.append(file.getName()).append("\n");
                            }
                        }
                    }

                    if (sbNotDeleted.length() == 0) {
                        Util.onSuccess(callbackContext, "dbDrop | Deleted: " + sbDeleted.toString());
                    } else {
                        final String response = "dbDrop | catch | Deleted: " + sbDeleted.toString() + "\nNot Deleted: " + sbNotDeleted.toString();
                        log.error(response);
                        Util.onError(response, callbackContext);
                    }
                } else {
                    final File dbFile = getDbFile(dbFileName);

                    // delete also returns false for a file that does not exist, so dropping an
                    // unknown name is reported as an error.
                    if (dbFile.delete()) {
                        Util.onSuccess(callbackContext, "dbDrop | DB '" + dbFileName + "' was deleted");
                    } else {
                        final String response = "dbDrop | Could not delete DB '" + dbFileName + "'";
                        log.error(response);
                        Util.onError(response, callbackContext);
                    }
                }
            } catch (Throwable e) {
                log.error("dbDrop | catch", e);
                Util.onError("dbDrop | catch", e, callbackContext);
            }
        });
    }

    // Helpers

    private File getDbDir() {
      return Util.getDir(DB_DIR_NAME);
    }

    /**
     * Resolves a name under the db directory and rejects any name whose canonical path leaves it.
     * The separator is appended so that a sibling with the same prefix fails: with dir /d/db,
     * "../dbx/f" resolves to /d/dbx/f, which starts with "/d/db" but not "/d/db/".
     */
    private File getDbFile(final String dbFileName) {
        final File dbDir = getDbDir();
        final File dbFile = new File(dbDir, dbFileName);

        try {
            String dirPath = dbDir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }

            if (!dbFile.getCanonicalPath().startsWith(dirPath)) {
                throw new IllegalArgumentException("Invalid DB file name: " + dbFileName);
            }
        } catch (IOException e) {
            // IOException is wrapped unchecked so the command's catch reports it through the
            // callback.
            throw new RuntimeException(e);
        }

        return dbFile;
    }

    /**
     * Rebuilds the text line by line, so "\r\n" and "\r" endings come back as "\n", and a
     * non-empty file always ends with a newline.
     */
    private static String readFileContents(final File file) throws Throwable {
        log.trace("readFileContents");

        final StringBuilder sb = new StringBuilder();

        try (
            BufferedReader reader = new BufferedReader(new FileReader(file))
        ) {
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            log.trace("readFileContents | done");
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }

        return sb.toString();
    }

}
