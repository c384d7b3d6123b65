package com.norratia.cordova.plugin;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.norratia.cordova.plugin.events.GpsUpdateEvent;
import com.norratia.cordova.plugin.events.GpsUpdateType;
import com.norratia.cordova.plugin.shared.Util;

import org.slf4j.Logger;

/**
 * Singleton that requests periodic fused location updates on a given looper
 * and publishes valid locations as GPS update events.
 */
public class GpsHelper {

    private static final String TAG = GpsHelper.class.getSimpleName();

    private static final Logger log = AppLogger.getLogger(TAG);

    /**
     * Updates are asked for about every 30 s, and never faster than every 15 s, which is half of
     * that.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 30000;

    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * A fix is accepted only if its reported accuracy radius is at most 100 m. A fix that reports
     * no accuracy at all is also accepted.
     */
    private static final double ACCEPTABLE_ACCURACY = 100.0;

    private LocationRequest mLocationRequest;

    private FusedLocationProviderClient mFusedLocationClient;

    private LocationCallback mLocationCallback;

    private Location mLastLocation;

    /**
     * A single eagerly created instance. Its start and stop state is not synchronized, so it
     * assumes calls come from one thread.
     */
    private static GpsHelper mInstance = new GpsHelper();

    public static GpsHelper getGpsHelper() {
        return mInstance;
    }

    private GpsHelper() {

    }

    private boolean isStarted;

    void start(Looper serviceLooper) {

        log.debug("start");

        // Repeated start calls are ignored, so only one callback is ever registered until stop
        // runs.
        if(isStarted) {
            log.warn("Trying to call 'start' before 'stop'");
            return;
        }

        isStarted = true;

        // The client is built from the plugin activity, not the service context, so an activity
        // must exist when start runs.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(Util.getActivity());

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest location in each batch is handled. Any earlier ones in the same
                // result are dropped.
                GpsHelper.this.onNewLocation(locationResult.getLastLocation());
            }
        };

        createLocationRequest();

        // Note: This is an asynchronous task, and there is not guarantee it resolves.
        initLastLocation();

        startUpdates(serviceLooper);
    }

    void stop() {

        if(!isStarted) {
            log.warn("Trying to call 'stop' before 'start'");
            return;
        }

        isStarted = false;

        stopUpdates();
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void initLastLocation() {

        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(task -> {
                        // A cached location is used only if the task succeeded and returned a
                        // non-null, accurate enough fix. Otherwise mLastLocation keeps its old
                        // value, which may be null.
                        if (task.isSuccessful() && task.getResult() != null && isValidGpsLocation(task.getResult())) {
                            mLastLocation = task.getResult();
                        } else {
                            log.warn("initLastLocation | Failed to get valid last location.");
                        }
                    });
        } catch (SecurityException e) {
            log.error("initLastLocation | Lost location permission.", e);
        }
    }

    private void startUpdates(Looper looper) {

        log.info("startUpdates");

        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, looper);
        } catch (SecurityException e) {
            log.error("startUpdates | Lost location permission. Could not request updates. ", e);
        }
    }

    private void stopUpdates() {

        log.info("stopUpdates");

        try {
            // The same callback object passed to requestLocationUpdates must be passed here, or
            // the updates keep coming.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException e) {
            log.error("stopUpdates | Lost location permission. Could not remove updates. ", e);
        }
    }

    private void onNewLocation(Location location) {

        log.debug("onNewLocation | New location: " + location);

        if (!isValidGpsLocation(location)) {
            return;
        }

        HOS247CordovaPlugin plugin = HOS247CordovaPlugin.getPlugin();
        // Without a plugin instance the fix is dropped completely. It neither updates
        // mLastLocation nor fires an event.
        if (plugin == null) {
            log.debug("mPlugin is null");
            return;
        }

        mLastLocation = location;

        Util.fireEvent(new GpsUpdateEvent(GpsUpdateType.PERIODIC, location));
    }

    private boolean isValidGpsLocation(Location location) {
        // The second hasAccuracy check is redundant. This is true when there is no accuracy or
        // when accuracy is at most 100 m, so a fix at 150 m is rejected.
        return !location.hasAccuracy() || (location.hasAccuracy() && location.getAccuracy() <= ACCEPTABLE_ACCURACY);
    }
}
