/*
 * Connects and syncs an ST20 running ST20_123 before each test. It then installs firmware from an
 * Intel HEX file given as a file URI and checks the result against the device's reported version.
 * installSteps turns the FW_INSTALL_STATUS updates into step-and-progress strings, so tests can
 * check which progress points were reached. Tests cover a full install from a file in the project,
 * records with gaps and odd lengths, a verify failure, and a write the bootloader refuses; a
 * failed install leaves the old version.
 */
package com.norratia.cordova.plugin.eld.st;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norratia.host.Host;
import com.norratia.host.st.St20;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Firmware install on an ST20 through the plug-in: the update runs in the device's bootloader. */
@RunWith(RobolectricTestRunner.class)
public class StFirmwareTest {

    private Host host;
    private St20 st20;

    @Before
    public void setUp() {
        host = Host.start();
        host.activate();
        st20 = St20.attach("ST0003", StEldTest.VIN, "ST20_123", false);
        host.exec("eldConnect", "ST0003", "ST", "Cable", StEldTest.VIN, "");
        host.awaitUpdate("ELD_CONNECTED", 5000);
        // One report is enough for the connection to sync.
        st20.report(1, 0, 1000, 100, 800, false);
        host.awaitUpdate("ELD_SYNCED", 5000);
    }

    @After
    public void tearDown() {
        host.close();
        st20.detach();
    }

    /**
     * Each entry is the step name and progress text joined by a space, such as INSTALLING 33%, in
     * arrival order.
     */
    private List<String> installSteps() throws Exception {
        List<String> steps = new ArrayList<>();
        for (JSONObject event : host.events("FW_INSTALL_STATUS")) {
            JSONObject info = event.getJSONObject("fwUpdateInfo");
            steps.add(info.getString("fwUpdateStep") + " " + info.getString("fwUpdateStepProgress"));
        }
        return steps;
    }

    @Test
    public void installWritesTheHexFileAndTheDeviceRunsIt() throws Exception {
        // The path is relative to the working directory the tests run in.
        host.exec("installFirmware", "ST20_124", new File("scripts/st-fw.hex").toURI().toString());
        host.awaitUpdate("FW_INSTALL_SUCCESS", 20000);

        List<String> steps = installSteps();
        // erasing 20..100 % is 0..33 % of the install, writing 34..67 %, verifying 67..100 %
        for (String step : new String[]{"INSTALLING 6%", "INSTALLING 33%", "INSTALLING 34%", "INSTALLING 64%", "INSTALLING 67%", "INSTALLING 83%"}) {
            // Each listed point must appear; other progress values may come in between.
            assertTrue(step + " in " + steps, steps.contains(step));
        }
        // The device now reports the version the install was given.
        assertEquals("ST20_124", st20.version);

        // After the install, the link still turns a state-2 report into TRIP_START.
        st20.report(2, 88, 1001, 100.1, 1500, false);
        assertEquals("TRIP_START", host.awaitUpdate("NEW_ELD_EVENT", 5000).getJSONObject("eldEventData").getString("eventCode"));
    }

    private void install(String version, String... hexLines) throws Exception {
        // Each call makes a fresh temporary file holding the lines joined by newlines as US-ASCII,
        // with no trailing newline.
        File hex = File.createTempFile("st-fw", ".hex");
        Files.write(hex.toPath(), String.join("\n", hexLines).getBytes(StandardCharsets.US_ASCII));
        host.exec("installFirmware", version, hex.toURI().toString());
    }

    @Test
    public void shortAndNonContiguousRecordsAreWrittenAtTheirAddresses() throws Exception {
        // the version text, a gap, a short record and 16-byte records that run past one 128-byte block
        install("ST20_126", ":020000040800F2", ":08000000535432305F313236F7", ":080010004142434445464748C4",
                ":10001800000102030405060708090A0B0C0D0E0F60", ":10002800101112131415161718191A1B1C1D1E1F50",
                ":10003800202122232425262728292A2B2C2D2E2F40", ":10004800303132333435363738393A3B3C3D3E3F30",
                ":10005800404142434445464748494A4B4C4D4E4F20", ":10006800505152535455565758595A5B5C5D5E5F10",
                ":10007800606162636465666768696A6B6C6D6E6F00", ":10008800707172737475767778797A7B7C7D7E7FF0", ":00000001FF");
        // Success and the new version show that every record was accepted, the gap and the short
        // one included.
        host.awaitUpdate("FW_INSTALL_SUCCESS", 20000);
        assertEquals("ST20_126", st20.version);
    }

    @Test
    public void blocksThatReadBackDifferentlyFailTheInstall() throws Exception {
        // written above the sectors the update erases, so the flash keeps bits the image clears
        install("ST20_125", ":020000040802F0", ":10000000535432305F3132350001020304050607D4", ":00000001FF");
        host.awaitUpdate("FW_INSTALL_FAILED", 20000);
        // Reaching 67% means writing finished and the failure came while verifying; the old
        // version stays.
        assertTrue(installSteps().contains("INSTALLING 67%"));
        assertEquals(0, host.events("FW_INSTALL_SUCCESS").size());
        assertEquals("ST20_123", st20.version);
    }

    @Test
    public void aCommandTheBootloaderRefusesFailsTheInstall() throws Exception {
        // an address outside the flash: the bootloader refuses the write, the sent-again command too
        install("ST20_125", ":020000040900F1", ":10000000535432305F3132350001020304050607D4", ":00000001FF");
        host.awaitUpdate("FW_INSTALL_FAILED", 20000);
        // Reaching 33% but not 67% places the failure in the writing stage, after erasing
        // finished.
        assertTrue(installSteps().contains("INSTALLING 33%"));
        assertTrue(!installSteps().contains("INSTALLING 67%"));
        assertEquals(0, host.events("FW_INSTALL_SUCCESS").size());
    }
}
