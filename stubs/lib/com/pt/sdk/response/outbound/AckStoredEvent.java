// Stand-in for the PT tracker library's AckStoredEvent (not available): written from its callers.
package com.pt.sdk.response.outbound;

import com.pt.sdk.BaseResponse;

/** Acknowledges a stored telemetry event (SSE), echoing its sequence number and time; the tracker then drops it. */
public class AckStoredEvent extends BaseResponse {
    public AckStoredEvent(int status, String seq, String dateTime) {
        super(Type.STORED_EVENTS, status);
        getKV().put(Key.SEQ.value(), seq);
        getKV().put(Key.DATE_TIME.value(), dateTime);
    }
}
