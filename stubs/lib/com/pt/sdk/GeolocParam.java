// Stand-in for the PT tracker library's GeolocParam (not available): written from its callers.
package com.pt.sdk;

import java.math.BigDecimal;

/** The GPS part of an event: lock ("gl" 1/0), satellites, DOP, latitude, longitude (degrees), heading. */
public class GeolocParam {
    public final boolean isLocked;
    public final Integer satCount;
    public final BigDecimal dop;
    public final BigDecimal latitude;
    public final BigDecimal longitude;
    public final Integer heading;

    public GeolocParam(BaseRequest req) {
        isLocked = "1".equals(req.getValue(BaseRequest.Key.GPS_LOCK));
        satCount = Integer.valueOf(req.getValue(BaseRequest.Key.SAT_COUNT));
        dop = new BigDecimal(req.getValue(BaseRequest.Key.DOP));
        latitude = new BigDecimal(req.getValue(BaseRequest.Key.LAT));
        longitude = new BigDecimal(req.getValue(BaseRequest.Key.LON));
        heading = Integer.valueOf(req.getValue(BaseRequest.Key.HEADING));
    }
}
