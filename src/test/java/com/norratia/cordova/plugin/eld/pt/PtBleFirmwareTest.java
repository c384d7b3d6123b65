/*
 * Connects to a single PT30 tracker and waits for it to sync before each test. It then installs
 * firmware from an image written to the activity's cache directory and passed as a file URI.
 * awaitStatus waits for an FW_INSTALL_STATUS update whose step equals the given one and whose
 * progress text matches a regular expression. Tests cover a full install, an image built for
 * another product and a cancel mid-transfer, checking the bytes the radio received and the frames
 * the tracker saw.
 */
package com.norratia.cordova.plugin.eld.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norratia.host.Host;
import com.norratia.host.pt.BleRadio;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Firmware install on a PT tracker over Bluetooth, through the plug-in: a file URL, 20-byte packets on RX_BIN. */
@RunWith(RobolectricTestRunner.class)
public class PtBleFirmwareTest {
    private static final String VIN = "1FUJGLDR5CLBP8834";
    private BleRadio radio;
    private Host host;

    @Before
    public void synced() throws Exception {
        radio = BleRadio.attach(new JSONObject("{address:'D0:4A:7C:11:3B:7E',name:'PT30-3B7E',product:'PT30',"
                + "mvi:'2.4.1',mvl:241,vin:'" + VIN + "'}"));
        host = Host.start();
        host.activate();
        // The tag 3b7e is lower case while the tracker's name ends in 3B7E, and the tracker still
        // has to sync within 15 s.
        host.exec("eldConnect", "3b7e", "PT", "Bluetooth", VIN, "");
        host.awaitUpdate("ELD_SYNCED", 15000);
    }

    @After
    public void close() {
        host.close();
    }

    private void install(String product, int size) throws Exception {
        File image = BleRadio.writeImage(new File(host.activity().getCacheDir(), "fw.bin"), product, "2.5.0", 250, size);
        host.exec("installFirmware", "2.5.0", image.toURI().toString());
    }

    private JSONObject awaitStatus(String step, String progress) {
        // Waits up to 15 s; the progress argument is a regular expression, and String.matches
        // needs it to match the whole progress text.
        return host.await(e -> "FW_INSTALL_STATUS".equals(e.optString("updateType"))
                && step.equals(e.optJSONObject("fwUpdateInfo").optString("fwUpdateStep"))
                && e.optJSONObject("fwUpdateInfo").optString("fwUpdateStepProgress").matches(progress), 15000);
    }

    @Test
    public void installsFileUntilTrackerRestartsOnNewVersion() throws Exception {
        install("PT30", 1000);
        awaitStatus("DOWNLOADING", "Starting");
        // The download step reports the file's byte count, 1000 here.
        awaitStatus("DOWNLOADING", "1000 bytes");
        awaitStatus("INSTALLING", "Starting");
        // Any percentage from 1% to 99% between Starting and 100%.
        awaitStatus("INSTALLING", "[1-9][0-9]?%");
        awaitStatus("INSTALLING", "100%");
        host.awaitUpdate("FW_INSTALL_SUCCESS", 15000);
        // The radio got every byte of the image, and the success is followed by a resync whose
        // firmware version is the new one.
        assertEquals(1000, radio.fileBytes);
        assertEquals("2.5.0", host.awaitUpdate("ELD_SYNCED", 5000).getJSONObject("syncedELD").getString("mvi"));
        assertEquals(1, radio.tracker.received("SFE").size());
    }

    @Test
    public void imageTrackerRefusesFailsInstall() throws Exception {
        // A PT40 image sent to the PT30: all 400 bytes still arrive, the tracker receives one RIF
        // frame, and the install fails with no success.
        install("PT40", 400);
        host.awaitUpdate("FW_INSTALL_FAILED", 15000);
        host.idle(1500);
        assertEquals(400, radio.fileBytes);
        assertTrue(host.events("FW_INSTALL_SUCCESS").isEmpty());
        assertEquals(1, radio.tracker.received("RIF").size());
    }

    @Test
    public void cancelDuringTransferStopsIt() throws Exception {
        install("PT30", 6000);
        // Cancels once the install reports a single-digit percentage, with most of the 6000 bytes
        // still to send.
        awaitStatus("INSTALLING", "[1-9]%");
        host.exec("cancelFirmwareUpdate");
        host.awaitUpdate("FW_INSTALL_FAILED", 5000);
        host.idle(4000);
        // After 4 s more, the byte count sits between zero and the full size, so the transfer
        // stopped part way.
        assertTrue(radio.fileBytes + " bytes", radio.fileBytes > 0 && radio.fileBytes < 6000);
        assertTrue(host.events("FW_INSTALL_SUCCESS").isEmpty());
    }
}
