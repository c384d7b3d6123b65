// Stand-in for the PT tracker library's StoredTelemetryEventRequest (not available): written from its callers.
package com.pt.sdk.request.inbound;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.TelemetryEvent;

/** A stored telemetry event the tracker replays (RSE); the app acknowledges it with AckStoredEvent. */
public class StoredTelemetryEventRequest extends BaseRequest {
    public final TelemetryEvent mTm;

    public StoredTelemetryEventRequest(BaseRequest req) {
        super(req);
        mTm = new TelemetryEvent(req);
    }
}
