// Stand-in for the PT tracker library's AwsClient (not available): written from its callers.
package com.pt.ws;

import okhttp3.Request;
import okhttp3.Response;

/** Downloads a firmware file from the file store; the url is host/path, read over http as TrackerUpdater reads it. */
public class AwsClient {
    public byte[] getFile(String url, PtError err) {
        try (Response resp = FirmwareMgt.sClient.newCall(new Request.Builder().url("http://" + url).build()).execute()) {
            if (!resp.isSuccessful()) {
                err.set(resp.code(), resp.body().string());
                return null;
            }
            return resp.body().bytes();
        } catch (Exception e) {
            err.set(-1, e.toString());
            return null;
        }
    }
}
