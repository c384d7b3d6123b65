/*
 * Static helpers shared across the plugin. The activity, context, system services, web view and
 * foreground service are all reached through the instance returned by
 * HOS247CordovaPlugin.getPlugin(), so these getters only work once that plugin and its cordova
 * field exist. Results go back to JavaScript through onSuccess and onError, which ignore a null
 * CallbackContext. Device status changes go out as events through fireEvent. Several lookups catch
 * any Throwable and return null or false instead of throwing, so callers must handle those values.
 * Pacer limits repeated work to at most one run per interval.
 */
package com.norratia.cordova.plugin.shared;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.events.CallbackEvent;
import com.norratia.cordova.plugin.events.DeviceUpdateEvent;
import com.norratia.cordova.plugin.events.DeviceUpdateType;
import com.norratia.cordova.plugin.events.LogEvent;

import java.io.File;
import java.text.Normalizer;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class Util {
    public static final long MILLIS_IN_MINUTE = 60000;
    public static final long MILLIS_IN_HOUR = MILLIS_IN_MINUTE * 60;
    public static final long MILLIS_IN_DAY = MILLIS_IN_HOUR * 24;

    private static final String TAG = "Util";

    private static final Logger log = AppLogger.getLogger(TAG);
    /**
     * Gate for eldProdDebug; it is a static field with no synchronization and is changed only
     * through setLogEldDebug.
     */
    private static boolean logEldDebug = false;

    private Util() {
    }

    /**
     * Rate limiter: a function runs only if at least mInterval ms have passed since the last
     * accepted run. Calls inside the window are dropped, not queued, and the per-instance state is
     * not synchronized.
     */
    public static class Pacer {
        private final long mInterval;
        /**
         * Starting at -1 lets the first call pass for any interval up to the current epoch time in
         * milliseconds.
         */
        private long lastFnInvokeTime = -1;

        public Pacer(long intervalMillis) {
            mInterval = intervalMillis;
        }

        public void run(final Runnable fn) {
            long timeNow = System.currentTimeMillis();

            // Example: interval 1000 and last run at 5000; a call at 5999 is skipped, while one at
            // 6000 runs and moves the mark to 6000. The timestamp is stored before fn runs, so a
            // run that throws still counts.
            if (timeNow - lastFnInvokeTime >= mInterval) {
                lastFnInvokeTime = timeNow;
                fn.run();
            }
        }

        public Object call(final Callable fn) throws Exception {
            long timeNow = System.currentTimeMillis();

            if (timeNow - lastFnInvokeTime >= mInterval) {
                lastFnInvokeTime = timeNow;
                return fn.call();
            }

            // A skipped call returns null, and a function that itself returns null gives the same
            // result.
            return null;
        }
    }

    /**
     * Returns true when the file was deleted or never existed. Returns false for a null file, a
     * failed delete or any thrown error, and logs each of these cases.
     */
    public static boolean deleteFile(final File file) {
        if (file == null) {
            log.warn("deleteFile | file is null");
            return false;
        }

        final String path = file.getAbsolutePath();
        log.debug("deleteFile | file '" + path + "'");

        try {
            if (file.exists() && !file.delete()) {
                // The new RuntimeException is passed only so that the log entry carries a stack
                // trace.
                log.error("deleteFile | unable to delete file '" + path + "'", new RuntimeException());
                return false;
            }
        } catch (Throwable throwable) {
            log.error("deleteFile | catch | file '" + path + "', error: " + throwable.getMessage(), throwable);
            return false;
        }

        return true;
    }

    /**
     * Forwards to logToProdDebug under the tag "ED" only while logEldDebug is set.
     */
    public static void eldProdDebug(String message) {
        if (logEldDebug) {
            logToProdDebug("ED", message);
        }
    }

    /**
     * Any failure, including getPlugin() returning null, is logged and swallowed, so an event
     * fired before the plugin exists is lost without notice to the caller.
     */
    public static void fireEvent(final CallbackEvent event) {
        try {
            log.debug("fireEvent | firing event: " + event.getEventType());

            HOS247CordovaPlugin
                    .getPlugin()
                    .fireEvent(event);

        } catch (Throwable t) {
            log.error("fireEvent", t);
        }
    }

    public static Activity getActivity() {
        return getCordova().getActivity();
    }

    public static Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * Returns null when the Bluetooth service or its adapter is unavailable, or when the lookup
     * throws; both null cases are logged with a stack trace.
     */
    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter result = null;

        try {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                log.error("getBluetoothAdapter | bluetoothManager == null", new RuntimeException());
                return null;
            }

            result = manager.getAdapter();
            if (result == null) {
                log.error("getBluetoothAdapter | bluetoothAdapter == null", new RuntimeException());
            }

        } catch (Throwable t) {
            log.error("getBluetoothAdapter | catch", t);
        }

        return result;
    }

    public static CordovaInterface getCordova() {
        return HOS247CordovaPlugin
                .getPlugin()
                .cordova;
    }

    /**
     * Resolves a directory under the activity's internal files directory and creates it along with
     * any parents. Throws IllegalStateException only if the directory still does not exist after
     * mkdirs.
     */
    public static File getDir(final String dirName) {
        File dir = new File(getActivity().getFilesDir(), dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            // mkdirs can also fail when the directory appeared in the meantime,
            // so check for existence once more
            if (!dir.exists()) {
                throw new IllegalStateException("getDir | unable to create directory '" + dirName + "'");
            }
        }
        return dir;
    }

    public static DownloadManager getDownloadManager () {
        DownloadManager result = null;

        try {
            result = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        } catch (Throwable t) {
            log.error("getDownloadManager | catch", t);
        }

        return result;
    }

    /**
     * Looks in mipmap first and then in drawable; 0, the not-found value of
     * Resources.getIdentifier, means the name exists in neither.
     */
    public static int getIconResourceId(Context ctx, final String resIconName){
        Resources resources = ctx.getResources();
        final String packageName = ctx.getPackageName();

        int resId = resources.getIdentifier(resIconName, "mipmap", packageName);
        if (resId == 0) {
            resId = resources.getIdentifier(resIconName, "drawable", packageName);
        }

        return resId;
    }

    public static LocationManager getLocationManager() {
        LocationManager result = null;

        try {
            result = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        } catch (Throwable t) {
            log.error("getLocationManager | catch", t);
        }

        return result;
    }

    /**
     * Unlike the other service getters, this one does not catch errors.
     */
    public static NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Unchecked cast to the caller's expected type; a wrong type fails with ClassCastException at
     * the caller's assignment, not here.
     */
    public static <T> T getSystemService(final String key) {
        return (T) getActivity().getSystemService(key);
    }

    public static int getTargetSdkVersion() {
        return getApplicationContext().getApplicationInfo().targetSdkVersion;
    }

    public static CordovaWebView getWebView() {
        return HOS247CordovaPlugin.getPlugin().webView;
    }

    public static ForegroundService getForegroundService() {
        return HOS247CordovaPlugin
                .getPlugin()
                .getForegroundService();
    }

    public static boolean checkSelfPermission(final String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static double kmToMi(final double km) {
        // Example: 10 km gives 6.21371 mi. Converting there and back multiplies the value by about
        // 0.999997, because 0.621371 × 1.60934 is not exactly 1.
        return km * 0.621371;
    }

    public static double miToKm(final double miles) {
        return miles * 1.60934;
    }

    /**
     * Checks only for Bluetooth LE hardware support, not whether Bluetooth is switched on.
     */
    public static boolean isBluetoothSupported() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled() {
        boolean result = false;

        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            // False when there is no adapter, when the adapter is off, or when any error occurs.
            result = adapter != null && adapter.isEnabled();
        } catch (Throwable t) {
            log.error("isBluetoothEnabled | catch", t);
        }

        return result;
    }

    public static boolean isGpsEnabled () {
        boolean result = false;

        try {
            LocationManager locationManager = getLocationManager();
            // Only the GPS provider is checked; the result is false if the manager is missing or
            // the check throws.
            result = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable t) {
            log.error("isGpsDisabled | catch", t);
        }

        return result;
    }

    public static boolean isEqualTrimmedIgnoreCase(final String string1, final String string2) {
        // Null counts as the empty string, so null equals "" and "  ". toLowerCase uses the
        // default locale.
        String s1 = string1 == null ? "" : string1.trim().toLowerCase();
        String s2 = string2 == null ? "" : string2.trim().toLowerCase();

        return s1.equals(s2);
    }

    public static String jsonArrayGetString(final JSONArray array, final int index) throws JSONException {
        // Returns null for a JSON null or an index with no value; otherwise it returns the element
        // through getString.
        if (array.isNull(index) || JSONObject.NULL.equals(array.opt(index))) {
            return null;
        }

        return array.getString(index);
    }

    public static void logToProdDebug(String tag, String message) {
        fireEvent(new LogEvent(tag, message));
    }

    public static long millisToNowFrom(long millis) {
        // Elapsed milliseconds since an epoch-millisecond timestamp; the result is negative for a
        // time in the future.
        return System.currentTimeMillis() - millis;
    }

    /**
     * Returns an uppercase, colon-separated address that BluetoothAdapter.checkBluetoothAddress
     * accepts, or null. Input that is already valid is returned unchanged; other input is cleaned,
     * regrouped and checked again.
     */
    public static String normalizeBtDeviceAddress(final String addr) {
        String nAddr = null;

        if (addr == null || addr.trim().isEmpty()) {
            return nAddr;
        }

        if (BluetoothAdapter.checkBluetoothAddress(addr)) {
            nAddr = addr;
        } else {
            StringBuilder rAddr = new StringBuilder();
            // NFD splits an accented letter into its base letter and a combining mark, so the next
            // step keeps the base letter and drops the mark.
            String cAddr = Normalizer.normalize(addr, Normalizer.Form.NFD);
            cAddr = cAddr.trim();
            // Strips separators and any other character that is not an ASCII letter or digit.
            cAddr = cAddr.replaceAll("[^a-zA-Z0-9]", "");
            cAddr = cAddr.toUpperCase();

            // Groups characters in pairs joined by ':'. Example: "aa-bb-cc-dd-ee-ff " becomes
            // "AABBCCDDEEFF"; the pairs at i = 0 to 8 are each followed by ':', and at i = 10
            // nextI equals the length 12, so "FF" is added without a colon, giving
            // "AA:BB:CC:DD:EE:FF". An odd length leaves a single character at the end.
            int i = 0;
            while (i<cAddr.length()) {
                final int nextI = i+2;

                if (nextI<cAddr.length()) {
                    rAddr.append(cAddr.substring(i, nextI)).append(":");
                } else if (nextI>=cAddr.length()) {
                    rAddr.append(cAddr.substring(i));
                }

                i = nextI;
            }
            log.trace("normalizeBtDeviceAddress | raw: " + addr + ", normalized: " + rAddr.toString());
            cAddr = rAddr.toString();

            // Rejects results that do not have six pairs or that contain non-hex letters, for
            // example 10 input digits or the letter G.
            if (BluetoothAdapter.checkBluetoothAddress(cAddr)) {
                nAddr = cAddr;
            } else {
                nAddr = null;
            }
        }

        return nAddr;

    }

    public static void onError(final String message, final CallbackContext cc) {
        onError(message, null, cc);
    }

    /**
     * When a throwable is given, its message is appended after " >> error: ". Errors raised by
     * cc.error are logged, not thrown.
     */
    public static void onError(final String message, final Throwable throwable, final CallbackContext cc) {
        if (cc == null) {
            return;
        }

        try {
            String msg = throwable != null ? message + " >> error: " + throwable.getMessage() : message;
            cc.error(msg);
        } catch (Throwable t) {
            log.error("onError", t);
        }
    }

    public static void onSuccess(final CallbackContext cc) {
        onSuccess(cc, null);
    }

    public static void onSuccess(final CallbackContext cc, final String result) {
        if (cc == null) {
            return;
        }

        try {
            // A null result sends success with no payload.
            if (result == null) {
                cc.success();
            } else {
                cc.success(result);
            }
        } catch (Throwable t) {
            log.error("onSuccess", t);
        }
    }

    /**
     * Example: a timestamp 2500 ms in the past gives 2.5.
     */
    public static double secToNowFrom(long millis) {
        return millisToNowFrom(millis) / 1000.0;
    }

    public static void sendBluetoothStatusUpdate () {
        // Reads the current state and fires BT_ENABLED or BT_DISABLED; a failed lookup reports
        // disabled.
        if (Util.isBluetoothEnabled()) {
            Util.fireEvent(new DeviceUpdateEvent(DeviceUpdateType.BT_ENABLED));
        } else {
            Util.fireEvent(new DeviceUpdateEvent(DeviceUpdateType.BT_DISABLED));
        }
    }

    public static void sendGpsStatusUpdate () {
        // Fires GPS_ENABLED or GPS_DISABLED from the current provider state; a failed lookup
        // reports disabled.
        if (Util.isGpsEnabled()) {
            Util.fireEvent(new DeviceUpdateEvent(DeviceUpdateType.GPS_ENABLED));
        } else {
            Util.fireEvent(new DeviceUpdateEvent(DeviceUpdateType.GPS_DISABLED));
        }
    }

    public static void setLogEldDebug(boolean logEldDebug) {
        Util.logEldDebug = logEldDebug;
    }
}
