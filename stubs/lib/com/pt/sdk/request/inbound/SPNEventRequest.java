// Stand-in for the PT tracker library's SPNEventRequest (not available): written from its callers.
package com.pt.sdk.request.inbound;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.SPNEventParam;

/** An SPN value the tracker reports (RSP), numbered by "sen"; the app acknowledges it with AckSPNEvent. */
public class SPNEventRequest extends BaseRequest {
    public final SPNEventParam mSPNEv;
    public final String mSen;

    public SPNEventRequest(BaseRequest req) {
        super(req);
        mSPNEv = new SPNEventParam(req);
        mSen = req.getValue(Key.SEN);
    }
}
