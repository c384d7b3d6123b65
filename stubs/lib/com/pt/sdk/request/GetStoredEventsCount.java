// Stand-in for the PT tracker library's GetStoredEventsCount (not available): written from its callers.
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/** Asks how many events the tracker has stored (answered by SSC). */
public class GetStoredEventsCount extends BaseRequest {
    public GetStoredEventsCount() {
        super(Type.GET_STORED_EVENTS_COUNT, 1);
    }
}
