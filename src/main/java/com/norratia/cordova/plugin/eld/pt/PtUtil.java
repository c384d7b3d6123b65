/*
 * Shared helpers for the PT code: a device type inferred from the firmware version string, a
 * PtTracker value built from a BLE scan result, get and set system-variable requests, and
 * conversion of an SDK TelemetryEvent into the app's EldUpdate. PtSystemVar keeps one code per
 * device type, and getCode picks between them, so the type returned by determineDeviceType decides
 * which code goes into a request.
 */
package com.norratia.cordova.plugin.eld.pt;

import com.norratia.cordova.plugin.events.EldUpdate;
import com.norratia.cordova.plugin.events.GpsLocationSource;
import com.norratia.cordova.plugin.shared.Util;
import com.pt.sdk.BaseRequest;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.GeolocParam;
import com.pt.sdk.TelemetryEvent;

import java.math.BigDecimal;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

class PtUtil {

    static PtDeviceType determineDeviceType(String fwVersion) {
        if (fwVersion == null) {
            return PtDeviceType.UNKNOWN;
        }

        // A version containing "30" anywhere is PT30, and every other non-null version is PT40;
        // for example, "1.30.4" gives PT30 and "2.10.1" gives PT40.
        if (fwVersion.contains("30")) {
            return PtDeviceType.PT30;
        }

        return PtDeviceType.PT40;
    }

    static boolean isPt30(String fwVersion) {
        return determineDeviceType(fwVersion) == PtDeviceType.PT30;
    }

    static boolean isPt40(String fwVersion) {
        return determineDeviceType(fwVersion) == PtDeviceType.PT40;
    }

    /**
     * Snapshot of one scan result; the name comes only from the scan record and is null without
     * one, unlike the scanner's own name lookup, which falls back further.
     */
    static class PtTracker {
        final String address;
        final String name;
        final int rssi;

        PtTracker(ScanResult result) {
            this.address = result.getDevice().getAddress();
            this.name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            this.rssi = result.getRssi();
        }
    }

    static class PtGetSystemVar extends BaseRequest {
        PtGetSystemVar(PtDeviceType deviceType, PtSystemVar systemVar) {
            super(Type.GET_SYS_VAR, 1);
            // The variable's code for the given device type goes under SV_TAG.
            getKV().put(Key.SV_TAG.value(), systemVar.getCode(deviceType));
        }
    }

    static class PtSetSystemVar extends BaseRequest {
        PtSetSystemVar(PtDeviceType deviceType, PtSystemVar systemVar, String value) {
            super(Type.SET_SYS_VAR, 1);
            getKV().put(Key.SV_TAG.value(), systemVar.getCode(deviceType));
            // The value is always sent as a string under SV_VAL; the overloads below convert to
            // it.
            getKV().put(Key.SV_VAL.value(), value);
        }

        PtSetSystemVar(PtDeviceType deviceType, PtSystemVar systemVar, Boolean value) {
            // Booleans are sent as "1" or "0"; a null Boolean throws NullPointerException on
            // unboxing.
            this(deviceType, systemVar, value ? "1" : "0");
        }

        PtSetSystemVar(PtDeviceType deviceType, PtSystemVar systemVar, Integer value) {
            // A null Integer throws NullPointerException here.
            this(deviceType, systemVar, value.toString());
        }
    }

    static EldUpdate telemetryEventToEldUpdate(TelemetryEvent event, boolean isMechanicalAddressesSet) {
        DateTimeParam dateTimeParam = event.mDateTime;
        GeolocParam geolocParam = event.mGeoloc;
        // Odometer and velocity arrive as text; each is parsed to a double, converted with
        // Util.kmToMi and rounded half-up to four decimals, and a non-numeric value throws
        // NumberFormatException.
        BigDecimal sdkOdometer = BigDecimal.valueOf(Util.kmToMi(Double.parseDouble(event.mOdometer))).setScale(4, BigDecimal.ROUND_HALF_UP);
        BigDecimal sdkVelocity = BigDecimal.valueOf(Util.kmToMi(Double.parseDouble(event.mVelocity))).setScale(4, BigDecimal.ROUND_HALF_UP);
        // In this conversion the location source is always E and three arguments are left null;
        // engine hours, RPM and sequence are taken as given, with no unit conversion.
        return new EldUpdate(
                geolocParam.heading,
                null,
                null,
                new BigDecimal(event.mEngineHours),
                EldUpdate.EventCode.fromPtId(event.mEvent),
                GpsLocationSource.E,
                geolocParam.isLocked,
                geolocParam.satCount,
                geolocParam.dop,
                isMechanicalAddressesSet,
                geolocParam.latitude,
                geolocParam.longitude,
                sdkOdometer,
                new BigDecimal(event.mRpm),
                new BigDecimal(event.mSeq),
                dateTimeParam.toString(),
                sdkVelocity,
                null
        );
    }

    enum PtDeviceType {
        PT30, PT40, UNKNOWN
    }

    enum PtSystemVar {
        PERIODIC_EVENT_GAP("PE", "HUC"),
        PERIODIC_EVENT_GAP_NC("PN", "HUN"),
        ENGINE_IDLE_TIMER("", "EIT"),
        ENGINE_RPM_MINIMUM("RM", "ERM"),
        ENGINE_RPM_TIMER("RT", "ERT"),
        TRIP_START_TIMER("TS", "TST"),
        TRIP_START_SPEED("SS", "TSS"),
        TRIP_START_DISTANCE("", "TSD"),
        TRIP_END_TIMER("TE", "TET"),
        TRIP_END_SPEED("SE", "TES"),
        TRIP_LONG_STOP_TIMER("", "TLS"),
        DRIVING_ACCL("DA", "DAT"),
        DRIVING_BRAKING("DB", "DBT"),
        DRIVING_CORNERING("DC", "DCT");

        private final String mPt30Code;
        private final String mPt40Code;

        PtSystemVar(String pt30Code, String pt40Code) {
            this.mPt30Code = pt30Code;
            this.mPt40Code = pt40Code;
        }

        public String getCode(PtDeviceType deviceType) {
            // PT40 and UNKNOWN both get the PT40 code; only PT30 gets the first constructor
            // argument.
            return deviceType == PtDeviceType.PT30 ? this.mPt30Code : this.mPt40Code;
        }

        public static PtSystemVar fromCode(String code) {
            // Searches in declaration order and returns the first constant whose PT30 or PT40 code
            // equals the given one; for example, "HUN" gives PERIODIC_EVENT_GAP_NC, and null or a
            // code with no match returns null.
            for (PtSystemVar systemVar : PtSystemVar.values()) {
                if (systemVar.mPt30Code.equals(code) || systemVar.mPt40Code.equals(code)) {
                    return systemVar;
                }
            }

            return null;
        }
    }
}
