/*
 * Drives the library's update-service calls through a real StConnection. An attached St20 device
 * serves the connection, and a StUpdateService holds the firmware on offer. Each test starts
 * connected, with the device id from a report and the firmware version from the answer to the
 * version command. The statuses reach the listener as ints and are compared as the texts
 * Utilities.getUpdateStatusText gives. Download, result and failure paths are checked from both
 * sides: the saved file and the results the service received.
 */
package com.norlera.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.norlera.library.infrastructure.communication.ftdi.IUsbConnection;
import com.norlera.library.infrastructure.communication.ftdi.StConnection;
import com.norlera.library.infrastructure.models.CommandMessage;
import com.norlera.library.infrastructure.models.IStMessage;
import com.norlera.library.infrastructure.models.ReportMessage;
import com.norlera.library.infrastructure.models.UpdateProgressMessage;
import com.norlera.library.tools.PreferenceHelper;
import com.norratia.host.st.St20;
import com.norratia.host.stweb.StUpdateService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The ST library's update-service calls (check, download, result) as a caller of the library makes them, on a
 * connected ST20 stand-in and the update-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StUpdateServiceTest {

    /** A library caller's listener: keeps what it is told. */
    static class Listener implements IUsbConnection.MessageListener {
        /**
         * Everything the listener is told, in order: "connected"/"failed" strings, status messages
         * and status texts, all mixed in one queue.
         */
        final BlockingQueue<Object> told = new LinkedBlockingQueue<>();

        public void onConnectionSuccess() { told.add("connected"); }
        public void onConnectionFailure() { told.add("failed"); }
        public void onConnectionClosed(boolean lastCommand) { }
        public void onStatusMessageReceived(IStMessage stMessage) { told.add(stMessage); }
        public void onReportMessageErrorReceived() { }
        public void onBootloaderMessageReceived(String message) { }
        public void onFirmwareUpdateProgress(UpdateProgressMessage updateProgressMessage) { }
        /**
         * Status codes are turned into their text here, so the tests can compare names such as
         * "AVAILABLE".
         */
        public void onFirmwareUpgradeStatusChange(int status) { told.add(Utilities.getUpdateStatusText(status)); }
        public void onResendMaximumAttemptExceeded() { }
        public void onException(Exception exception) { }

        /** The next thing told of the given kind, letting the main looper run meanwhile. */
        <T> T next(Class<T> kind) throws InterruptedException {
            // Waits up to 10 s in total. Each turn runs the pending main-looper tasks, so
            // callbacks posted there fire, then waits 20 ms on the queue. Items of other kinds are
            // taken and thrown away, and a timed-out poll gives null, which isInstance rejects.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Object o = told.poll(20, TimeUnit.MILLISECONDS);
                if (kind.isInstance(o)) {
                    return kind.cast(o);
                }
            }
            throw new AssertionError("nothing told: " + kind.getSimpleName());
        }
    }

    /**
     * Downloaded file content is compared byte for byte against this array.
     */
    private static final byte[] FIRMWARE = "ST20_131 new firmware".getBytes();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Listener listener = new Listener();
    private StUpdateService service;
    private St20 st20;
    private StConnection connection;

    @Before
    public void connect() throws Exception {
        service = new StUpdateService(2);
        // Attached before the connection is built, so the connection finds a device and reports
        // "connected".
        st20 = St20.attach("ST0001", "1FHKD2KC8SGC63427", "ST20_123", false);
        connection = new StConnection(context, listener, "Fleet", "1.0", "356938035643809", false, 2);
        assertEquals("connected", listener.next(String.class));
        // The device id comes with a report, the firmware version with the answer to $REQVER.
        st20.report(1, 0, 1000, 100, 800, false);
        // The report precedes the version request, and next discards any earlier items of other
        // kinds.
        listener.next(ReportMessage.class);
        connection.sendCommand(Commands.getVersionCommand());
        listener.next(CommandMessage.class);
    }

    @After
    public void disconnect() {
        // Torn down in reverse order of setup: the connection's receivers and link first, then the
        // device, then the service.
        connection.unregisterReceivers();
        connection.closeConnection(false);
        st20.detach();
        service.close();
    }

    /**
     * Each expected text must be the next status text told, in order; non-string items in between
     * are skipped.
     */
    private void assertStatuses(String... expected) throws InterruptedException {
        for (String status : expected) {
            assertEquals(status, listener.next(String.class));
        }
    }

    @Test
    public void newerFirmwareIsFoundDownloadedAndItsResultSent() throws Exception {
        // Version 131 for ST0001, while the device runs 123, so the check finds newer firmware and
        // reports AVAILABLE.
        service.hold("ST0001", 131, 1700000000000L, "ST20_131.hex", FIRMWARE);

        connection.checkForUpdate();
        assertStatuses("CHECKING", "AVAILABLE");
        connection.downloadUpdate();
        assertStatuses("DOWNLOAD_IN_PROGRESS", "DOWNLOAD_SUCCESSFUL");
        // The download is saved under the app's external Downloads directory, with the file name
        // the service held.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ST20_131.hex");
        assertArrayEquals(FIRMWARE, Files.readAllBytes(file.toPath()));

        // The result code 2 is sent back unchanged as updateResult. The result also carries the
        // device's current version 123, not the downloaded 131, and a non-zero last-update time is
        // stored in preferences.
        connection.sendUpdateResult(2);
        assertStatuses("RESULT_SENT");
        JSONObject result = service.results.get(0);
        assertEquals("ST0001", result.getString("esn"));
        assertEquals(123, result.getInt("firmwareVersion"));
        assertEquals(2, result.getInt("updateResult"));
        assertTrue(new PreferenceHelper(context).getLongPreference("last_updated_timestamp", 0) > 0);
    }

    @Test
    public void noNewerFirmwareForTheDeviceIsNotNecessary() throws Exception {
        // ST0001 is offered only its own version 123, which is not newer, and the 131 build
        // belongs to ST0002, so nothing applies.
        service.hold("ST0001", 123, 1700000000000L, "ST20_123.hex", FIRMWARE);
        service.hold("ST0002", 131, 1700000000000L, "ST20_131.hex", FIRMWARE);

        connection.checkForUpdate();
        assertStatuses("CHECKING", "NOT_NECESSARY");
    }

    @Test
    public void serviceDownFailsCheckDownloadAndResult() throws Exception {
        service.hold("ST0001", 131, 1700000000000L, "ST20_131.hex", FIRMWARE);
        connection.checkForUpdate();
        assertStatuses("CHECKING", "AVAILABLE");
        // Closed after a successful check, so the download, a new check and the result each fail
        // with their own status, and the service records no result.
        service.close();

        connection.downloadUpdate();
        assertStatuses("DOWNLOAD_IN_PROGRESS", "DOWNLOAD_FAILED");
        connection.checkForUpdate();
        assertStatuses("CHECKING", "CHECK_FAILED");
        connection.sendUpdateResult(3);
        assertStatuses("RESULT_FAILED");
        assertEquals(0, service.results.size());
    }
}
