// Stand-in for the PT tracker library's GetTrackerInfoResponse (not available): written from its callers.
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;
import com.pt.ws.TrackerInfo;

/** SIF: serial number, product, main and BLE firmware versions (text and level); a PT30 may add the VIN. */
public class GetTrackerInfoResponse extends BaseResponse {
    public final TrackerInfo mTi = new TrackerInfo();

    public GetTrackerInfoResponse(BaseResponse resp) {
        super(resp);
        mTi.SN = getValue(Key.SN);
        mTi.product = getValue(Key.PRODUCT);
        mTi.mvi = new TrackerInfo.VersionInfo(getValue(Key.MAIN_VER), Integer.parseInt(getValue(Key.MAIN_LEVEL)));
        mTi.bvi = new TrackerInfo.VersionInfo(getValue(Key.BLE_VER), Integer.parseInt(getValue(Key.BLE_LEVEL)));
    }
}
