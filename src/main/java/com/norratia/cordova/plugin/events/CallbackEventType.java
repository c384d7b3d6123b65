/*
 * Top-level category that CallbackEvent writes under the eventType key, one per subclass.
 */
package com.norratia.cordova.plugin.events;

public enum CallbackEventType {

    ELD_UPDATE,
    DEVICE_UPDATE,
    GPS_UPDATE,
    ERROR,
    LOG_MESSAGE

}
