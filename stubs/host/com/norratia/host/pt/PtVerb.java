// Host runner verbs for the PT tracker stand-in: {"ptAttachUsb":{...PtTracker config...}} plugs a tracker's USB
// cable in, {"ptEvent":{...event frame keys...}} makes the last one attached send a live telemetry event.
package com.norratia.host.pt;

import com.norratia.host.Host;
import com.norratia.host.HostVerb;

import org.json.JSONObject;

public class PtVerb implements HostVerb {
    private PtTracker last;

    @Override
    public boolean run(Host host, String verb, Object value) throws Exception {
        switch (verb) {
            case "ptAttachUsb":
                last = PtUsbCable.attach(new PtTracker((JSONObject) value)).tracker;
                return true;
            case "ptEvent":
                last.sendEvent((JSONObject) value);
                host.idle(200);
                return true;
            default:
                return false;
        }
    }
}
