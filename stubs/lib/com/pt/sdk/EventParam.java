// Stand-in for the PT tracker library's EventParam (not available): written from its callers.
package com.pt.sdk;

/** The kind of a telemetry event; its code is the "ev" value of the event frame. */
public enum EventParam {
    EV_UNKNOWN(0), EV_POWER_ON(1), EV_POWER_OFF(2), EV_IGNITION_ON(3), EV_IGNITION_OFF(4),
    EV_ENGINE_ON(5), EV_ENGINE_OFF(6), EV_TRIP_START(7), EV_TRIP_END(8), EV_PERIODIC(9),
    EV_BUS_ON(10), EV_BUS_OFF(11), EV_BLE_ON(12), EV_BLE_OFF(13);

    public final int code;

    EventParam(int code) {
        this.code = code;
    }

    public static EventParam fromCode(String code) {
        for (EventParam e : values()) {
            if (Integer.toString(e.code).equals(code)) {
                return e;
            }
        }
        return EV_UNKNOWN;
    }
}
