/*
 * Error categories written under ErrorEvent's errorType key.
 */
package com.norratia.cordova.plugin.events;

public enum ErrorType {

    GENERIC,
    ELD_DEVICE_ERROR,

}
