/*
 * Attaches two IX ELDs and connects to the second by its address. It then runs two firmware
 * updates on that ELD: one for 9.9.9, which is not in its firmware list, then one for 3.3.0, which
 * is. The first must end failed and leave live records flowing. The second must show upload and
 * restart progress, a disconnect, success and a resync on the new version.
 */
package com.norratia.cordova.plugin.eld.sollaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norratia.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.function.Predicate;

/** IX firmware update through the plug-in: the ELD reports progress lines, restarts and resyncs. */
@RunWith(RobolectricTestRunner.class)
public class SollariaEldFirmwareTest {

    private static Predicate<JSONObject> progress(String percent) {
        // Matches updates whose progress text equals the given percentage; updates without
        // fwUpdateInfo compare against null and never match.
        return e -> percent.equals(e.optJSONObject("fwUpdateInfo") == null ? null : e.optJSONObject("fwUpdateInfo").optString("fwUpdateStepProgress"));
    }

    @Test
    public void updateEndsFailedOnErrorLineAndSucceedsWhenTheEldComesBackWithTheVersion() throws Exception {
        Host host = Host.start();
        host.activate();
        SollariaEldDeviceTest.eld("C4:7F:51:0A:10:01", "IX-1001", SollariaEldDeviceTest.VIN, 0, "[]");
        SollariaEldDeviceTest.eld("C4:7F:51:0A:10:02", "IX-1002", "3AKJHHDR7JSJV1234", 0, "[]");
        // The lower-case address tag picks the second ELD over the first, as its serial shows.
        host.exec("eldConnect", "c4:7f:51:0a:10:02", "IX", "Bluetooth", "3AKJHHDR7JSJV1234", "");
        assertEquals("IX-1002", host.awaitUpdate("ELD_SYNCED", 10000).getJSONObject("syncedELD").getString("sn"));

        // IX updates take no file URL, so null is passed.
        host.exec("installFirmware", "9.9.9", null);
        host.awaitUpdate("FW_INSTALL_FAILED", 10000);
        // live records come again after the failed update
        ShadowLog.clear();
        host.idle(2000);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("type: ELD_DATA_RECORD")));

        host.exec("installFirmware", "3.3.0", null);
        // upload 0..74 %, then the wait for the restarted ELD 75..99 %
        host.await(progress("37%"), 10000);
        host.await(progress("75%"), 5000);
        host.awaitUpdate("ELD_DISCONNECTED", 5000);
        // Allows up to 70 s for the restarted ELD to come back.
        host.awaitUpdate("FW_INSTALL_SUCCESS", 70000);
        JSONObject eld = host.awaitUpdate("ELD_SYNCED", 5000).getJSONObject("syncedELD");
        assertEquals("3.3.0", eld.getString("mvi"));
        assertEquals("IX-1002", eld.getString("sn"));
        // Still only one failure overall, so the second update added none.
        assertEquals(1, host.events("FW_INSTALL_FAILED").size());

        host.exec("eldDisconnect");
        host.awaitUpdate("ELD_DISCONNECTED", 5000);
        host.close();
    }
}
