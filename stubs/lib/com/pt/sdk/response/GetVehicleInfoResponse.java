// Stand-in for the PT tracker library's GetVehicleInfoResponse (not available): written from its callers.
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/** SVI: the vehicle's VIN as the tracker reads it from the bus (empty when unknown). */
public class GetVehicleInfoResponse extends BaseResponse {
    public static class VehicleInfo {
        public String VIN;
    }

    public final VehicleInfo mVi = new VehicleInfo();

    public GetVehicleInfoResponse(BaseResponse resp) {
        super(resp);
        mVi.VIN = getValue(Key.VIN);
    }
}
