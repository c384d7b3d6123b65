/*
 * Attaches two IX ELDs with the same VIN, runs an IX scan and checks that both come back in
 * ELD_SCAN_COMPLETED by name and address.
 */
package com.norratia.cordova.plugin.eld.sollaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norratia.host.Host;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

/** IX scan through the plug-in: the ELDs in range are reported, none is connected. */
@RunWith(RobolectricTestRunner.class)
public class SollariaEldScanTest {

    @Test
    public void scanReportsTheEldsInRange() throws Exception {
        Host host = Host.start();
        host.activate();
        SollariaEldDeviceTest.eld("C4:7F:51:0A:10:01", "IX-1001", SollariaEldDeviceTest.VIN, 0, "[]");
        SollariaEldDeviceTest.eld("C4:7F:51:0A:10:02", "IX-1002", SollariaEldDeviceTest.VIN, 0, "[]");
        // true starts the scan; no scan stop is sent in this test.
        host.exec("eldScan", "IX", true);
        JSONArray trackers = host.awaitUpdate("ELD_SCAN_COMPLETED", 10000).getJSONArray("eldTrackers");
        // A set of name-and-address strings, so the order in which the ELDs are reported does not
        // matter.
        Set<String> found = new TreeSet<>();
        for (int i = 0; i < trackers.length(); i++) {
            found.add(trackers.getJSONObject(i).getString("name") + " " + trackers.getJSONObject(i).getString("address"));
        }
        assertEquals(Set.of("IX-1001 C4:7F:51:0A:10:01", "IX-1002 C4:7F:51:0A:10:02"), found);
        // Waits 2.5 s more to show that a scan does not go on to connect.
        host.idle(2500);
        assertTrue(host.events("ELD_CONNECTED").isEmpty());
        host.close();
    }
}
