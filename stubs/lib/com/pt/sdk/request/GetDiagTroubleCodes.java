// Stand-in for the PT tracker library's GetDiagTroubleCodes (not available): the request the DTC refresh sends.
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/** Asks the tracker for the vehicle's diagnostic trouble codes (answered by SDT). */
public class GetDiagTroubleCodes extends BaseRequest {
    public GetDiagTroubleCodes() {
        super(Type.GET_DTC, 1);
    }
}
