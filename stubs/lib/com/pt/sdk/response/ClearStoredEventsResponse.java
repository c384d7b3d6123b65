// Stand-in for the PT tracker library's ClearStoredEventsResponse (not available): written from its callers.
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/** The tracker's answer to a clear-stored-events request (SSX): status only. */
public class ClearStoredEventsResponse extends BaseResponse {
    public ClearStoredEventsResponse(BaseResponse resp) {
        super(resp);
    }
}
