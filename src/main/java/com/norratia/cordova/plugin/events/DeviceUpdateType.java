/*
 * Status values sent in DeviceUpdateEvent's updateType key, grouped as activation, Bluetooth, GPS
 * and permission states.
 */
package com.norratia.cordova.plugin.events;

public enum DeviceUpdateType {

    //Initial Plugin Activation Status
    ACTIVATED,
    ACTIVATE_FAILED,
    DEACTIVATED,

    BT_NOT_SUPPORTED,
    BT_ENABLED,
    BT_DISABLED,

    GPS_ENABLED,
    GPS_DISABLED,

    PERMISSION_DENIED,

}
