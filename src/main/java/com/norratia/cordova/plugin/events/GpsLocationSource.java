/*
 * Source tag stored in EldUpdate.gpsSource; GpsUpdateEvent always writes M.
 */
package com.norratia.cordova.plugin.events;

public enum GpsLocationSource {

    E,
    M

}
