// Host runner verbs for the IX ELD stand-in: {"ixAttach":{...IxEld config...}} puts an ELD in range,
// {"ixSend":"Diag,..."} makes the last one attached send a line (a diagnostic line, for instance).
package com.norratia.host.ix;

import com.norratia.host.Host;
import com.norratia.host.HostVerb;

import org.json.JSONObject;

public class IxVerb implements HostVerb {
    private IxEld last;

    @Override
    public boolean run(Host host, String verb, Object value) throws Exception {
        switch (verb) {
            case "ixAttach":
                last = new IxEld((JSONObject) value).attach();
                return true;
            case "ixSend":
                last.send((String) value);
                host.idle(200);
                return true;
            default:
                return false;
        }
    }
}
