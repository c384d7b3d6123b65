/*
 * Drives TrackerManager's firmware check and update end to end. A local PtFirmwareService serves
 * images from a temporary folder, and a BleRadio plays a connected PT40 tracker. Every
 * TrackerManagerCallbacks call is recorded by a dynamic proxy into calls, and the tests wait by
 * polling that list while idling the main looper. connect must run first: it waits for the device
 * to be ready, the tracker's event, and the response to a first check. The firmware service also
 * collects position reports, which the tests count and inspect.
 */
package com.pt.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.norratia.host.Host;
import com.norratia.host.pt.BleRadio;
import com.norratia.host.ptws.PtFirmwareService;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.TrackerInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** TrackerManager's update check and update against the firmware service, on a tracker connected over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class TrackerUpdateServiceTest {
    /**
     * The service reads images from this folder; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /** The callbacks TrackerManager made: name, then the second argument if any. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private PtFirmwareService service;
    private BleRadio radio;
    private TrackerManager tm;

    @Before
    public void setUp() throws Exception {
        // The one image on offer is PT40 version 2.5.0 at level 250; its 300 bytes are what the
        // update test expects the radio to receive.
        BleRadio.writeImage(new File(dir.getRoot(), "PT40/250-2.5.0/pt40-2.5.0.bin"), "PT40", "2.5.0", 250, 300);
        service = new PtFirmwareService(dir.getRoot());
        // FirmwareMgt finds the local service through this system property, so every check and
        // update goes there.
        System.setProperty(FirmwareMgt.BASE_URL_PROPERTY, service.baseUrl());
        // Sdk is a singleton, and one test clears its key, so the key is set again before each
        // test.
        Sdk.getInstance().setApiKey("test-key");
    }

    @After
    public void tearDown() {
        // tm stays null if a test fails before creating one.
        if (tm != null) {
            tm.close();
        }
        // This lets callbacks posted by close run before the service stops.
        Host.idleMainLooper(100);
        service.stop();
    }

    /** A PT40 tracker with main firmware level mvl on the air and connected; it sent one event and its info. */
    private void connect(String name, int mvl) throws Exception {
        // The version string is built from the level's digits: 241 gives 241/100 = 2, 241/10%10 =
        // 4 and 241%10 = 1, which makes "2.4.1".
        radio = BleRadio.attach(new JSONObject().put("address", "D0:4A:7C:11:40:01").put("name", name)
                .put("product", "PT40").put("mvi", mvl / 100 + "." + mvl / 10 % 10 + "." + mvl % 10).put("mvl", mvl));
        BluetoothAdapter.getDefaultAdapter().enable();
        tm = new TrackerManager(app);
        tm.setGattCallbacks((TrackerManagerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TrackerManagerCallbacks.class}, (p, m, a) -> {
                    Object arg = a != null && a.length > 1 ? a[1] : null;
                    calls.add(m.getName() + (arg == null ? "" : " " + (arg instanceof TrackerInfo ? ((TrackerInfo) arg).mvi : arg)));
                    // A proxy that returns null from a method with a primitive return type throws
                    // NullPointerException, so boolean and int methods get false and 0.
                    return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                }));
        tm.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(radio.address)).enqueue();
        await("onDeviceReady");
        radio.tracker.sendEvent(new JSONObject().put("ev", 5));
        await("onRequest");
        // without the tracker's info the check asks the tracker for it and answers false
        assertFalse(tm.isUpdateAvailable(app));
        // Once this response arrives, TrackerManager has the tracker's info, and later checks can
        // compare levels.
        await("onResponse");
    }

    private boolean has(String call) {
        // A prefix match, so a call name matches whatever argument was recorded after it.
        return calls.stream().anyMatch(c -> c.startsWith(call));
    }

    private void await(String call) {
        // Each turn runs 20 ms of the main looper, where the callbacks are delivered; after 15 s
        // the test fails and lists every recorded call.
        for (long end = System.currentTimeMillis() + 15000; !has(call); Host.idleMainLooper(20)) {
            assertTrue("no " + call + " in " + calls, System.currentTimeMillis() < end);
        }
    }

    private void awaitReports(int n) {
        // Reports arrive asynchronously, so this polls for up to 5 s until at least n have come.
        for (long end = System.currentTimeMillis() + 5000; service.reports.size() < n; Host.idleMainLooper(20)) {
            assertTrue("reports: " + service.reports, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void newerFirmwareIsDownloadedPushedAndReported() throws Exception {
        connect("PT40-4001", 241);
        // Level 241 is below the served 250, so an update is available now that the tracker's info
        // is known.
        assertTrue(tm.isUpdateAvailable(app));
        awaitReports(1); // the check reports the tracker's last position too

        // 0 only means the update started; the result arrives through the callbacks awaited below.
        assertEquals(0, tm.update(app));
        await("onFwUpdated");
        assertTrue(calls.toString(), calls.contains("onFileUpdateStarted pt40-2.5.0.bin"));
        assertTrue(calls.toString(), calls.contains("onFileUpdateCompleted"));
        assertTrue(calls.toString(), calls.contains("onFwUpdated 2.5.0"));
        assertEquals(300, radio.fileBytes);
        awaitReports(2);
        // The extra idle shows that no third report follows the update's.
        Host.idleMainLooper(300);
        assertEquals(2, service.reports.size());
        JSONObject report = service.reports.get(1);
        assertEquals("2.5.0", report.getString("mvi"));
        assertEquals(radio.address, report.getString("address"));
        assertEquals(41.8781, report.getDouble("latitude"), 1e-6);
    }

    /** A tracker named HOS... is looked up on the service's other list (CHFirmwareMgt). */
    @Test
    public void noNewerFirmwareIsUpToDate() throws Exception {
        // Level 250 equals the served level, so nothing newer is offered.
        connect("HOS-4001", 250);
        assertFalse(tm.isUpdateAvailable(app));

        tm.update(app);
        await("onFwUptodate");
        assertFalse(calls.toString(), has("onFileUpdateStarted") || has("onFileUpdateFailed"));
    }

    @Test
    public void checkAndUpdateRefuseWithoutApiKey() {
        // This TrackerManager is never connected; both calls must fail on the missing key alone.
        tm = new TrackerManager(app);
        // The key is cleared on the shared Sdk instance; setUp restores it for the next test.
        Sdk.getInstance().setApiKey(null);

        assertEquals("API Key is not configured!",
                assertThrows(IllegalArgumentException.class, () -> tm.isUpdateAvailable(app)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> tm.update(app));
    }

    @Test
    public void serviceDownFailsTheUpdateWithItsError() throws Exception {
        connect("PT40-4001", 241);
        // With the device name unknown and the service down, the check answers false instead of
        // throwing.
        shadowOf(tm.getBluetoothDevice()).setName(null); // its name not known yet
        service.down = true;
        assertFalse(tm.isUpdateAvailable(app));

        tm.update(app);
        await("onFileUpdateFailed");
        // The service's failure reaches the callback as its second argument, carrying the HTTP
        // status and message.
        assertTrue(calls.toString(), calls.contains("onFileUpdateFailed TSError 6: 503: firmware service unavailable"));
        // Nothing was pushed to the tracker.
        assertEquals(0, radio.fileBytes);
    }
}
