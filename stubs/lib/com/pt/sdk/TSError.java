// Stand-in for the PT tracker library's TSError (not available): written from its callers.
package com.pt.sdk;

/** A tracker-service error: a code and its cause. */
public class TSError {
    public final int mCode;
    public final String mCause;

    public TSError(int code, String cause) {
        mCode = code;
        mCause = cause;
    }

    @Override
    public String toString() {
        return "TSError " + mCode + ": " + mCause;
    }
}
