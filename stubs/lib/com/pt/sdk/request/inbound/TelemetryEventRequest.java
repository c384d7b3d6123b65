// Stand-in for the PT tracker library's TelemetryEventRequest (not available): written from its callers.
package com.pt.sdk.request.inbound;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.TelemetryEvent;

/** A live telemetry event from the tracker (REV); the app acknowledges it with AckEvent. */
public class TelemetryEventRequest extends BaseRequest {
    public final TelemetryEvent mTm;

    public TelemetryEventRequest(BaseRequest req) {
        super(req);
        mTm = new TelemetryEvent(req);
    }
}
