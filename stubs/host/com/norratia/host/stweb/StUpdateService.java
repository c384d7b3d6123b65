// Stand-in for the ST20 maker's update service (not available): a small HTTP server on loopback that answers update
// checks from the firmware it holds for each device id, serves the firmware files and records the results sent to it.
package com.norratia.host.stweb;

import com.norlera.library.infrastructure.communication.web.ScutiWebProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StUpdateService implements AutoCloseable {
    /** One firmware release held for a device id. */
    private static class Firmware {
        final int version;
        final long date;
        final String fileName;
        final byte[] content;

        Firmware(int version, long date, String fileName, byte[] content) {
            this.version = version;
            this.date = date;
            this.fileName = fileName;
            this.content = content;
        }
    }

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final Map<String, Firmware> mFirmware = new ConcurrentHashMap<>();
    /** Every update result reported to the service, in order. */
    public final List<JSONObject> results = new CopyOnWriteArrayList<>();

    /** Starts the service on a free loopback port and points the library's setting for the environment at it. */
    public StUpdateService(int environment) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        mServer.createContext("/firmware/check", this::check);
        mServer.createContext("/firmware/result", this::result);
        mServer.createContext("/files/", this::file);
        mServer.start();
        System.setProperty(ScutiWebProvider.URL_SETTING + environment, mBaseUrl);
    }

    /** Holds a firmware release (version, release date, file) for a device id. */
    public void hold(String deviceId, int version, long date, String fileName, byte[] content) {
        mFirmware.put(deviceId, new Firmware(version, date, fileName, content));
    }

    private void check(HttpExchange exchange) throws IOException {
        JSONObject request = readJson(exchange);
        Firmware firmware = mFirmware.get(request.optString("esn"));
        JSONObject answer = new JSONObject();
        try {
            if (firmware != null && firmware.version > request.optInt("currentFirmwareVersion")) {
                answer.put("firmwareUpdatedDate", firmware.date).put("firmwareFileUrl", mBaseUrl + "files/" + firmware.fileName);
            } else {
                answer.put("firmwareUpdatedDate", 0);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        for (Firmware firmware : mFirmware.values()) {
            if (firmware.fileName.equals(name)) {
                send(exchange, 200, firmware.content);
                return;
            }
        }
        send(exchange, 404, new byte[0]);
    }

    private void result(HttpExchange exchange) throws IOException {
        results.add(readJson(exchange));
        send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Stops the service: from then on nothing answers at its address. */
    @Override
    public void close() {
        mServer.stop(0);
    }
}
