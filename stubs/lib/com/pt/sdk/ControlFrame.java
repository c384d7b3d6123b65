// Stand-in for the PT tracker library's ControlFrame (not available): written from its callers.
package com.pt.sdk;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One text frame between app and tracker: "$" TYPE ("," key "=" value)* CR. TYPE is three letters:
 * "R" (request) or "S" (response) and a two-letter code shared by a request and its response.
 * Keys and values hold no ',', '=', '$' or CR.
 */
public class ControlFrame {

    /** A key of a frame (each frame kind names its own). */
    public interface Field {
        String value();
    }

    public String mType;
    private final Map<String, String> mKV = new LinkedHashMap<>();

    /** Parses a frame read from the tracker; the buffer starts with '$'. */
    public ControlFrame(StringBuilder sb) {
        String[] fields = sb.toString().trim().substring(1).split(",");
        mType = fields[0];
        for (int i = 1; i < fields.length; i++) {
            String[] kv = fields[i].split("=", 2);
            mKV.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
    }

    protected ControlFrame(String type) {
        mType = type;
    }

    protected ControlFrame(ControlFrame cf) {
        mType = cf.mType;
        mKV.putAll(cf.mKV);
    }

    public Map<String, String> getKV() {
        return mKV;
    }

    public String getValue(Field key) {
        return mKV.get(key.value());
    }

    public boolean containsKey(Field key) {
        return mKV.containsKey(key.value());
    }

    public byte[] toBytes() {
        return (this + "\r").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("$").append(mType);
        for (Map.Entry<String, String> e : mKV.entrySet()) {
            sb.append(',').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
