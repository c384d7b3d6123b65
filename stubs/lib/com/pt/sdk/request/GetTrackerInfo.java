// Stand-in for the PT tracker library's GetTrackerInfo (not available): written from its callers.
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/** Asks the tracker for its serial number, product and firmware versions (answered by SIF). */
public class GetTrackerInfo extends BaseRequest {
    public GetTrackerInfo() {
        super(Type.GET_TRACKER_INFO, 1);
    }
}
