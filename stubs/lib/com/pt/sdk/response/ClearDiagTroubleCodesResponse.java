// Stand-in for the PT tracker library's ClearDiagTroubleCodesResponse (not available): written from its callers.
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/** The tracker's answer to a clear-DTC request (SDC): status only. */
public class ClearDiagTroubleCodesResponse extends BaseResponse {
    public ClearDiagTroubleCodesResponse(BaseResponse resp) {
        super(resp);
    }
}
