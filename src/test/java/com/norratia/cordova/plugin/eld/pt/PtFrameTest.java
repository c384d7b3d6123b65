package com.norratia.cordova.plugin.eld.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseResponse;
import com.pt.sdk.ControlFrame;
import com.pt.sdk.EventParam;
import com.pt.sdk.TelemetryEvent;
import com.pt.sdk.response.GetDiagTroubleCodesResponse;
import com.pt.sdk.response.outbound.AckEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The tracker library's text frames. */
@RunWith(RobolectricTestRunner.class)
public class PtFrameTest {

    @Test
    public void frameIsParsedAndWrittenBack() {
        String text = "$REV,ev=6,sq=42,dt=20240301120005,lat=41.8781,lon=-87.6298,hd=270,gl=1,sat=7,dop=1.2,"
                + "odo=1609.344,vel=88.5,rpm=1500,eh=321.4\r";
        BaseRequest req = new BaseRequest(new ControlFrame(new StringBuilder(text)));
        assertEquals(BaseRequest.Type.EVENT.value(), req.mType);
        assertEquals(text, new String(req.toBytes(), StandardCharsets.US_ASCII));

        TelemetryEvent ev = new TelemetryEvent(req);
        assertEquals(EventParam.EV_ENGINE_OFF, ev.mEvent);
        assertEquals(42, ev.mSeq.intValue());
        assertEquals("2024-03-01T12:00:05", ev.mDateTime.toString());
        assertEquals(270, ev.mGeoloc.heading.intValue());
        assertTrue(ev.mGeoloc.isLocked);
        assertEquals("-87.6298", ev.mGeoloc.longitude.toPlainString());
        assertEquals("1609.344", ev.mOdometer);
        assertEquals("$SEV,st=0,sq=42,dt=20240301120005\r",
                new String(new AckEvent(0, ev.mSeq.toString(), ev.mDateTime.toDateString()).toBytes(), StandardCharsets.US_ASCII));

        GetDiagTroubleCodesResponse dtc = new GetDiagTroubleCodesResponse(
                new BaseResponse(new ControlFrame(new StringBuilder("$SDT,st=0,bus=1,dtc=P0420\r"))));
        assertEquals(0, dtc.getStatus());
        assertEquals("OBD_II [P0420]", dtc.mDTC.mDtc.busType + " " + dtc.mDTC.mDtc.codes);
    }
}
