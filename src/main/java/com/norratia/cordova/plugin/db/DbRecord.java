/*
 * Holds one database entry and turns it into, or parses it from, a single text line with its five
 * fields joined by "~~", so that each line of a LocalDB file is exactly one record.
 */
package com.norratia.cordova.plugin.db;

import android.text.TextUtils;

class DbRecord {

    private static final String FIELD_SEPARATOR = "~~";

    final String id;
    final String rev;
    final boolean deleted;
    final String trimMarker;
    final String data;

    DbRecord(final String id, final String rev, final boolean deleted, final String trimMarker, final String data) {
        this.id = id;
        // toDbString writes a null rev or trimMarker as the text "null", so "null" and "" both
        // read back as null here.
        this.rev = "null".equals(rev) || "".equals(rev) ? null : rev;
        this.deleted = deleted;
        this.trimMarker = "null".equals(trimMarker) || "".equals(trimMarker) ? null : trimMarker;
        // fix new lines
        this.data = data.replaceAll("\\r\\n|\\r|\\n", " ");
    }

    static DbRecord fromDbString(final String str) {
        // The limit of 5 lets data itself contain "~~". A line with fewer than five fields throws
        // ArrayIndexOutOfBoundsException.
        final String[] fields = str.split(FIELD_SEPARATOR, 5);

        return new DbRecord(fields[0], fields[1], Boolean.parseBoolean(fields[2]), fields[3], fields[4]);
    }

    String toDbString() {
        return TextUtils.join(FIELD_SEPARATOR, new String[] {
            this.id,
            this.rev,
            Boolean.toString(this.deleted),
            this.trimMarker,
            this.data
        });
    }
}
