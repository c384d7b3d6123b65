// Stand-in for the PT tracker library's BaseRequest (not available): written from its callers.
package com.pt.sdk;

/** A request frame ("R" + code): sent by the app to ask, or by the tracker to report (events, file end). */
public class BaseRequest extends ControlFrame {

    public enum Type {
        GET_TRACKER_INFO("IF"), GET_VEH_INFO("VI"), GET_DTC("DT"), CLEAR_DTC("DC"),
        GET_STORED_EVENTS_COUNT("SC"), RETRIEVE_STORED_EVENTS("SR"), CLEAR_STORED_EVENTS("SX"),
        GET_SYS_VAR("GV"), SET_SYS_VAR("SV"), SET_SPN("SN"), FT_START("FS"),
        EVENT("EV"), STORED_EVENTS("SE"), SPN_DATA_EVENT("SP"), FT_END("FE");

        private final String mCode;

        Type(String code) {
            mCode = code;
        }

        public String value() {
            return "R" + mCode;
        }
    }

    public enum Key implements Field {
        VERSION("v"),
        EVENT("ev"), LIVE_EVENT("le"), SEQ("sq"), DATE_TIME("dt"), LAT("lat"), LON("lon"), HEADING("hd"),
        GPS_LOCK("gl"), SAT_COUNT("sat"), DOP("dop"), ODO("odo"), VELO("vel"), RPM("rpm"), ENG_HOURS("eh"),
        SV_TAG("tag"), SV_VAL("val"),
        SEN("sen"), SPN_ADDR("adr"), SPN("spn"), SPN_VAL("sv"),
        FILE_TYPE("ft"), FILE_NAME("fn"), FILE_SIZE("fs"), fus("fus");

        private final String mKey;

        Key(String key) {
            mKey = key;
        }

        public String value() {
            return mKey;
        }
    }

    /** A request of the app, in the given protocol version. */
    public BaseRequest(Type type, int version) {
        super(type.value());
        getKV().put(Key.VERSION.value(), Integer.toString(version));
    }

    public BaseRequest(ControlFrame cf) {
        super(cf);
    }
}
