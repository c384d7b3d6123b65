// Stand-in for the PT tracker library's PtError (not available): written from its callers.
package com.pt.ws;

/** What went wrong in a firmware service call: HTTP status (or -1) and the service's message. */
public class PtError {
    private int code;
    private String message;

    void set(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
