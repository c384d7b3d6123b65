/*
 * Mutable record of one ELD event's readings. The constructor fills it, and setters can later
 * complete the location text, state, GPS source and lock, coordinates and DTC. The nested
 * EventCode enum maps SDK EventParam ids to the code strings sent to receivers and flags which
 * codes set triggersHosEvent. EldUpdateEvent reads the public fields directly when serializing.
 */
package com.norratia.cordova.plugin.events;

import com.google.android.gms.maps.model.LatLng;
import com.norratia.cordova.plugin.AppLogger;
import com.pt.sdk.EventParam;

import java.math.BigDecimal;

import org.slf4j.Logger;

/** Simple class to hold a range of different data types for each possible ELD event type */
public class EldUpdate {
    private static final String TAG = "EldUpdate";
    private static final Logger log = AppLogger.getLogger(TAG);

    //Package any/all fields together regardless of the actual event type
    public final Integer bearing;
    /**
     * The setters below may replace the non-final fields after construction; the final fields are
     * fixed once the constructor runs.
     */
    public String calculatedLocation;
    public String stateName;
    public final BigDecimal engineHours;
    public EventCode eventCode;
    public GpsLocationSource gpsSource;
    public boolean isGpsLocked;
    public final Integer satCount;
    public final BigDecimal dop;
    public final boolean isLiveEvent;
    public BigDecimal lat;
    public BigDecimal lon;
    public final BigDecimal odometer;
    public final BigDecimal rpm;
    public final BigDecimal seqNum;
    public final String time;
    public final BigDecimal wheelSpeed;
    public String dtc;

    /**
     * Stores every argument as given with no range checks, unlike setLat and setLon, so lat and
     * lon may be null or out of range here.
     */
    public EldUpdate(
            Integer bearing,
            String calculatedLocation,
            String stateName,
            BigDecimal engineHours,
            EventCode eventCode,
            GpsLocationSource gpsSource,
            boolean isGpsLocked,
            Integer satCount,
            BigDecimal dop,
            boolean isLiveEvent,
            BigDecimal lat,
            BigDecimal lon,
            BigDecimal odometer,
            BigDecimal rpm,
            BigDecimal seqNum,
            String time,
            BigDecimal wheelSpeed,
            String dtc
    ) {
        this.bearing = bearing;
        this.calculatedLocation = calculatedLocation;
        this.stateName = stateName;
        this.engineHours = engineHours;
        this.eventCode = eventCode;
        this.gpsSource = gpsSource;
        this.isGpsLocked = isGpsLocked;
        this.satCount = satCount;
        this.dop = dop;
        this.isLiveEvent = isLiveEvent;
        this.lat = lat;
        this.lon = lon;
        this.odometer = odometer;
        this.rpm = rpm;
        this.seqNum = seqNum;
        this.time = time;
        this.wheelSpeed = wheelSpeed;
        this.dtc = dtc;
    }

    public void setCalculatedLocation(final String loc) {
        calculatedLocation = loc;
    }
    public void setStateName(final String st) {
        stateName = st;
    }

    public void setGpsSource(final GpsLocationSource src) {
        gpsSource = src;
    }

    public void setEventCode(final EventCode evtCode) {
        eventCode = evtCode;
    }

    public void setGpsLocked(final boolean gpsLocked) {
        isGpsLocked = gpsLocked;
    }

    /**
     * Each constant pairs an SDK EventParam with the code string sent as eventCode;
     * triggersHosEvent is true only for ENG_ON, ENG_OFF, TRIP_START and TRIP_STOP.
     */
    public enum EventCode {
        BLE_ON(EventParam.EV_BLE_ON, "BLE_ON",false),
        BLE_OFF(EventParam.EV_BLE_OFF, "BLE_OFF", false),
        BUS_ON(EventParam.EV_BUS_ON, "BUS_ON", false),
        BUS_OFF(EventParam.EV_BUS_OFF, "BUS_OFF", false),
        ENG_ON(EventParam.EV_ENGINE_ON, "ENG_ON", true),
        ENG_OFF(EventParam.EV_ENGINE_OFF, "ENG_OFF", true),
        IGNITION_ON(EventParam.EV_IGNITION_ON, "IGNITION_ON", false),
        IGNITION_OFF(EventParam.EV_IGNITION_OFF, "IGNITION_OFF", false),
        PERIODIC(EventParam.EV_PERIODIC, "PERIODIC", false),
        POWER_ON(EventParam.EV_POWER_ON, "POWER_ON", false),
        POWER_OFF(EventParam.EV_POWER_OFF, "POWER_OFF", false),
        TRIP_START(EventParam.EV_TRIP_START, "TRIP_START", true),
        /**
         * Built from the SDK's trip-end id but sent as TRIP_STOP.
         */
        TRIP_STOP(EventParam.EV_TRIP_END, "TRIP_STOP", true),
        UNKNOWN(EventParam.EV_UNKNOWN, "UNKNOWN", false);

        public final EventParam ptId;
        public final String code;
        public final boolean triggersHosEvent;

        /**
         * Linear scan over values(). An id that matches no constant, including null, is logged at
         * debug level and becomes UNKNOWN instead of throwing.
         */
        public static EventCode fromPtId(EventParam id) {
            for (EventCode eventCode : EventCode.values()) {
                if (eventCode.ptId.equals(id)) return eventCode;
            }
            log.debug("EventCode.fromPtId | invalid id: {}", id);
            return EventCode.UNKNOWN;
        }

        EventCode(final EventParam ptId, final String code, final boolean triggersHosEvent) {
            this.ptId = ptId;
            this.code = code;
            this.triggersHosEvent = triggersHosEvent;
        }

    }

    /**
     * Throws NullPointerException when lat or lon has not been set.
     */
    public LatLng getCoords() {
        return new LatLng(lat.doubleValue(), lon.doubleValue());
    }

    /**
     * Accepts -90 to 90 inclusive; for example, 91.0 throws IllegalArgumentException and leaves
     * lat unchanged. BigDecimal.valueOf uses the double's shortest decimal string, so 45.1 is
     * stored as 45.1 and not as its binary expansion. NaN passes both comparisons, and
     * BigDecimal.valueOf then throws NumberFormatException.
     */
    public void setLat(final double lat) {
        if (lat < -90D || lat > 90D) {
            throw new IllegalArgumentException("Invalid latitude: " + lat);
        }
        this.lat = BigDecimal.valueOf(lat);
    }

    /**
     * Same check as setLat with the range -180 to 180; 180.0 is accepted and -180.5 throws.
     */
    public void setLon(final double lon) {
        if (lon < -180D || lon > 180D) {
            throw new IllegalArgumentException("Invalid longitude: " + lon);
        }
        this.lon = BigDecimal.valueOf(lon);
    }

    public void setDTC(final String dtc) {
        this.dtc = dtc;
    }

}
