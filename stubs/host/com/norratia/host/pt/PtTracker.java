// Stand-in for a PT tracker (not available): the device side of the tracker's frame protocol, apart from any
// transport. A transport (PtUsbCable here; a BLE one beside it) hands it the bytes the app sends (receive) and
// carries the bytes it sends (its Sink). It answers tracker info, vehicle info, DTCs, system variables, the
// stored-event count and retrieval, keeps every frame the app sends (acknowledgements included) and sends the
// telemetry events it is given. Frames are built and parsed with the tracker library's own classes.
package com.norratia.host.pt;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseResponse;
import com.pt.sdk.ControlFrame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PtTracker {

    /** Carries the tracker's bytes to the app. */
    public interface Sink {
        void send(byte[] bytes);
    }

    /** What an event frame holds unless given: a periodic event, GPS locked in Chicago. */
    private static final String EVENT_DEFAULTS = "$REV,ev=9,sq=0,dt=20240301120000,lat=41.8781,lon=-87.6298,hd=0,"
            + "gl=1,sat=9,dop=0.9,odo=1000.0,vel=0,rpm=0,eh=100.0";

    public final String sn;
    public final String product;
    public final String vin;
    private volatile String mvi;
    private volatile int mvl;
    private final String bvi;
    private final int bvl;
    private final String dtcBus;
    private final String dtc;
    public final Map<String, String> sysVars = new ConcurrentHashMap<>();
    /** Stored events, each kept until the app acknowledges it. */
    public final List<ControlFrame> stored = new CopyOnWriteArrayList<>();
    /** Every frame the app sent, as text without the carriage return. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final StringBuilder input = new StringBuilder();
    private volatile Sink sink;
    /** Serves the requests a transport handles itself (BleRadio: the file transfer start). */
    volatile RequestHook hook;

    /** A transport's own requests: returns true if it answered req. */
    public interface RequestHook {
        boolean onRequest(BaseRequest req);
    }
    private int seq = 0;

    /**
     * config (every key optional): sn, product (PT30 or PT40), mvi and mvl, bvi and bvl (main and BLE firmware
     * text and level), vin, dtcBus (1 OBD-II, 2 J1708, 3 J1939), dtc (codes joined by ';'), stored (events, as
     * for sendEvent).
     */
    public PtTracker(JSONObject config) throws JSONException {
        sn = config.optString("sn", "PT4000001");
        product = config.optString("product", "PT40");
        mvi = config.optString("mvi", "2.4.1");
        mvl = config.optInt("mvl", 241);
        bvi = config.optString("bvi", "1.3.0");
        bvl = config.optInt("bvl", 130);
        vin = config.optString("vin", "1FUJGLDR5CLBP8834");
        dtcBus = Integer.toString(config.optInt("dtcBus", 0));
        dtc = config.optString("dtc", "");
        JSONArray events = config.optJSONArray("stored");
        for (int i = 0; events != null && i < events.length(); i++) {
            stored.add(event(BaseRequest.Type.STORED_EVENTS, events.getJSONObject(i)));
        }
    }

    /** The main firmware after an update. */
    void setMainFirmware(String text, int level) {
        mvi = text;
        mvl = level;
    }

    void setSink(Sink sink) {
        this.sink = sink;
    }

    /** Sends a live telemetry event: the given keys of the event frame (ev, dt, lat, ...); sq counts up. */
    public void sendEvent(JSONObject fields) throws JSONException {
        sink.send(event(BaseRequest.Type.EVENT, fields).toBytes());
    }

    /** Sends a frame as given (a carriage return is added). */
    public void sendRaw(String frame) {
        sink.send((frame + "\r").getBytes());
    }

    /** The frames of one type the app sent, e.g. "SEV" for the acknowledgements of live events. */
    public List<String> received(String type) {
        List<String> frames = new ArrayList<>();
        for (String frame : received) {
            if (frame.startsWith("$" + type + ",")) {
                frames.add(frame);
            }
        }
        return frames;
    }

    private ControlFrame event(BaseRequest.Type type, JSONObject fields) throws JSONException {
        ControlFrame frame = new ControlFrame(new StringBuilder(EVENT_DEFAULTS));
        frame.mType = type.value();
        frame.getKV().put(BaseRequest.Key.SEQ.value(), Integer.toString(++seq));
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            frame.getKV().put(key, String.valueOf(fields.get(key)));
        }
        return frame;
    }

    /** Bytes from the app, in any pieces; every frame ends with a carriage return. */
    public synchronized void receive(byte[] bytes) {
        for (byte b : bytes) {
            input.append((char) b);
            if (b == '\r') {
                String text = input.toString();
                input.setLength(0);
                if (text.startsWith("$")) {
                    onFrame(new ControlFrame(new StringBuilder(text)));
                }
            }
        }
    }

    private void onFrame(ControlFrame frame) {
        received.add(frame.toString());
        if (frame.mType.equals(BaseResponse.Type.STORED_EVENTS.value())) {
            String seq = new BaseResponse(frame).getValue(BaseResponse.Key.SEQ);
            stored.removeIf(e -> e.getKV().get(BaseRequest.Key.SEQ.value()).equals(seq));
        }
        if (!frame.mType.startsWith("R")) {
            return;
        }
        BaseRequest req = new BaseRequest(frame);
        if (hook != null && hook.onRequest(req)) {
            return;
        }
        BaseResponse resp = new BaseResponse(new ControlFrame(new StringBuilder("$S" + req.mType.substring(1) + ",st=0")));
        Map<String, String> kv = resp.getKV();
        String type = req.mType;
        if (type.equals(BaseRequest.Type.GET_TRACKER_INFO.value())) {
            kv.put(BaseResponse.Key.SN.value(), sn);
            kv.put(BaseResponse.Key.PRODUCT.value(), product);
            kv.put(BaseResponse.Key.MAIN_VER.value(), mvi);
            kv.put(BaseResponse.Key.MAIN_LEVEL.value(), Integer.toString(mvl));
            kv.put(BaseResponse.Key.BLE_VER.value(), bvi);
            kv.put(BaseResponse.Key.BLE_LEVEL.value(), Integer.toString(bvl));
            if (product.contains("30")) {
                kv.put(BaseResponse.Key.VIN.value(), vin);
            }
        } else if (type.equals(BaseRequest.Type.GET_VEH_INFO.value())) {
            kv.put(BaseResponse.Key.VIN.value(), vin);
        } else if (type.equals(BaseRequest.Type.GET_DTC.value())) {
            kv.put(BaseResponse.Key.BUS.value(), dtcBus);
            kv.put(BaseResponse.Key.DTC.value(), dtc);
        } else if (type.equals(BaseRequest.Type.GET_STORED_EVENTS_COUNT.value())) {
            kv.put(BaseResponse.Key.COUNT.value(), Integer.toString(stored.size()));
        } else if (type.equals(BaseRequest.Type.GET_SYS_VAR.value())) {
            String tag = req.getValue(BaseRequest.Key.SV_TAG);
            kv.put(BaseResponse.Key.SV_TAG.value(), tag);
            kv.put(BaseResponse.Key.SV_VAL.value(), sysVars.getOrDefault(tag, "0"));
        } else if (type.equals(BaseRequest.Type.SET_SYS_VAR.value())) {
            String tag = req.getValue(BaseRequest.Key.SV_TAG);
            sysVars.put(tag, req.getValue(BaseRequest.Key.SV_VAL));
            kv.put(BaseResponse.Key.SV_TAG.value(), tag);
        } else if (!type.equals(BaseRequest.Type.RETRIEVE_STORED_EVENTS.value())) {
            kv.put(BaseResponse.Key.STATUS.value(), "1"); // not a request this tracker serves
        }
        sink.send(resp.toBytes());
        if (type.equals(BaseRequest.Type.RETRIEVE_STORED_EVENTS.value())) {
            for (ControlFrame event : stored) {
                sink.send(event.toBytes());
            }
        }
    }
}
