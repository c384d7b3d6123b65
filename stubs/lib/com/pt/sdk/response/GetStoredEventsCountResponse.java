// Stand-in for the PT tracker library's GetStoredEventsCountResponse (not available): written from its callers.
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/** SSC: how many events the tracker holds. */
public class GetStoredEventsCountResponse extends BaseResponse {
    public final int mCount;

    public GetStoredEventsCountResponse(BaseResponse resp) {
        super(resp);
        mCount = Integer.parseInt(getValue(Key.COUNT));
    }
}
