// Stand-in for the PT tracker library's FirmwareMgt (not available): written from its callers.
package com.pt.ws;

import com.pt.sdk.Sdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Asks the firmware service which firmware files fit a tracker. */
public class FirmwareMgt {
    /** The setting (system property) holding the firmware service's base address. */
    public static final String BASE_URL_PROPERTY = "pt.ws.url";

    static final OkHttpClient sClient = new OkHttpClient();

    /** The firmware newer than the tracker's; empty when up to date; null on error (err filled). */
    public static List<Firmware> get(String address, TrackerInfo ti, PtError err) {
        return list(url("firmware").addQueryParameter("address", address), ti, err);
    }

    static HttpUrl.Builder url(String path) {
        return HttpUrl.get(System.getProperty(BASE_URL_PROPERTY)).newBuilder().addPathSegments(path);
    }

    static Request.Builder request(HttpUrl url) {
        return new Request.Builder().url(url).header("x-api-key", Sdk.getInstance().getApiKey());
    }

    static List<Firmware> list(HttpUrl.Builder url, TrackerInfo ti, PtError err) {
        url.addQueryParameter("sn", ti.SN)
                .addQueryParameter("product", ti.product)
                .addQueryParameter("mvi", ti.mvi.text)
                .addQueryParameter("mvl", String.valueOf(ti.mvi.level))
                .addQueryParameter("bvi", ti.bvi.text)
                .addQueryParameter("bvl", String.valueOf(ti.bvi.level));
        try (Response resp = sClient.newCall(request(url.build()).build()).execute()) {
            String body = resp.body().string();
            if (!resp.isSuccessful()) {
                err.set(resp.code(), body);
                return null;
            }
            JSONArray a = new JSONArray(body);
            List<Firmware> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Firmware fw = new Firmware();
                fw.model = o.getString("model");
                fw.versionLabel = o.getString("versionLabel");
                fw.versionLevel = o.getInt("versionLevel");
                fw.url = o.getString("url");
                fw.type = o.getLong("type");
                l.add(fw);
            }
            return l;
        } catch (Exception e) {
            err.set(-1, e.toString());
            return null;
        }
    }
}
