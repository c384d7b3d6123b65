// Stand-in for the PT tracker library's AckEvent (not available): written from its callers.
package com.pt.sdk.response.outbound;

import com.pt.sdk.BaseResponse;

/** Acknowledges a live telemetry event (SEV), echoing its sequence number and time. */
public class AckEvent extends BaseResponse {
    public AckEvent(int status, String seq, String dateTime) {
        super(Type.EVENT, status);
        getKV().put(Key.SEQ.value(), seq);
        getKV().put(Key.DATE_TIME.value(), dateTime);
    }
}
