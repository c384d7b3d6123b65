// Stand-in for the PT tracker maker's firmware service (not available): a small HTTP server on loopback.
package com.norratia.host.ptws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves, from a folder laid out as MODEL/LEVEL-LABEL/FILE:
 * GET /firmware and /ch/firmware (query: product, mvl, bvl): the files of the model's newest version
 * folder whose level is above the tracker's (a file named ble* is type 1 against bvl, others type 0
 * against mvl); GET /files/MODEL/VERSION/FILE (no key needed); POST /telemetry, kept in {@link #reports}.
 * The list and the reports need the x-api-key header.
 * While {@link #down} is set every call gets 503.
 */
public class PtFirmwareService {
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public volatile boolean down;
    private final File mRoot;
    private final HttpServer mServer;

    public PtFirmwareService(File root) throws Exception {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The value for the setting FirmwareMgt.BASE_URL_PROPERTY. */
    public String baseUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (down) {
                reply(ex, 503, "firmware service unavailable".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && new File(mRoot, path.substring(7)).isFile()) {
                reply(ex, 200, Files.readAllBytes(new File(mRoot, path.substring(7)).toPath()));
            } else if (ex.getRequestHeaders().getFirst("x-api-key") == null) {
                reply(ex, 401, "no API key".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/firmware")) {
                reply(ex, 200, list(ex).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/telemetry") && ex.getRequestMethod().equals("POST")) {
                reports.add(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                reply(ex, 200, new byte[0]);
            } else {
                reply(ex, 404, path.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONArray list(HttpExchange ex) throws Exception {
        String model = query(ex, "product");
        File[] versions = new File(mRoot, model).listFiles(File::isDirectory);
        File newest = null;
        for (File v : versions == null ? new File[0] : versions) {
            if (newest == null || level(v) > level(newest)) {
                newest = v;
            }
        }
        JSONArray a = new JSONArray();
        for (File f : newest == null ? new File[0] : newest.listFiles()) {
            int type = f.getName().startsWith("ble") ? 1 : 0;
            if (level(newest) > Integer.parseInt(query(ex, type == 1 ? "bvl" : "mvl"))) {
                a.put(new JSONObject().put("model", model)
                        .put("versionLabel", newest.getName().substring(newest.getName().indexOf('-') + 1))
                        .put("versionLevel", level(newest))
                        .put("url", ex.getRequestHeaders().getFirst("Host") + "/files/" + model + "/" + newest.getName() + "/" + f.getName())
                        .put("type", type));
            }
        }
        return a;
    }

    private static int level(File version) {
        return Integer.parseInt(version.getName().substring(0, version.getName().indexOf('-')));
    }

    private static String query(HttpExchange ex, String name) {
        for (String kv : ex.getRequestURI().getQuery().split("&")) {
            if (kv.startsWith(name + "=")) {
                return kv.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
