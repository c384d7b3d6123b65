// Stand-in for the PT tracker library's RetrieveStoredEvents (not available): written from its callers.
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/** Asks the tracker to send its stored events (SSR, then one RSE frame each). */
public class RetrieveStoredEvents extends BaseRequest {
    public RetrieveStoredEvents() {
        super(Type.RETRIEVE_STORED_EVENTS, 1);
    }
}
