// Stand-in for the PT tracker library's DTCParam (not available): written from its callers.
package com.pt.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The diagnostic trouble codes of one vehicle bus: "bus" (0 none, 1 OBD-II, 2 J1708, 3 J1939), "dtc" (codes joined by ';'). */
public class DTCParam {
    public enum BusType { NONE, OBD_II, J1708, J1939 }

    public final BusType busType;
    public final List<String> codes = new ArrayList<>();

    public DTCParam(BaseResponse resp) {
        busType = BusType.values()[Integer.parseInt(resp.getValue(BaseResponse.Key.BUS))];
        String dtc = resp.getValue(BaseResponse.Key.DTC);
        if (!TextUtils.isEmpty(dtc)) {
            codes.addAll(Arrays.asList(dtc.split(";")));
        }
    }

    @Override
    public String toString() {
        return "DTC " + busType + " " + codes;
    }
}
