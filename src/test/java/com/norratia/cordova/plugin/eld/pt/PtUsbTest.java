/*
 * Attaches a PT tracker configured from JSON to the USB cable, starts a host and connects over
 * Cable with an expected VIN. It then checks the updates the plug-in posts and the frames the
 * tracker receives back. Tests cover a full session with a live event, DTCs and disconnect, a VIN
 * mismatch, replay of events the tracker stored, a missing USB device, and input that must be
 * dropped without breaking the link. connect returns as soon as ELD_CONNECTING arrives, so each
 * test awaits the later updates itself.
 */
package com.norratia.cordova.plugin.eld.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norratia.host.Host;
import com.norratia.host.pt.PtTracker;
import com.norratia.host.pt.PtUsbCable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PT device over the USB cable, through the plug-in, against the tracker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PtUsbTest {
    private static final String VIN = "1FUJGLDR5CLBP8834";

    private static PtTracker attach(String config) throws Exception {
        return PtUsbCable.attach(new PtTracker(new JSONObject(config))).tracker;
    }

    private static Host connect(String expectedVin) {
        Host host = Host.start();
        host.activate();
        // Only the expected VIN varies between tests; a tracker whose VIN differs is reported as
        // ELD_VIN_MISMATCH.
        host.exec("eldConnect", "ABCD", "PT", "Cable", expectedVin, "");
        host.awaitUpdate("ELD_CONNECTING", 5000);
        return host;
    }

    /** Idles until the tracker has received a frame of this type from the app. */
    private static String awaitFrame(Host host, PtTracker tracker, String type) {
        // Up to 100 × 50 ms, about 5 s, before the assertion fails and lists the frames received
        // so far.
        for (int i = 0; i < 100 && tracker.received(type).isEmpty(); i++) {
            host.idle(50);
        }
        assertFalse("no " + type + " in " + tracker.received, tracker.received(type).isEmpty());
        return tracker.received(type).get(0);
    }

    @Test
    public void connectsSyncsForwardsAcknowledgedEventWithDtcsAndDisconnects() throws Exception {
        // dtcBus and the semicolon-separated dtc list come back on events as one comma-separated
        // string, bus first: 3,P0101,U0100.
        PtTracker tracker = attach("{sn:'PT30X1',product:'PT30',mvi:'3.0.2',bvi:'1.1.0',vin:'" + VIN
                + "',dtcBus:3,dtc:'P0101;U0100'}");
        Host host = connect(VIN);

        JSONObject eld = host.awaitUpdate("ELD_SYNCED", 10000).getJSONObject("syncedELD");
        assertEquals("PT30X1", eld.getString("sn"));
        assertEquals("PT30", eld.getString("product"));
        assertEquals("3.0.2", eld.getString("mvi"));
        assertEquals("1.1.0", eld.getString("bvi"));
        assertEquals(VIN, eld.getString("vin"));
        // DTCs are asked for once synced
        awaitFrame(host, tracker, "RDT");
        // Idles so the DTC exchange can finish before the event is sent; the event below is
        // expected to carry its codes.
        host.idle(200);

        // Event code 5 comes out as a live ENG_ON; these coordinates give the state Texas and a
        // location ending in TX.
        tracker.sendEvent(new JSONObject("{ev:5,dt:'20240301120000',lat:32.80,lon:-96.75,odo:100,vel:0,rpm:700,eh:12.5}"));
        JSONObject ev = host.awaitUpdate("NEW_ELD_EVENT", 10000).getJSONObject("eldEventData");
        assertEquals("ENG_ON", ev.getString("eventCode"));
        assertTrue(ev.getBoolean("isLiveEvent"));
        assertEquals("Texas", ev.getString("state"));
        assertTrue(ev.getString("calculatedLocation"), ev.getString("calculatedLocation").endsWith(", TX"));
        // The tracker's yyyyMMddHHmmss time becomes ISO-style local date-time text.
        assertEquals("2024-03-01T12:00:00", ev.getString("time"));
        // odo 100 is scaled by 0.621371, the kilometre-to-mile factor, to 62.1371.
        assertEquals(62.1371, ev.getDouble("odometer"), 1e-4);
        assertEquals("3,P0101,U0100", ev.getString("dtc"));
        // The acknowledgement names status 0, the first sequence number and the event's time.
        assertEquals("$SEV,st=0,sq=1,dt=20240301120000", awaitFrame(host, tracker, "SEV"));
        // the default system variables were written
        assertEquals("10", tracker.sysVars.get("PE"));

        host.exec("eldDisconnect");
        host.awaitUpdate("ELD_DISCONNECTED", 5000);
        host.close();
    }

    @Test
    public void otherVinIsMismatchWithoutDisconnectedEvent() throws Exception {
        // This tracker's VIN differs from the one the connect expects.
        attach("{product:'PT40',vin:'" + VIN + "'}");
        Host host = connect("2HGFA16588H000001");

        assertEquals(VIN, host.awaitUpdate("ELD_VIN_MISMATCH", 10000).getJSONObject("syncedELD").getString("vin"));
        host.idle(500);
        // A mismatch neither syncs nor posts ELD_DISCONNECTED, even half a second later.
        assertTrue(host.events("ELD_DISCONNECTED").isEmpty());
        assertTrue(host.events("ELD_SYNCED").isEmpty());
        host.close();
    }

    @Test
    public void pt40ReplaysStoredEventsAndTrackerDropsAcknowledgedOnes() throws Exception {
        // Two stored events, code 6 then code 5, are replayed after the sync in stored order.
        PtTracker tracker = attach("{product:'PT40',vin:'" + VIN + "',stored:["
                + "{ev:6,dt:'20240229230000',lat:32.80,lon:-96.75},{ev:5,dt:'20240301060000',lat:32.80,lon:-96.75}]}");
        Host host = connect(VIN);

        host.awaitUpdate("ELD_SYNCED", 10000);
        JSONObject first = host.awaitUpdate("NEW_ELD_EVENT", 10000).getJSONObject("eldEventData");
        JSONObject second = host.awaitUpdate("NEW_ELD_EVENT", 10000).getJSONObject("eldEventData");
        assertEquals("ENG_OFF", first.getString("eventCode"));
        // Replayed events are flagged as not live.
        assertFalse(first.getBoolean("isLiveEvent"));
        assertEquals("ENG_ON", second.getString("eventCode"));
        assertEquals("2024-03-01T06:00:00", second.getString("time"));
        // Allows up to 2 s for the tracker to drop both stored events; one SSE frame per event is
        // expected.
        for (int i = 0; i < 40 && !tracker.stored.isEmpty(); i++) {
            host.idle(50);
        }
        assertTrue(tracker.stored.isEmpty());
        assertEquals(2, tracker.received("SSE").size());
        host.close();
    }

    @Test
    public void noUsbDeviceFailsTheConnection() {
        // No tracker is attached, so the connect fails within 5 s.
        Host host = connect(VIN);
        host.awaitUpdate("ELD_CONNECTION_FAILED", 5000);
        host.close();
    }

    @Test
    public void unknownFrameAndFailedResponseAreDroppedAndTheLinkGoesOn() throws Exception {
        PtTracker tracker = attach("{product:'PT40',vin:'" + VIN + "'}");
        Host host = connect(VIN);
        host.awaitUpdate("ELD_SYNCED", 10000);

        tracker.sendRaw("$XYZ,a=1");
        // a vehicle info answer with another VIN, but a non-zero status
        tracker.sendRaw("$SVI,st=2,vin=2HGFA16588H000001");
        tracker.sendEvent(new JSONObject("{ev:7,lat:32.80,lon:-96.75}"));
        // Event code 7 still arrives as TRIP_START, so neither frame broke the link, and the VIN
        // answer with non-zero status raised no mismatch and no second sync.
        assertEquals("TRIP_START", host.awaitUpdate("NEW_ELD_EVENT", 10000).getJSONObject("eldEventData").getString("eventCode"));
        assertTrue(host.events("ELD_VIN_MISMATCH").isEmpty());
        assertEquals(1, host.events("ELD_SYNCED").size());
        host.close();
    }
}
