// Stand-in for the PT tracker library's PushTelemetry (not available): written from its callers.
package com.pt.sdk;

import com.pt.TLog;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.TrackerInfo;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Reports a tracker's last position and versions to the firmware service (run on its own thread). */
public class PushTelemetry implements Runnable {
    private final String mAddress;
    private final GeolocParam mGeoloc;
    private final DateTimeParam mDateTime;
    private final String mOdometer;
    private final TrackerInfo mTi;

    public PushTelemetry(String address, GeolocParam geoloc, DateTimeParam dateTime, String odometer, TrackerInfo ti) {
        mAddress = address;
        mGeoloc = geoloc;
        mDateTime = dateTime;
        mOdometer = odometer;
        mTi = ti;
    }

    @Override
    public void run() {
        try {
            JSONObject j = new JSONObject()
                    .put("address", mAddress)
                    .put("sn", mTi.SN)
                    .put("product", mTi.product)
                    .put("mvi", mTi.mvi.text)
                    .put("bvi", mTi.bvi.text)
                    .put("latitude", mGeoloc.latitude)
                    .put("longitude", mGeoloc.longitude)
                    .put("dateTime", String.valueOf(mDateTime))
                    .put("odometer", mOdometer);
            Request req = new Request.Builder()
                    .url(HttpUrl.get(System.getProperty(FirmwareMgt.BASE_URL_PROPERTY)).newBuilder().addPathSegment("telemetry").build())
                    .header("x-api-key", Sdk.getInstance().getApiKey())
                    .post(RequestBody.create(j.toString(), MediaType.get("application/json")))
                    .build();
            try (Response resp = new OkHttpClient().newCall(req).execute()) {
                TLog.d(TrackerManager.TAG, "PushTelemetry | status: " + resp.code());
            }
        } catch (Exception e) {
            TLog.w(TrackerManager.TAG, "PushTelemetry | error: " + e);
        }
    }
}
