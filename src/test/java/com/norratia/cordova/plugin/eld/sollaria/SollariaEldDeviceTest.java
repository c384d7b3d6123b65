package com.norratia.cordova.plugin.eld.sollaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norratia.host.Gps;
import com.norratia.host.Host;
import com.norratia.host.ix.IxEld;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** An IX ELD over Bluetooth LE through the plug-in: connect, sync, live and cached events, a DTC line, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class SollariaEldDeviceTest {
    static final String VIN = "1FUJGLDR5CLBP8834";

    /** An ELD in range; its first live record has no GPS fix, its second one has. */
    static IxEld eld(String address, String name, String vin, int firstSeq, String cached) throws Exception {
        return new IxEld(new JSONObject("{address:'" + address + "',name:'" + name + "',vin:'" + vin
                + "',fw:'3.2.1',firmware:['3.3.0'],firstSeq:" + firstSeq
                + ",live:[{rpm:1250,speed:96.56,odometer:1000,engineHours:50,sats:0},"
                + "{rpm:1300,speed:98,odometer:1001,engineHours:50.1,lat:35.2,lon:-101.8,sats:9,dop:1.1}],cached:" + cached + "}")).attach();
    }

    @Test
    public void connectsToFirstEldSyncsThenReadsAndDeletesCachedRecords() throws Exception {
        Host host = Host.start();
        host.activate();
        // the buffer wraps: sequence numbers 65533, 65534, 0
        IxEld ix = eld("C4:7F:51:0A:10:01", "IX-1001", VIN, 65533,
                "[{type:'EngOn',ago:900,odometer:1000.5},{type:'MotionStart',ago:840},{type:'MotionStop',ago:300},{type:'Periodic',ago:200}]");
        // This is the phone's fix, used for live records that come without one.
        Gps.deliver(41.88, -87.63, 10);
        // An empty tag connects to the first ELD found.
        host.exec("eldConnect", "", "IX", "Bluetooth", VIN, "");
        host.awaitUpdate("ELD_CONNECTED", 10000);
        JSONObject eld = host.awaitUpdate("ELD_SYNCED", 5000).getJSONObject("syncedELD");
        assertEquals(VIN, eld.getString("vin"));
        assertEquals("3.2.1", eld.getString("mvi"));
        assertEquals("IX-1001", eld.getString("sn"));
        assertEquals("C4:7F:51:0A:10:01", eld.getString("macAddress"));

        // Polls for up to 100 × 100 ms = 10 s while the app reads and deletes every cached record.
        for (int i = 0; i < 100 && ix.cachedCount() > 0; i++) {
            host.idle(100);
        }
        assertEquals(0, ix.cachedCount());
        List<String> cached = new ArrayList<>();
        List<JSONObject> live = new ArrayList<>();
        for (JSONObject e : host.events("NEW_ELD_EVENT")) {
            JSONObject d = e.getJSONObject("eldEventData");
            if (d.getBoolean("isLiveEvent")) {
                live.add(d);
            } else {
                cached.add(d.getString("eventCode") + "/" + d.getInt("seqNum"));
            }
        }
        // cached records become their events in buffer order; the cached periodic record is dropped
        assertEquals(List.of("ENG_ON/65533", "TRIP_START/65534", "TRIP_STOP/0"), cached);
        // live records come once a second, events at most every 10 s; without a fix the phone's location is used
        assertEquals(1, live.size());
        // Only the first live record arrives within the 10 s pacing. It has no fix (sats 0), so
        // lat is the phone's 41.88 and the source is "M".
        assertEquals("PERIODIC", live.get(0).getString("eventCode"));
        assertEquals("M", live.get(0).getString("gpsSource"));
        assertEquals(41.88, live.get(0).getDouble("lat"), 1e-9);
        // A speed of 96.56 km/h arrives as about 60.0 mph: 96.56 × 0.621371 = 59.9996.
        assertEquals(60.0, live.get(0).getDouble("wheelSpeed"), 0.01);
        assertTrue(live.get(0).has("state"));
        assertFalse(ix.isWifiOn());

        // A diagnostic line only gets logged, so the check looks for it in the log.
        ix.send("Diag,J1939,SPN 110,FMI 0,OC 1");
        host.idle(500);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("record: Diag,J1939,SPN 110,FMI 0,OC 1")));

        host.exec("eldDisconnect");
        host.awaitUpdate("ELD_DISCONNECTED", 5000);
        host.close();
    }
}
