/*
 * Wraps an Android Location as a GPS callback event. When serialized, it derives a state name and
 * a location text from the coordinates through LocationCalculator. It then writes them, together
 * with the raw fix values, under a nested loc object.
 */
package com.norratia.cordova.plugin.events;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.location.LocationCalculator;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class GpsUpdateEvent extends CallbackEvent {
    private static final String TAG = "GpsUpdateEvent";
    private static final Logger log = AppLogger.getLogger(TAG);

    private final GpsUpdateType updateType;
    private final Location location;

    public GpsUpdateEvent(final GpsUpdateType updateType,
                          final Location location) {
        super(CallbackEventType.GPS_UPDATE);
        this.updateType = updateType;
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("updateType", updateType.name());

        // With no location, only eventType and updateType are written.
        if (this.location != null) {
            final JSONObject locationObj = new JSONObject();

            String stateName = null;

            String calculatedLocation = null;
            // The state name is looked up first and fed into the text lookup. A failure in the
            // first lookup leaves both values null, while a failure in the second keeps the state.
            try {
                final LocationCalculator locationCalculator = LocationCalculator.getLocationCalculator();
                final LatLng coords =
                        new LatLng(location.getLatitude(), location.getLongitude());
                stateName = locationCalculator.getStateNameForCoords(coords);
                calculatedLocation = locationCalculator.getGeoLocationText(stateName, coords);
            } catch (Throwable e) {
                log.error("Error calculating state or string location: {}", e.getMessage(), e);
            }

            // putOpt skips null values, so state and calculatedLocation are simply absent after a
            // failed lookup; gpsSource is always M here.
            locationObj.putOpt("gpsSource", GpsLocationSource.M);
            locationObj.putOpt("timestamp", this.location.getTime());
            locationObj.putOpt("lat", this.location.getLatitude());
            locationObj.putOpt("lon", this.location.getLongitude());
            locationObj.putOpt("acc", this.location.getAccuracy());
            locationObj.putOpt("bearing", this.location.getBearing());
            locationObj.putOpt("speed", this.location.getSpeed());
            locationObj.putOpt("state", stateName);
            locationObj.putOpt("calculatedLocation", calculatedLocation);
            json.put("loc", locationObj);
        }
        return json;
    }

}
