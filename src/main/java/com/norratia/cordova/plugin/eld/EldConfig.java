/*
 * Immutable settings parsed from a JSON object, where each missing key falls back to a built-in
 * default.
 */
package com.norratia.cordova.plugin.eld;

import com.norratia.cordova.plugin.shared.Util;

import org.json.JSONObject;

public class EldConfig {

    public final int minRpmEngineOn;
    public final int rpmDebounceTime;
    public final double minStartTripSpeed;
    public final double maxEndTripSpeed;
    public final int minStartTripTime;
    public final int minEndTripTime;

    private EldConfig(final int minRpmEngineOn, final int rpmDebounceTime, final double minStartTripSpeed, final double maxEndTripSpeed, final int minStartTripTime, final int minEndTripTime) {
        this.minRpmEngineOn = minRpmEngineOn;
        this.rpmDebounceTime = rpmDebounceTime;
        this.minStartTripSpeed = minStartTripSpeed;
        this.maxEndTripSpeed = maxEndTripSpeed;
        this.minStartTripTime = minStartTripTime;
        this.minEndTripTime = minEndTripTime;
    }

    /**
     * optInt and optDouble return the default when a key is absent or not a number, e.g. {} gives
     * minRpmEngineOn 1000 and rpmDebounceTime 5. Both speeds pass through Util.miToKm after the
     * default is applied, so those fields hold the converted value of 5.0 and 1.0 (or of the given
     * numbers), not the raw JSON.
     */
    public static EldConfig fromJSON(final JSONObject json) {
        return new EldConfig(
                json.optInt("minRpmEngineOn", 1000),

                json.optInt("rpmDebounceTime", 5),

                Util.miToKm(json.optDouble("minStartTripSpeed", 5.0)),

                Util.miToKm(json.optDouble("maxEndTripSpeed", 1.0)),

                json.optInt("minStartTripTime", 5),

                json.optInt("minEndTripTime", 3)
        );
    }

    /**
     * Lists every field, with speeds already converted, on one line.
     */
    @Override
    public String toString() {
        return "EldConfig{" +
                "minRpmEngineOn=" + minRpmEngineOn +
                ", rpmDebounceTime=" + rpmDebounceTime +
                ", minStartTripSpeed=" + minStartTripSpeed +
                ", maxEndTripSpeed=" + maxEndTripSpeed +
                ", minStartTripTime=" + minStartTripTime +
                ", minEndTripTime=" + minEndTripTime +
                '}';
    }
}
