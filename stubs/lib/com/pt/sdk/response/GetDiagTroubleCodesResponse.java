// Stand-in for the PT tracker library's GetDiagTroubleCodesResponse (not available): written from its callers.
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;
import com.pt.sdk.DTCParam;

/** SDT: the vehicle's diagnostic trouble codes. */
public class GetDiagTroubleCodesResponse extends BaseResponse {
    public static class DiagTroubleCodes {
        public DTCParam mDtc;
    }

    public final DiagTroubleCodes mDTC = new DiagTroubleCodes();

    public GetDiagTroubleCodesResponse(BaseResponse resp) {
        super(resp);
        mDTC.mDtc = new DTCParam(resp);
    }
}
