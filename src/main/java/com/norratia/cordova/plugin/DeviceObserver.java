/*
 * Receives system broadcasts and, when the Bluetooth adapter state or the location providers
 * change, triggers the matching Bluetooth or GPS status update. Other actions are ignored, and any
 * error is logged instead of being thrown.
 */
package com.norratia.cordova.plugin;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.norratia.cordova.plugin.shared.Util;

import org.slf4j.Logger;

public class DeviceObserver extends BroadcastReceiver {

    private static final String TAG = "DeviceObserver";

    private static final Logger log = AppLogger.getLogger(TAG);

    public DeviceObserver() {
        super();
        log.debug("constructor");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            log.debug("onReceive | action: " + intent.getAction());

            final String action = intent.getAction();

            // A broadcast intent can have a null action, so both branches check for null before
            // comparing.
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                log.debug("_onReceive | BluetoothAdapter.ACTION_STATE_CHANGED");
                Util.sendBluetoothStatusUpdate();
            } else if (action != null && action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                log.debug("_onReceive | LocationManager.PROVIDERS_CHANGED_ACTION");
                Util.sendGpsStatusUpdate();
            }
        } catch (Throwable t) {
            DeviceObserver.log.error("onReceive | catch", t);
        }
    }
}
