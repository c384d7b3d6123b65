/*
 * Runs the plug-in's PT commands in a Robolectric host with two BLE trackers attached before each
 * test: a PT30, and a PT40 that also carries a serial, firmware version and VIN. Tests drive the
 * plug-in through host.exec and read its results from the updates it posts, each awaited by type
 * with a timeout. Whether a BLE scan is running is read from the shadow scanner's registered
 * callbacks. This lets tests check that scans stop after a scan command, a failed connect or a
 * rejected tag.
 */
package com.norratia.cordova.plugin.eld.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.norratia.host.Host;
import com.norratia.host.pt.BleRadio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The PT device over Bluetooth, through the plug-in: scan, connect by tag, against two trackers in range. */
@RunWith(RobolectricTestRunner.class)
public class PtBleConnectTest {
    private static final String VIN = "1FUJGLDR5CLBP8834";
    private BleRadio radio;
    private Host host;

    @Before
    public void trackersInRange() throws Exception {
        // Only the PT40 attached next is kept in radio; this PT30 is there to be reported by
        // scans, and the connect tag must not pick it.
        BleRadio.attach(new JSONObject("{address:'D0:4A:7C:11:20:01',name:'PT30-2001',product:'PT30'}"));
        radio = BleRadio.attach(new JSONObject("{address:'D0:4A:7C:11:3B:7E',name:'PT40-7731',sn:'PT4000377',"
                + "product:'PT40',mvi:'2.4.1',vin:'" + VIN + "'}"));
        host = Host.start();
        host.activate();
    }

    @After
    public void close() {
        host.close();
    }

    private static boolean scanning() {
        // True while at least one scan callback is registered with the shadow LE scanner.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void scanReportsTrackersInRange() throws Exception {
        host.exec("eldScan", "PT", true);
        JSONArray found = host.awaitUpdate("ELD_SCAN_COMPLETED", 10000).getJSONArray("eldTrackers");
        Set<String> trackers = new HashSet<>();
        for (int i = 0; i < found.length(); i++) {
            // Name and address are joined so that the set comparison ignores the order in which
            // trackers are reported.
            trackers.add(found.getJSONObject(i).getString("name") + " " + found.getJSONObject(i).getString("address"));
        }
        assertEquals(Set.of("PT30-2001 D0:4A:7C:11:20:01", "PT40-7731 D0:4A:7C:11:3B:7E"), trackers);
        // Passing false stops the scan; after 200 ms idle, no callback may remain registered.
        host.exec("eldScan", "PT", false);
        host.idle(200);
        assertFalse(scanning());
    }

    @Test
    public void connectsByNameTagSyncsAndForwardsAcknowledgedEvent() throws Exception {
        // The lower-case tag finds the tracker named PT40-7731, and the synced device reports that
        // tracker's address, serial, firmware version and VIN.
        host.exec("eldConnect", "pt40-7731", "PT", "Bluetooth", VIN, "");
        host.awaitUpdate("ELD_CONNECTED", 10000);
        JSONObject eld = host.awaitUpdate("ELD_SYNCED", 10000).getJSONObject("syncedELD");
        assertEquals("D0:4A:7C:11:3B:7E", eld.getString("macAddress"));
        assertEquals("PT4000377", eld.getString("sn"));
        assertEquals("2.4.1", eld.getString("mvi"));
        assertEquals(VIN, eld.getString("vin"));

        // Event code 5 is reported as ENG_ON, and the app answers the tracker with a SEV frame.
        radio.tracker.sendEvent(new JSONObject("{ev:5,dt:'20240301120000',lat:41.8781,lon:-87.6298,rpm:700}"));
        JSONObject ev = host.awaitUpdate("NEW_ELD_EVENT", 10000).getJSONObject("eldEventData");
        assertEquals("ENG_ON", ev.getString("eventCode"));
        assertEquals(41.8781, ev.getDouble("lat"), 1e-6);
        // Polls at most 40 × 50 ms, about 2 s, for the acknowledgement to reach the tracker.
        for (int i = 0; i < 40 && radio.tracker.received("SEV").isEmpty(); i++) {
            host.idle(50);
        }
        // The acknowledgement carries status 0, sequence 1 for the first event, and the event's
        // own timestamp.
        assertEquals("$SEV,st=0,sq=1,dt=20240301120000", radio.tracker.received("SEV").get(0));
    }

    @Test
    public void tagMatchingNothingFailsWhenScanTimesOut() {
        long start = System.currentTimeMillis();
        // The tag matches neither tracker, so after ELD_CONNECTING the scan is still running a
        // second later.
        host.exec("eldConnect", "99:99", "PT", "Bluetooth", VIN, "");
        host.awaitUpdate("ELD_CONNECTING", 5000);
        host.idle(1000);
        assertTrue(scanning());
        host.awaitUpdate("ELD_CONNECTION_FAILED", 12000);
        // The failure comes no sooner than 6.5 s after the command, and the scan has stopped once
        // it fails.
        assertTrue(System.currentTimeMillis() - start >= 6500);
        assertFalse(scanning());
        assertTrue(host.events("ELD_CONNECTED").isEmpty());
    }

    @Test
    public void tagUnderFourCharactersFailsWithoutScan() {
        // The connect is rejected outright: no scan is started and no ELD_CONNECTED follows.
        host.exec("eldConnect", "3B:7", "PT", "Bluetooth", VIN, "");
        host.awaitUpdate("ELD_CONNECTION_FAILED", 3000);
        host.idle(500);
        assertFalse(scanning());
        assertTrue(host.events("ELD_CONNECTED").isEmpty());
    }
}
