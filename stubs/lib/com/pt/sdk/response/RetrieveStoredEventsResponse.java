// Stand-in for the PT tracker library's RetrieveStoredEventsResponse (not available): written from its callers.
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/** The tracker's answer to RetrieveStoredEvents (SSR); the events follow as RSE frames. */
public class RetrieveStoredEventsResponse extends BaseResponse {
    public RetrieveStoredEventsResponse(BaseResponse resp) {
        super(resp);
    }
}
