// Host runner verbs for the PT firmware service stand-in and the PT library calls the plug-in doesn't make:
// {"ptwsStart":{"folder":..,"apiKey":..}} starts PtFirmwareService on the folder, points the setting
// FirmwareMgt.BASE_URL_PROPERTY at it and sets the library's API key; {"ptwsConnect":ADDRESS} connects a
// TrackerManager to the tracker over Bluetooth (its callbacks are printed); {"ptwsCheck":true} asks
// isUpdateAvailable (again once the tracker's info is in, as its callers must); {"ptwsUpdate":true} runs
// update(Context) until the tracker is updated, up to date or the update failed, then prints the service's reports.
package com.norratia.host.ptws;

import android.bluetooth.BluetoothAdapter;

import com.norratia.host.Host;
import com.norratia.host.HostVerb;
import com.pt.sdk.Sdk;
import com.pt.sdk.TrackerManager;
import com.pt.sdk.TrackerManagerCallbacks;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.TrackerInfo;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PtwsVerb implements HostVerb {
    private PtFirmwareService service;
    private TrackerManager tm;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public boolean run(Host host, String verb, Object value) throws Exception {
        switch (verb) {
            case "ptwsStart":
                JSONObject v = (JSONObject) value;
                service = new PtFirmwareService(new File(v.getString("folder")));
                System.setProperty(FirmwareMgt.BASE_URL_PROPERTY, service.baseUrl());
                Sdk.getInstance().setApiKey(v.getString("apiKey"));
                return true;
            case "ptwsConnect":
                tm = new TrackerManager(host.app());
                tm.setGattCallbacks((TrackerManagerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{TrackerManagerCallbacks.class}, (p, m, a) -> {
                            Object arg = a != null && a.length > 1 ? a[1] : null;
                            String call = m.getName() + (arg == null ? "" : " " + (arg instanceof TrackerInfo ? ((TrackerInfo) arg).mvi : arg));
                            calls.add(call);
                            if (!m.getName().equals("onFileUpdateProgress")) {
                                System.out.println("<- PT " + call);
                            }
                            return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                        }));
                tm.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice((String) value)).enqueue();
                await(host, "onDeviceReady");
                return true;
            case "ptwsCheck":
                boolean available = tm.isUpdateAvailable(host.app());
                if (tm.getTrackerInfo() == null) {
                    await(host, "onResponse");
                    available = tm.isUpdateAvailable(host.app());
                }
                System.out.println("<- PT isUpdateAvailable: " + available);
                return true;
            case "ptwsUpdate":
                System.out.println("<- PT update: " + tm.update(host.app()));
                await(host, "onFwUpdated", "onFwUptodate", "onFileUpdateFailed");
                host.idle(500);
                for (JSONObject report : service.reports) {
                    System.out.println("<- ptws telemetry report: " + report);
                }
                return true;
            default:
                return false;
        }
    }

    private void await(Host host, String... names) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; host.idle(20)) {
            for (String call : calls) {
                for (String name : names) {
                    if (call.startsWith(name)) {
                        return;
                    }
                }
            }
        }
        throw new AssertionError("none of " + String.join(", ", names) + " in " + calls);
    }
}
