/*
 * Exercises the plugin end to end through Host, which executes actions, answers permission
 * requests and collects results and events; each test gets a fresh Host. The tests cover
 * activation and deactivation of the foreground service, permission refusal, the missing-Bluetooth
 * LE report, the record store's append, query, file and drop actions, notifications and alerts,
 * log forwarding and error replies.
 */
package com.norratia.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import ch.qos.logback.core.rolling.RollingFileAppender;

import com.norratia.cordova.plugin.shared.Util;
import com.norratia.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private Host host;

    @Before
    public void setUp() {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * A null trimMarker is stored as JSONObject.NULL, because org.json's put with null would
     * remove the key instead of writing a JSON null.
     */
    private static JSONObject record(String id, String rev, boolean deleted, String trimMarker, String data) throws Exception {
        return new JSONObject().put("id", id).put("rev", rev).put("deleted", deleted)
                .put("trimMarker", trimMarker == null ? JSONObject.NULL : trimMarker).put("data", data);
    }

    /**
     * Sends the action and waits up to 5 s for its own result.
     */
    private Host.Msg call(String action, Object... args) {
        return host.awaitResult(host.exec(action, args), 5000);
    }

    @Test
    public void activateBindsServiceAndDeactivateUnbindsIt() {
        // Sent with exec, not call, because activate replies only through events; ACTIVATED is
        // followed by the Bluetooth and GPS status events.
        host.exec("activate");
        host.awaitUpdate("ACTIVATED", 10000);
        host.awaitUpdate("BT_ENABLED", 2000);
        host.awaitUpdate("GPS_ENABLED", 2000);
        assertNotNull(host.service());
        assertSame(host.service(), HOS247CordovaPlugin.getPlugin().getForegroundService());
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertNotNull(notification);
        // The foreground notification must have a real small icon resource.
        assertNotEquals(0, notification.getSmallIcon().getResId());

        assertTrue(call("deactivate").ok);
        host.awaitUpdate("DEACTIVATED", 2000);
        // Lets the unbind settle before both views of the service are checked to be gone.
        host.idle(100);
        assertNull(host.service());
        assertNull(HOS247CordovaPlugin.getPlugin().getForegroundService());
    }

    @Test
    public void refusedPermissionIsReportedAndNothingStarts() {
        host.revokePermissions();
        host.exec("activate");
        host.answerPermissions(false);
        host.awaitUpdate("PERMISSION_DENIED", 2000);
        // A second activate while permissions are still refused only asks again: no activation and
        // no second denial yet. Granting that pending request then activates.
        host.exec("activate");
        host.idle(200);
        assertTrue(host.events("ACTIVATED").isEmpty());
        assertEquals(1, host.events("PERMISSION_DENIED").size());
        assertNull(host.service());

        host.answerPermissions(true);
        host.awaitUpdate("ACTIVATED", 10000);
    }

    @Test
    public void phoneWithoutBluetoothLeIsReportedAndStillActivates() {
        // Without Bluetooth LE the plugin reports BT_NOT_SUPPORTED exactly once, and host.activate
        // still succeeds.
        shadowOf(host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        host.activate();
        assertEquals(1, host.events("BT_NOT_SUPPORTED").size());
    }

    @Test
    public void recordStoreAppendsCompactsReadsAndDrops() throws Exception {
        host.activate();
        // "a" appears in two revisions, and "c" is added and then deleted. The query with m2
        // returns only a's second revision.
        JSONArray records = new JSONArray()
                .put(record("a", "1", false, "m2", "first"))
                .put(record("b", "1", false, "m1", "second"))
                .put(record("c", "1", false, null, "third"))
                .put(record("c", "2", true, null, "third"))
                .put(record("a", "2", false, "m3", "first~~changed"));
        assertTrue(call("dbAppendRecords", "trips", records).ok);

        JSONArray all = new JSONArray(call("dbGetAllRecords", "trips", "m2").payload);
        assertEquals(1, all.length());
        JSONObject a = new JSONObject(all.getString(0));
        assertEquals("2", a.getString("rev"));
        assertEquals("first~~changed", a.getString("data"));

        String file = call("dbReadFile", "trips").payload;
        // The stored line joins the fields with "~~", so data that itself contains "~~" appears as
        // is. Record b's data is gone from the file.
        assertTrue(file, file.contains("a~~2~~false~~m3~~first~~changed") && !file.contains("second"));
        assertTrue(call("dbAppendRecords", "other", new JSONArray().put(record("x", "1", false, null, "y"))).ok);
        // "*read_all*" dumps every DB, each under a "DB 'name'" header.
        String dump = call("dbReadFile", "*read_all*").payload;
        assertTrue(dump.contains("DB 'trips'") && dump.contains("DB 'other'"));

        // A name that climbs out with "../" is refused with an error.
        Host.Msg escape = call("dbReadFile", "../outside");
        assertFalse(escape.ok);
        assertTrue(escape.payload.contains("Invalid DB file name"));

        assertTrue(call("dbDrop", "trips").ok);
        // Dropping a DB that is already gone fails, while "*drop_all*" reports the DBs it removed
        // and leaves the db directory empty.
        assertFalse(call("dbDrop", "trips").ok);
        assertTrue(call("dbDrop", "*drop_all*").payload.contains("other"));
        assertEquals(0, Util.getDir("db").listFiles().length);
    }

    @Test
    public void notificationIsUpdatedCancelledAndAlertShown() {
        host.activate();
        // The arguments are title, text, an unset third value and an RGB colour; "F14F4D" must be
        // posted as the opaque colour 0xFFF14F4D.
        assertTrue(call("updateNotification", "Driving", "On duty", null, "F14F4D").ok);
        NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Driving", shadowOf(posted).getContentTitle().toString());
        assertEquals(0xFFF14F4D, posted.color);

        // A null title keeps the earlier "Driving", while the text is replaced.
        assertTrue(call("updateNotification", null, "Off duty", null, null).ok);
        posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Driving", shadowOf(posted).getContentTitle().toString());
        assertEquals("Off duty", shadowOf(posted).getContentText().toString());

        assertTrue(call("cancelNotification").ok);
        assertEquals(0, shadowOf(manager).size());

        assertTrue(call("showAlert", "Break", "Take a 30 minute break").ok);
        // The alert is posted, so the looper must run before the dialog exists.
        host.idle(50);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Break", dialog.getTitle().toString());
        assertEquals("Take a 30 minute break", dialog.getMessage().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void eldDebugLinesAndWarningsReachTheApp() {
        host.activate();
        // Of the three ELD debug lines only the one logged while the flag is on becomes a
        // LOG_MESSAGE.
        Util.eldProdDebug("hidden");
        assertTrue(call("setLogEldDebug", true).ok);
        Util.eldProdDebug("shown");
        assertTrue(call("setLogEldDebug", false).ok);
        Util.eldProdDebug("hidden again");
        host.idle(50);
        assertEquals(1, host.events("LOG_MESSAGE").size());
        assertEquals("shown", host.events("LOG_MESSAGE").get(0).optString("message"));

        // A warning logged through AppLogger reaches the app as a GENERIC error event carrying its
        // text; an info line does not.
        AppLogger.getLogger("PluginTest").warn("check | low battery");
        JSONObject error = host.await(e -> e.optString("errorMsg").contains("check | low battery"), 2000);
        assertEquals("GENERIC", error.optString("errorType"));
        AppLogger.getLogger("PluginTest").info("check | fine");
        host.idle(50);
        assertFalse(host.events().toString().contains("check | fine"));
        // the log file is in the app's files directory, not relative to the process's working directory
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        assertTrue(new File(((RollingFileAppender<?>) root.getAppender("logFile")).getFile()).isAbsolute());
    }

    @Test
    public void unknownActionAndUnknownDeviceTypeAreErrors() {
        host.activate();
        // An unknown action fails, and so does an unknown device type for eldScan, whose error
        // names the cause.
        assertFalse(call("noSuchAction").ok);
        Host.Msg scan = call("eldScan", "XX", true);
        assertFalse(scan.ok);
        assertTrue(scan.payload.contains("unknown deviceTypeId"));
    }
}
