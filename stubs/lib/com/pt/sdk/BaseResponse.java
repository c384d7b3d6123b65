// Stand-in for the PT tracker library's BaseResponse (not available): written from its callers.
package com.pt.sdk;

/** A response frame ("S" + the code of its request); its first key is the status, 0 when done. */
public class BaseResponse extends ControlFrame {

    public enum Type {
        SIF("IF"), GET_VEH_INFO("VI"), GET_DTC("DT"), CLEAR_DTC("DC"),
        GET_STORED_EVENTS_COUNT("SC"), RETRIEVE_STORED_EVENTS("SR"), CLEAR_STORED_EVENTS("SX"),
        GET_SYS_VAR("GV"), SET_SYS_VAR("SV"), SET_SPN("SN"), FT_START("FS"),
        EVENT("EV"), STORED_EVENTS("SE"), SPN_DATA_EVENT("SP"), FT_END("FE");

        private final String mCode;

        Type(String code) {
            mCode = code;
        }

        public String value() {
            return "S" + mCode;
        }
    }

    public enum Key implements Field {
        STATUS("st"), SN("sn"), PRODUCT("prod"), MAIN_VER("mvt"), MAIN_LEVEL("mvl"), BLE_VER("bvt"),
        BLE_LEVEL("bvl"), VIN("vin"), COUNT("cnt"), BUS("bus"), DTC("dtc"), SV_TAG("tag"), SV_VAL("val"),
        SEQ("sq"), DATE_TIME("dt"), SEN("sen");

        private final String mKey;

        Key(String key) {
            mKey = key;
        }

        public String value() {
            return mKey;
        }
    }

    public BaseResponse(Type type, int status) {
        super(type.value());
        getKV().put(Key.STATUS.value(), Integer.toString(status));
    }

    public BaseResponse(ControlFrame cf) {
        super(cf);
    }

    public int getStatus() {
        return Integer.parseInt(getValue(Key.STATUS));
    }
}
