// Host runner: plays the app's JavaScript. Runs the script named by -Dscript (one JSON object a
// line) through Host and prints every result and event Cordova queues for JavaScript.
// Run: mvn -B -q test -Dtest=HostRunner -Dscript=scripts/NAME.jsonl
package com.norratia.host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {

    /** The stand-in families' verbs; each family adds one line here. */
    static final List<HostVerb> VERBS = new ArrayList<>();
    static {
        VERBS.add(new Gps());
        VERBS.add(new com.norratia.host.st.StVerb());
        VERBS.add(new com.norratia.host.ix.IxVerb());
        VERBS.add(new com.norratia.host.pt.PtVerb());
        VERBS.add(new com.norratia.host.stweb.StWebVerb());
        VERBS.add(new com.norratia.host.pt.BleVerb());
        VERBS.add(new com.norratia.host.ptws.PtwsVerb());
    }

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("-Dscript=FILE is required");
        }
        Host host = Host.start();
        host.setPrinter(msg -> System.out.println("<- " + msg));
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("-> " + line);
            runLine(host, new JSONObject(line));
        }
        host.idle(500);
    }

    private static void runLine(Host host, JSONObject line) throws Exception {
        if (line.has("action")) {
            JSONArray args = line.optJSONArray("args");
            host.execArgs(line.getString("action"), args == null ? new JSONArray() : args);
            host.idle(100);
            return;
        }
        for (Iterator<String> keys = line.keys(); keys.hasNext(); ) {
            String verb = keys.next();
            Object value = line.get(verb);
            switch (verb) {
                case "wait":
                    host.idle(((Number) value).longValue());
                    break;
                case "permissions":
                    host.answerPermissions("grant".equals(value));
                    break;
                case "revokePermissions":
                    host.revokePermissions();
                    break;
                case "bluetooth":
                    host.setBluetooth("on".equals(value));
                    break;
                default:
                    boolean done = false;
                    for (HostVerb hostVerb : VERBS) {
                        if (hostVerb.run(host, verb, value)) {
                            done = true;
                            break;
                        }
                    }
                    if (!done) {
                        throw new IllegalArgumentException("unknown verb: " + verb);
                    }
            }
        }
    }
}
