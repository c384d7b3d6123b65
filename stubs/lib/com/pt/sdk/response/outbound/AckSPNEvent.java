// Stand-in for the PT tracker library's AckSPNEvent (not available): written from its callers.
package com.pt.sdk.response.outbound;

import com.pt.sdk.BaseResponse;

/** Acknowledges an SPN event (SSP), echoing its "sen". */
public class AckSPNEvent extends BaseResponse {
    public AckSPNEvent(int status, String sen) {
        super(Type.SPN_DATA_EVENT, status);
        getKV().put(Key.SEN.value(), sen);
    }
}
