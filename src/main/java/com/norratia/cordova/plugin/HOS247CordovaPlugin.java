/*
 * Runs the actions that the app's JavaScript sends through execute and routes each one to the ELD,
 * local DB, firmware or notification helpers. "activate" first stores its callback as the channel
 * for all later events. It then checks the runtime permissions and, if any is missing, asks for
 * them and resumes in onRequestPermissionResult. Activation starts the local DB once per process,
 * registers one receiver for Bluetooth and location-provider changes, and binds ForegroundService;
 * the service connection fires ACTIVATED. fireEvent sends keep-alive results on the stored
 * callback. The static sPlugin and the two scheduler managers let other code reach this instance
 * and shared executors until onDestroy shuts those executors down.
 */
package com.norratia.cordova.plugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import com.norratia.cordova.plugin.db.LocalDBHelper;
import com.norratia.cordova.plugin.eld.EldConfig;
import com.norratia.cordova.plugin.eld.EldDevice.EldDeviceType;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.CallbackEvent;
import com.norratia.cordova.plugin.events.DeviceUpdateEvent;
import com.norratia.cordova.plugin.events.DeviceUpdateType;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;
import com.norratia.cordova.plugin.firmware.FirmwareUpdater;
import com.norratia.cordova.plugin.shared.HandlerSchedulerManager;
import com.norratia.cordova.plugin.shared.NotificationHelper;
import com.norratia.cordova.plugin.shared.ScheduledThreadPoolManager;
import com.norratia.cordova.plugin.shared.Util;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;

/**
 * The class Cordova creates from res/xml/config.xml: runs the actions of the app's JavaScript and
 * sends every CallbackEvent back on the callback of "activate".
 */
public class HOS247CordovaPlugin extends CordovaPlugin {

    private static final String TAG = "HOS247CordovaPlugin";
    private static final Logger log = AppLogger.getLogger(TAG);

    /**
     * Only permission results carrying this code are handled in onRequestPermissionResult; results
     * of any other request are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 247;

    /**
     * Shared by every plugin instance and handed out through newHandlerScheduler and
     * newScheduledThreadPool; onDestroy shuts down whatever was created from them.
     */
    private static final HandlerSchedulerManager sHandlerSchedulerManager = new HandlerSchedulerManager();
    private static final ScheduledThreadPoolManager sScheduledThreadPoolManager = new ScheduledThreadPoolManager();

    /**
     * Set in pluginInitialize, so getPlugin returns null until Cordova has initialised an
     * instance; volatile so other threads see the latest instance.
     */
    private static volatile HOS247CordovaPlugin sPlugin;
    private static boolean sIsLocalDBStarted = false;

    /**
     * Callback of the most recent "activate"; it stays null until then, and fireEvent drops events
     * while it is null.
     */
    private volatile CallbackContext mEventCallback;
    /**
     * Set when the binding connects and cleared on unexpected disconnect or in deactivate;
     * deactivate treats non-null as "bound, so unbind".
     */
    private volatile ForegroundService mForegroundService;
    /**
     * Flipped by onPause/onResume and exposed through isInBackground.
     */
    private volatile boolean mIsInBackground = false;
    /**
     * Non-null exactly while the receiver is registered, so repeated activate calls register it
     * once and deactivate unregisters it once.
     */
    private DeviceObserver mDeviceObserver;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            log.debug("onServiceConnected | name: " + name);
            // The binder must be ForegroundService's own ForegroundBinder; any other binder type
            // throws ClassCastException here.
            mForegroundService = ((ForegroundService.ForegroundBinder) binder).getService();
            // ACTIVATED is fired here, once the service is actually bound, and not when activate
            // returns; the Bluetooth and GPS status updates follow it.
            Util.fireEvent(new DeviceUpdateEvent(DeviceUpdateType.ACTIVATED));
            Util.sendBluetoothStatusUpdate();
            Util.sendGpsStatusUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.debug("onServiceDisconnected | name: " + name);
            // Android calls this only when the bound service dies unexpectedly, not on
            // unbindService, so deactivate clears the field itself.
            mForegroundService = null;
        }
    };

    public static HOS247CordovaPlugin getPlugin() {
        return sPlugin;
    }

    public static HandlerSchedulerManager.HandlerScheduler newHandlerScheduler(String name) {
        return sHandlerSchedulerManager.newHandlerScheduler(name);
    }

    public static ScheduledThreadPoolManager.ScheduledThreadPoolWithTimeout newScheduledThreadPool(int corePoolSize, Integer defaultTimeout) {
        return sScheduledThreadPoolManager.newScheduledThreadPool(corePoolSize, defaultTimeout);
    }

    @Override
    protected void pluginInitialize() {
        log.info("pluginInitialize");
        sPlugin = this;
    }

    @Override
    public void onPause(boolean multitasking) {
        mIsInBackground = true;
    }

    @Override
    public void onResume(boolean multitasking) {
        mIsInBackground = false;
    }

    /**
     * Shuts down every scheduler and pool created through the static managers; the service binding
     * and receiver are left as they are.
     */
    @Override
    public void onDestroy() {
        log.info("onDestroy");
        sHandlerSchedulerManager.shutdownNow();
        sScheduledThreadPoolManager.shutdownNow();
    }

    public boolean isInBackground() {
        return mIsInBackground;
    }

    public ForegroundService getForegroundService() {
        return mForegroundService;
    }

    /**
     * Every event goes out as a JSON string on the single callback of "activate".
     */
    public void fireEvent(final CallbackEvent event) throws JSONException {
        // The volatile field is read once, so the null check and the send use the same callback
        // even if "activate" replaces it concurrently.
        CallbackContext callbackContext = mEventCallback;
        if (callbackContext == null) {
            log.debug("fireEvent | not activated, dropping event: " + event.getEventType());
            return;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, event.toJsonString());
        // Without keepCallback Cordova would release the JavaScript callback after the first
        // result, and later events would be lost.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Unknown actions return false, which Cordova reports to JavaScript as an invalid action;
     * every known action returns true. Cases that break get a plain success reply at the end.
     * Cases that return early (activate, the db actions, unknown eldScan type) answer in their own
     * way. Any Throwable becomes an error reply, or an ACTIVATE_FAILED event for activate.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        log.debug("execute | action: " + action);
        try {
            switch (action) {
                case "activate":
                    // Stored before the permission check, so PERMISSION_DENIED and ACTIVATE_FAILED
                    // events from the asynchronous path can still reach the caller.
                    mEventCallback = callbackContext;
                    if (hasPermissions()) {
                        activate();
                    } else {
                        // Asynchronous: the answer arrives in onRequestPermissionResult, which
                        // activates or fires PERMISSION_DENIED.
                        cordova.requestPermissions(this, PERMISSION_REQUEST_CODE, getPermissions());
                    }
                    // No success reply, because this callback stays open for events sent through
                    // fireEvent.
                    return true;
                case "deactivate":
                    deactivate();
                    break;
                case "eldScan": {
                    // args[0] is the device type id; an id fromId does not know is answered with
                    // an error before any scan starts, e.g. "XX" gives "eldScan | unknown
                    // deviceTypeId: XX".
                    String id = Util.jsonArrayGetString(args, 0);
                    EldDeviceType deviceType = EldDeviceType.fromId(id);
                    if (deviceType == null) {
                        Util.onError("eldScan | unknown deviceTypeId: " + id, callbackContext);
                        return true;
                    }
                    // args.getBoolean(1) throws JSONException when the flag is absent, which the
                    // catch turns into an error reply.
                    EldDeviceHelper.getEldDeviceHelper().scan(deviceType, args.getBoolean(1));
                    break;
                }
                case "eldConnect":
                    EldDeviceHelper.getEldDeviceHelper().connect(Util.jsonArrayGetString(args, 0),
                            Util.jsonArrayGetString(args, 1), Util.jsonArrayGetString(args, 2),
                            Util.jsonArrayGetString(args, 3), Util.jsonArrayGetString(args, 4));
                    break;
                case "eldDisconnect":
                    EldDeviceHelper.getEldDeviceHelper().disconnect();
                    break;
                case "eldConfigure":
                    EldDeviceHelper.getEldDeviceHelper().configure(EldConfig.fromJSON(args.getJSONObject(0)));
                    break;
                case "installFirmware": {
                    final FirmwareDetails fwDetails = new FirmwareDetails(Util.jsonArrayGetString(args, 0), Util.jsonArrayGetString(args, 1));
                    // Runs on Cordova's thread pool so execute returns at once; the success reply
                    // below only means the install was queued.
                    cordova.getThreadPool().execute(() -> FirmwareUpdater.installFirmwareUpdate(fwDetails));
                    break;
                }
                case "cancelFirmwareUpdate":
                    FirmwareUpdater.cancelFirmwareUpdate();
                    break;
                case "dbGetAllRecords":
                    // These helpers reply on callbackContext themselves, so the return skips the
                    // shared onSuccess.
                    LocalDBHelper.getLocalDBHelper().dbGetAllRecords(args, callbackContext);
                    return true;
                case "dbAppendRecords":
                    LocalDBHelper.getLocalDBHelper().dbAppendRecords(args, callbackContext);
                    return true;
                case "dbReadFile":
                    LocalDBHelper.getLocalDBHelper().dbReadFile(args, callbackContext);
                    return true;
                case "dbDrop":
                    LocalDBHelper.getLocalDBHelper().dbDrop(args, callbackContext);
                    return true;
                case "updateNotification":
                    NotificationHelper.getNotificationHelper().createOrUpdateForegroundServiceNotification(
                            Util.jsonArrayGetString(args, 0), Util.jsonArrayGetString(args, 1),
                            Util.jsonArrayGetString(args, 2), Util.jsonArrayGetString(args, 3));
                    break;
                case "cancelNotification":
                    NotificationHelper.getNotificationHelper().cancelForegroundServiceNotification();
                    break;
                case "showAlert":
                    NotificationHelper.getNotificationHelper().showAlertNotification(
                            Util.jsonArrayGetString(args, 0), Util.jsonArrayGetString(args, 1));
                    break;
                case "setLogEldDebug":
                    Util.setLogEldDebug(args.getBoolean(0));
                    break;
                default:
                    return false;
            }
            // Reached only by cases that break; a success here means the helper call returned
            // without throwing.
            Util.onSuccess(callbackContext);
        } catch (Throwable t) {
            log.error("execute | action: " + action + ", error: " + t.getMessage(), t);
            // The activate callback carries events, so its failure is sent as an event rather than
            // an error result.
            if ("activate".equals(action)) {
                Util.fireEvent(new DeviceUpdateEvent(DeviceUpdateType.ACTIVATE_FAILED, t.getMessage()));
            } else {
                Util.onError(t.getMessage(), callbackContext);
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // an empty result is a cancelled request, which grants nothing
        for (int result : grantResults.length > 0 ? grantResults : new int[]{PackageManager.PERMISSION_DENIED}) {
            // One result that is not granted stops the loop, fires PERMISSION_DENIED once and
            // skips activation; for example, {GRANTED, DENIED} is a denial.
            if (result != PackageManager.PERMISSION_GRANTED) {
                log.warn("onRequestPermissionResult | permission denied");
                Util.fireEvent(new DeviceUpdateEvent(DeviceUpdateType.PERMISSION_DENIED));
                return;
            }
        }
        // This runs outside execute's try, so activate's exceptions, such as a failed bind, must
        // be caught here and reported as ACTIVATE_FAILED.
        try {
            activate();
        } catch (Throwable t) {
            log.error("onRequestPermissionResult | activate failed: " + t.getMessage(), t);
            Util.fireEvent(new DeviceUpdateEvent(DeviceUpdateType.ACTIVATE_FAILED, t.getMessage()));
        }
    }

    private String[] getPermissions() {
        // From Android 12 (API 31), Bluetooth scanning and connecting are runtime permissions;
        // older versions need only the two location permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * All permissions must be held; one missing one makes execute request the whole list again.
     */
    private boolean hasPermissions() {
        for (String permission : getPermissions()) {
            if (!cordova.hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    private void activate() {
        log.info("activate");
        // Missing Bluetooth support is only reported; activation still goes on to start the DB and
        // bind the service.
        if (!Util.isBluetoothSupported()) {
            Util.fireEvent(new DeviceUpdateEvent(DeviceUpdateType.BT_NOT_SUPPORTED));
        }

        // LocalDBHelper lives as long as the process and may be started only once.
        if (!sIsLocalDBStarted) {
            LocalDBHelper.getLocalDBHelper().start();
            sIsLocalDBStarted = true;
        }

        Context context = cordova.getActivity();
        // Registered once per plugin instance; it watches Bluetooth on/off and location-provider
        // changes through the two actions below.
        if (mDeviceObserver == null) {
            mDeviceObserver = new DeviceObserver();
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            context.registerReceiver(mDeviceObserver, filter);
        }

        // BIND_AUTO_CREATE starts the service if needed. A false return means no binding will
        // come, so the exception turns into ACTIVATE_FAILED through the caller's catch.
        if (!context.bindService(new Intent(context, ForegroundService.class), mServiceConnection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("unable to bind ForegroundService");
        }
    }

    /**
     * Unbinds only when the service has connected, clears the field itself, unregisters the
     * receiver if one is registered, and always fires DEACTIVATED. The local DB stays started.
     */
    private void deactivate() {
        log.info("deactivate");
        Context context = cordova.getActivity();
        if (mForegroundService != null) {
            context.unbindService(mServiceConnection);
            mForegroundService = null;
        }
        if (mDeviceObserver != null) {
            context.unregisterReceiver(mDeviceObserver);
            mDeviceObserver = null;
        }
        Util.fireEvent(new DeviceUpdateEvent(DeviceUpdateType.DEACTIVATED));
    }
}
