/*
 * Attaches an ST20 with a serial, VIN and firmware version, connects over Cable with that serial
 * as the tag, and feeds it reports. Each test gets a fresh host from setUp, which tearDown closes.
 * eventCodes collects the event code of each NEW_ELD_EVENT so far, so tests can compare the whole
 * sequence.
 */
package com.norratia.cordova.plugin.eld.st;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norratia.host.Host;
import com.norratia.host.st.St20;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * ST20 over the USB cable, through the plug-in: connect, sync, events, disconnect; which reports become
 * events, on the full-size port (FTDI adapter); a pulled cable disconnects.
 */
// the ST message listener keeps the last event state for the process's life: the cable test, which
// ends with the ignition off, runs before the test that ends with it on
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class StEldTest {

    static final String VIN = "1FTFW1ET5DFC10312";

    private Host host;

    @Before
    public void setUp() {
        host = Host.start();
        host.activate();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The event codes of the NEW_ELD_EVENTs so far, waiting until there are count of them. */
    static List<String> eventCodes(Host host, int count) throws Exception {
        // Polls at most 250 × 20 ms, about 5 s; if fewer events arrive, it still returns what it
        // has and the caller's assertion fails.
        for (int i = 0; i < 250 && host.events("NEW_ELD_EVENT").size() < count; i++) {
            host.idle(20);
        }
        List<String> codes = new ArrayList<>();
        for (JSONObject event : host.events("NEW_ELD_EVENT")) {
            codes.add(event.getJSONObject("eldEventData").getString("eventCode"));
        }
        return codes;
    }

    @Test
    public void cableConnectionSyncsReportsEventsAndDisconnects() throws Exception {
        St20 st20 = St20.attach("ST0001", VIN, "ST20_123", false);
        host.exec("eldConnect", "ST0001", "ST", "Cable", VIN, "");
        host.awaitUpdate("ELD_CONNECTING", 5000);
        host.awaitUpdate("ELD_CONNECTED", 5000);

        // The first report leads to the sync, then to a separate device-info update carrying the
        // firmware version.
        st20.report(1, 0, 1000, 100, 800, false);
        JSONObject synced = host.awaitUpdate("ELD_SYNCED", 5000).getJSONObject("syncedELD");
        assertEquals("ST0001", synced.getString("sn"));
        assertEquals(VIN, synced.getString("vin"));
        JSONObject info = host.awaitUpdate("ELD_DEVICE_INFO_UPDATE", 5000).getJSONObject("syncedELD");
        assertEquals("ST20_123", info.getString("mvi"));

        // Reports with states 1, 2, 3 and 0 give ENG_ON, TRIP_START, TRIP_STOP and ENG_OFF in that
        // order.
        st20.report(2, 88, 1001.5, 100.1, 1500, false);
        st20.report(3, 0, 1003, 100.2, 700, false);
        st20.report(0, 0, 1003, 100.2, 0, false);
        assertEquals(List.of("ENG_ON", "TRIP_START", "TRIP_STOP", "ENG_OFF"), eventCodes(host, 4));
        JSONObject tripStart = host.events("NEW_ELD_EVENT").get(1).getJSONObject("eldEventData");
        // 88 × 0.621371 = 54.6806 and 1001.5 × 0.621371 = 622.3031: speed and odometer are
        // converted with the kilometre-to-mile factor.
        assertEquals(54.6806, tripStart.getDouble("wheelSpeed"), 0.00001);
        assertEquals(622.3031, tripStart.getDouble("odometer"), 0.00001);
        // Every report, the first included, is acknowledged with the same ACK line naming the
        // serial.
        assertEquals(List.of("ACK;ST0001;AELD;0", "ACK;ST0001;AELD;0", "ACK;ST0001;AELD;0", "ACK;ST0001;AELD;0"), st20.acks());
        // The plug-in also sets the device's report interval to 3.
        assertTrue(st20.received.contains("$RPT_INTERVAL=3"));

        host.exec("eldDisconnect");
        host.awaitUpdate("ELD_DISCONNECTED", 5000);
        st20.detach();
    }

    @Test
    public void storedReportsAreIgnoredRepeatedStatesArePacedAndAPulledCableDisconnects() throws Exception {
        St20 st20 = St20.attach("ST0002", VIN, "ST20_123", true);
        host.exec("eldConnect", "ST0002", "ST", "Cable", VIN, "");
        host.awaitUpdate("ELD_CONNECTED", 5000);

        // The last argument true marks a stored report: it is acknowledged but gives no event, so
        // no TRIP_START appears.
        st20.report(2, 50, 1000, 100, 1200, true);
        st20.report(1, 0, 1000, 100, 800, false);
        host.awaitUpdate("ELD_SYNCED", 5000);
        // Two more reports in the same state 1 within a second produce a single PERIODIC, not two.
        st20.report(1, 0, 1000, 100, 800, false);
        st20.report(1, 0, 1000, 100, 800, false);
        host.idle(1000);

        assertEquals(List.of("ENG_ON", "PERIODIC"), eventCodes(host, 2));
        // All four reports are acknowledged, the stored one included.
        assertEquals(4, st20.acks().size());

        // Detaching the device while connected posts ELD_DISCONNECTED without an eldDisconnect.
        st20.detach();
        host.awaitUpdate("ELD_DISCONNECTED", 5000);
    }

    @Test
    public void connectingWithNoDeviceAttachedFails() {
        // No ST20 is attached, so the cable connect fails.
        host.exec("eldConnect", "ST0001", "ST", "Cable", VIN, "");
        host.awaitUpdate("ELD_CONNECTION_FAILED", 5000);
    }
}
