// Stand-in for the PT tracker library's DateTimeParam (not available): written from its callers.
package com.pt.sdk;

/** The UTC time of an event, sent as "dt" = yyyyMMddHHmmss. */
public class DateTimeParam {
    private final String mDt;

    public DateTimeParam(BaseRequest req) {
        mDt = req.getValue(BaseRequest.Key.DATE_TIME);
    }

    /** The time as the frame carries it; acknowledgements echo it. */
    public String toDateString() {
        return mDt;
    }

    /** yyyy-MM-ddTHH:mm:ss */
    @Override
    public String toString() {
        return mDt.substring(0, 4) + "-" + mDt.substring(4, 6) + "-" + mDt.substring(6, 8) + "T"
                + mDt.substring(8, 10) + ":" + mDt.substring(10, 12) + ":" + mDt.substring(12, 14);
    }
}
