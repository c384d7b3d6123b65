// Host runner verbs for the PT tracker stand-in over Bluetooth: {"ptAttachBle":{"address":..,"name":..,...PtTracker
// config...}} switches a tracker's radio on, {"ptBleEvent":{...event frame keys...}} makes the last one attached send
// a live telemetry event, {"ptFirmwareFile":{"file":..,"product":..,"version":..,"level":..,"size":..}} writes a
// firmware image (BleRadio.writeImage) for installFirmware to fetch as a file URL.
package com.norratia.host.pt;

import com.norratia.host.Host;
import com.norratia.host.HostVerb;

import org.json.JSONObject;

import java.io.File;

public class BleVerb implements HostVerb {
    private BleRadio last;

    @Override
    public boolean run(Host host, String verb, Object value) throws Exception {
        JSONObject v = value instanceof JSONObject ? (JSONObject) value : null;
        switch (verb) {
            case "ptAttachBle":
                last = BleRadio.attach(v);
                return true;
            case "ptBleEvent":
                last.tracker.sendEvent(v);
                host.idle(200);
                return true;
            case "ptFirmwareFile":
                BleRadio.writeImage(new File(v.getString("file")), v.getString("product"), v.getString("version"),
                        v.getInt("level"), v.getInt("size"));
                return true;
            default:
                return false;
        }
    }
}
