// Host runner verbs for the ST20 stand-in:
//   {"stAttach":{"deviceId":"ST0001","vin":"1FTFW1ET5DFC10312","version":"ST20_123","ftdi":false}}
//   {"stReport":{"state":1,"speed":0,"odometer":1000.0,"engineHours":100.0,"rpm":800,"stored":false}}
//   {"stDetach":true}
package com.norratia.host.st;

import com.norratia.host.Host;
import com.norratia.host.HostVerb;

import org.json.JSONObject;

public class StVerb implements HostVerb {

    private St20 st20;

    @Override
    public boolean run(Host host, String verb, Object value) throws Exception {
        switch (verb) {
            case "stAttach": {
                JSONObject o = (JSONObject) value;
                st20 = St20.attach(o.getString("deviceId"), o.getString("vin"), o.optString("version", "ST20_123"), o.optBoolean("ftdi"));
                break;
            }
            case "stReport": {
                JSONObject o = (JSONObject) value;
                st20.report(o.getInt("state"), o.optDouble("speed", 0), o.optDouble("odometer", 1000), o.optDouble("engineHours", 100),
                        o.optInt("rpm", 0), o.optBoolean("stored"));
                host.idle(300);
                break;
            }
            case "stDetach":
                st20.detach();
                host.idle(300);
                break;
            default:
                return false;
        }
        return true;
    }
}
