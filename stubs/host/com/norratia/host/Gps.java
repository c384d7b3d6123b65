// Stand-in for Google Play services' fused location provider (absent here: its client calls return
// under Robolectric but never deliver): hands a fix to the LocationCallback that GpsHelper registered,
// on the looper it registered it with. Host runner verb: {"location":[lat,lon,accuracy]}.
package com.norratia.host;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.GpsHelper;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;

import org.json.JSONArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Gps implements HostVerb {

    /**
     * Delivers one fix as the service would, and returns once the callback has run. Nothing is
     * delivered while GpsHelper has no updates requested.
     */
    public static void deliver(double lat, double lon, float accuracy) {
        try {
            GpsHelper helper = GpsHelper.getGpsHelper();
            if (!(boolean) field("isStarted").get(helper)) {
                return;
            }
            LocationCallback callback = (LocationCallback) field("mLocationCallback").get(helper);
            // GpsHelper registered its callback with the looper ForegroundService passed to start
            ForegroundService service = HOS247CordovaPlugin.getPlugin().getForegroundService();
            Method getLooper = ForegroundService.class.getDeclaredMethod("getLooper");
            getLooper.setAccessible(true);
            Looper looper = (Looper) getLooper.invoke(service);

            Location location = new Location("fused");
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(accuracy);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            LocationResult result = LocationResult.create(Collections.singletonList(location));

            CountDownLatch done = new CountDownLatch(1);
            new Handler(looper).post(() -> {
                try {
                    callback.onLocationResult(result);
                } finally {
                    done.countDown();
                }
            });
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("location callback did not run");
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = GpsHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Override
    public boolean run(Host host, String verb, Object value) throws Exception {
        if (!"location".equals(verb)) {
            return false;
        }
        JSONArray fix = (JSONArray) value;
        deliver(fix.getDouble(0), fix.getDouble(1), (float) fix.getDouble(2));
        host.idle(100);
        return true;
    }
}
