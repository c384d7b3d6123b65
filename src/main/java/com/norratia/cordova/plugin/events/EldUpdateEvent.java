/*
 * Wraps ELD connection, sync, scan, data and firmware notifications in one callback event type.
 * Callers can only get instances through the static factories. Each factory sets an EldUpdateType
 * and at most one payload: a tracker list, device info, an EldUpdate, or firmware progress. toJSON
 * writes updateType and then a nested object for each non-null payload, so the payload key present
 * tells the receiver which kind it got. The nested EldDeviceInfo is immutable and is built up step
 * by step with its with-methods.
 */
package com.norratia.cordova.plugin.events;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EldUpdateEvent extends CallbackEvent {

    /**
     * A null list leaves eldTrackers out of the JSON, while an empty list still writes an empty
     * array.
     */
    public static EldUpdateEvent scanCompleted(final List<EldTracker> eldTrackers) {
        return new EldUpdateEvent(EldUpdateType.ELD_SCAN_COMPLETED, eldTrackers, null, null, null);
    }

    public static EldUpdateEvent eldConnected() {
        return new EldUpdateEvent(EldUpdateType.ELD_CONNECTED, null, null, null, null);
    }

    public static EldUpdateEvent eldConnecting() {
        return new EldUpdateEvent(EldUpdateType.ELD_CONNECTING, null, null, null, null);
    }

    public static EldUpdateEvent eldConnectionFailed() {
        return new EldUpdateEvent(EldUpdateType.ELD_CONNECTION_FAILED, null, null, null, null);
    }

    /**
     * Mismatch, synced and device-info updates all serialize their EldDeviceInfo under the same
     * syncedELD key, so only updateType tells them apart.
     */
    public static EldUpdateEvent eldVinMismatch(final EldDeviceInfo syncedELD) {
        return new EldUpdateEvent(EldUpdateType.ELD_VIN_MISMATCH, null, syncedELD, null, null);
    }

    public static EldUpdateEvent eldSynced(final EldDeviceInfo syncedELD) {
        return new EldUpdateEvent(EldUpdateType.ELD_SYNCED, null, syncedELD, null, null);
    }

    public static EldUpdateEvent eldDeviceInfoUpdate(final EldDeviceInfo deviceInfo) {
        return new EldUpdateEvent(EldUpdateType.ELD_DEVICE_INFO_UPDATE, null, deviceInfo, null, null);
    }

    public static EldUpdateEvent eldDisconnected() {
        return new EldUpdateEvent(EldUpdateType.ELD_DISCONNECTED, null, null, null, null);
    }

    public static EldUpdateEvent newEldEvent(final EldUpdate newEvent) {
        return new EldUpdateEvent(EldUpdateType.NEW_ELD_EVENT, null, null, newEvent, null);
    }

    /**
     * The progress string goes inside a private FwUpdateInfo and reaches receivers as
     * fwUpdateStepProgress next to fwUpdateStep.
     */
    public static EldUpdateEvent fwInstallStatus(final FwUpdateStep fwUpdateStep,
                                                 final String fwUpdateStepProgress) {
        return new EldUpdateEvent(EldUpdateType.FW_INSTALL_STATUS, null, null, null,
                new FwUpdateInfo(fwUpdateStep, fwUpdateStepProgress)
        );
    }

    public static EldUpdateEvent fwInstallSuccess() {
        return new EldUpdateEvent(EldUpdateType.FW_INSTALL_SUCCESS, null, null, null, null);
    }

    public static EldUpdateEvent fwInstallFailed() {
        return new EldUpdateEvent(EldUpdateType.FW_INSTALL_FAILED, null, null, null, null);
    }

    private final EldUpdateType updateType;
    private final List<EldTracker> eldTrackers;
    private final EldDeviceInfo syncedELD;
    private final EldUpdate eldEventData;
    private final FwUpdateInfo fwUpdateInfo;

    /**
     * Private, so the factories above are the only way to pair an update type with its payload.
     */
    private EldUpdateEvent(final EldUpdateType updateType,
                           final List<EldTracker> eldTrackers,
                           final EldDeviceInfo syncedELD,
                           final EldUpdate eldEventData,
                           final FwUpdateInfo fwUpdateInfo) {
        super(CallbackEventType.ELD_UPDATE);
        this.updateType = updateType;
        this.eldTrackers = eldTrackers;
        this.syncedELD = syncedELD;
        this.eldEventData = eldEventData;
        this.fwUpdateInfo = fwUpdateInfo;
    }

    @Override
    JSONObject toJSON() throws JSONException {
        final JSONObject json = super.toJSON();
        // A null updateType cannot come from the factories, since each one passes a constant.
        json.put("updateType", updateType.name());

        // Each tracker becomes an object with only name and address, kept in list order; for two
        // trackers the array has two entries.
        if (eldTrackers != null) {
            final JSONArray jsonArray = new JSONArray();
            for (EldTracker eldTracker : eldTrackers) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", eldTracker.name);
                jsonObject.put("address", eldTracker.address);
                jsonArray.put(jsonObject);
            }
            json.put("eldTrackers", jsonArray);
        }

        // All eight EldDeviceInfo fields are written, including isVinValid, which is false for
        // getEmpty.
        if (syncedELD != null) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("product", syncedELD.product);
            jsonObject.put("vin", syncedELD.vin);
            jsonObject.put("isVinValid", syncedELD.isVinValid);
            jsonObject.put("sn", syncedELD.sn);
            jsonObject.put("mvi", syncedELD.mvi);
            jsonObject.put("bvi", syncedELD.bvi);
            jsonObject.put("macAddress", syncedELD.macAddress);
            jsonObject.put("deviceTag", syncedELD.deviceTag);
            json.put("syncedELD", jsonObject);
        }

        // An EldUpdate whose eventCode is null is skipped entirely, so a NEW_ELD_EVENT can arrive
        // with no eldEventData key.
        if (eldEventData != null && eldEventData.eventCode != null) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("bearing", eldEventData.bearing);
            jsonObject.put("calculatedLocation", eldEventData.calculatedLocation);
            jsonObject.put("state", eldEventData.stateName);
            jsonObject.put("engineHours", eldEventData.engineHours);
            // The enum's code string is sent, not its EventParam id; stateName goes out under the
            // key state.
            jsonObject.put("eventCode", eldEventData.eventCode.code);
            jsonObject.put("gpsSource", eldEventData.gpsSource);
            jsonObject.put("isGpsLocked", eldEventData.isGpsLocked);
            jsonObject.put("satCount", eldEventData.satCount);
            jsonObject.put("dop", eldEventData.dop);
            jsonObject.put("isLiveEvent", eldEventData.isLiveEvent);
            jsonObject.put("lat", eldEventData.lat);
            jsonObject.put("lon", eldEventData.lon);
            jsonObject.put("odometer", eldEventData.odometer);
            jsonObject.put("rpm", eldEventData.rpm);
            jsonObject.put("seqNum", eldEventData.seqNum);
            jsonObject.put("time", eldEventData.time);
            jsonObject.put("wheelSpeed", eldEventData.wheelSpeed);
            jsonObject.put("dtc", eldEventData.dtc);
            json.put("eldEventData", jsonObject);
        }

        if (fwUpdateInfo != null) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("fwUpdateStep", fwUpdateInfo.fwUpdateStep);
            jsonObject.put("fwUpdateStepProgress", fwUpdateInfo.fwUpdateStepProgress);
            json.put("fwUpdateInfo", jsonObject);
        }

        return json;
    }

    /**
     * Firmware phase reported through fwInstallStatus.
     */
    public enum FwUpdateStep {
        DOWNLOADING, INSTALLING
    }

    /**
     * Private holder read only by toJSON; receivers never see this type, only its two values.
     */
    private static class FwUpdateInfo {
        final FwUpdateStep fwUpdateStep;
        final String fwUpdateStepProgress;

        private FwUpdateInfo(FwUpdateStep fwUpdateStep, String fwUpdateStepProgress) {
            this.fwUpdateStep = fwUpdateStep;
            this.fwUpdateStepProgress = fwUpdateStepProgress;
        }
    }

    /**
     * Scan result entry; its fields are package-private and are read only when toJSON builds the
     * eldTrackers array.
     */
    public static class EldTracker {
        final String name;
        final String address;

        public EldTracker(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    /**
     * Immutable device description. Each with-method returns a new copy with one or two fields
     * replaced and leaves the original unchanged.
     */
    public static class EldDeviceInfo {

        /**
         * Starting point for building device info step by step; hasSyncData is false on it because
         * every string is null.
         */
        public static EldDeviceInfo getEmpty() {
            return new EldDeviceInfo(null, null, null, false, null, null, null, null);
        }

        public final String deviceTag;
        public final String macAddress;
        public final String sn;
        public final String mvi;
        public final String bvi;
        public final String product;
        public final String vin;
        public final boolean isVinValid;

        /**
         * The parameter order differs from the field declaration order, so with-methods must pass
         * deviceTag, macAddress, vin, isVinValid, sn, mvi, bvi, product in that order.
         */
        public EldDeviceInfo(String deviceTag, String macAddress, String vin,
                             boolean isVinValid, String sn, String mvi,
                             String bvi, String product) {
            this.deviceTag = deviceTag;
            this.macAddress = macAddress;
            this.sn = sn;
            this.mvi = mvi;
            this.bvi = bvi;
            this.product = product;
            this.vin = vin;
            this.isVinValid = isVinValid;
        }

        /**
         * Example: getEmpty().withMacAddress(m).withVIN(v, true).withSN(s).withVersion(a, b) gives
         * hasSyncData true, even though product and deviceTag are still null.
         */
        public EldDeviceInfo withDeviceTag(final String deviceTag) {
            return new EldDeviceInfo(deviceTag, this.macAddress, this.vin, this.isVinValid,
                    this.sn, this.mvi, this.bvi, this.product);
        }

        public EldDeviceInfo withMacAddress(final String macAddress) {
            return new EldDeviceInfo(this.deviceTag, macAddress, this.vin, this.isVinValid,
                    this.sn, this.mvi, this.bvi, this.product);
        }

        /**
         * The VIN and its validity flag are replaced together, so one copy never mixes a new VIN
         * with an old flag.
         */
        public EldDeviceInfo withVIN(final String vin, final boolean isVinValid) {
            return new EldDeviceInfo(this.deviceTag, this.macAddress, vin, isVinValid,
                    this.sn, this.mvi, this.bvi, this.product);
        }

        public EldDeviceInfo withSN(final String sn) {
            return new EldDeviceInfo(this.deviceTag, this.macAddress, this.vin, this.isVinValid,
                    sn, this.mvi, this.bvi, this.product);
        }

        /**
         * Replaces mvi and bvi together; a null mvi makes hasSyncData false.
         */
        public EldDeviceInfo withVersion(final String mvi, final String bvi) {
            return new EldDeviceInfo(this.deviceTag, this.macAddress, this.vin, this.isVinValid,
                    this.sn, mvi, bvi, this.product);
        }

        /**
         * The unqualified sn, mvi and bvi here are this instance's fields, so this method copies
         * them like the other with-methods.
         */
        public EldDeviceInfo withProduct(final String product) {
            return new EldDeviceInfo(this.deviceTag, this.macAddress, this.vin,
                    this.isVinValid, sn, mvi, bvi, product);
        }

        /**
         * True only when mac address, VIN, serial and mvi are all present; product, bvi and
         * deviceTag are not needed.
         */
        public boolean hasSyncData() {
            return (this.macAddress != null && this.vin != null && this.sn != null &&
                    this.mvi != null);
        }

    }

}
