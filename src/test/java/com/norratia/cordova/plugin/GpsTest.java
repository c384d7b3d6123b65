/*
 * Checks that a location fix of 10 m accuracy becomes a GPS_UPDATE event: its loc carries the
 * coordinates, the accuracy, the state name and a calculatedLocation ending in the state
 * abbreviation. A 150 m fix delivered afterwards adds no event.
 */
package com.norratia.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norratia.host.Gps;
import com.norratia.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    @Test
    public void fixesBecomeGpsUpdatesWithStateAndPlaceUnlessInaccurate() throws Exception {
        Host host = Host.start();
        host.activate();

        Gps.deliver(32.80, -96.75, 10f);
        JSONObject loc = host.awaitUpdate("GPS_UPDATE", 10000).getJSONObject("loc");
        assertEquals(32.80, loc.getDouble("lat"), 1e-9);
        assertEquals(-96.75, loc.getDouble("lon"), 1e-9);
        assertEquals(10.0, loc.getDouble("acc"), 1e-9);
        assertEquals("Texas", loc.getString("state"));
        // The actual value is the failure message, so a wrong place is shown when the assertion
        // fails.
        assertTrue(loc.getString("calculatedLocation"), loc.getString("calculatedLocation").endsWith(", TX"));

        // over 100 m: dropped
        Gps.deliver(32.80, -96.75, 150f);
        // Gives any event time to arrive before counting that still only one exists.
        host.idle(300);
        assertEquals(1, host.events("GPS_UPDATE").size());
        host.close();
    }
}
