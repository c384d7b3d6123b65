// Stand-in for the PT tracker library's GetVehicleInfo (not available): written from its callers.
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/** Asks the tracker for the vehicle's VIN (answered by SVI). */
public class GetVehicleInfo extends BaseRequest {
    public GetVehicleInfo() {
        super(Type.GET_VEH_INFO, 1);
    }
}
