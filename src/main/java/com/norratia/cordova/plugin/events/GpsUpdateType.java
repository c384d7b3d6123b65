/*
 * Kind of GPS update written under GpsUpdateEvent's updateType key.
 */
package com.norratia.cordova.plugin.events;

public enum GpsUpdateType {

    PERIODIC,
    OTHER

}
