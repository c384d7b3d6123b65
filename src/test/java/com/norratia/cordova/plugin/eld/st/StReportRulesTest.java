package com.norratia.cordova.plugin.eld.st;

import static org.junit.Assert.assertEquals;

import com.norratia.host.Host;
import com.norratia.host.st.St20;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Which ST20 reports become events, on the full-size port (FTDI adapter); a pulled cable disconnects. */
@RunWith(RobolectricTestRunner.class)
public class StReportRulesTest {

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

    @Test
    public void storedReportsAreIgnoredRepeatedStatesArePacedAndAPulledCableDisconnects() throws Exception {
        St20 st20 = St20.attach("ST0002", StEldTest.VIN, "ST20_123", true);
        host.exec("eldConnect", "ST0002", "ST", "Cable", StEldTest.VIN, "");
        host.awaitUpdate("ELD_CONNECTED", 5000);

        st20.report(2, 50, 1000, 100, 1200, true);
        st20.report(1, 0, 1000, 100, 800, false);
        host.awaitUpdate("ELD_SYNCED", 5000);
        st20.report(1, 0, 1000, 100, 800, false);
        st20.report(1, 0, 1000, 100, 800, false);
        host.idle(1000);

        assertEquals(List.of("ENG_ON", "PERIODIC"), StEldTest.eventCodes(host, 2));
        assertEquals(4, st20.acks().size());

        st20.detach();
        host.awaitUpdate("ELD_DISCONNECTED", 5000);
    }
}
