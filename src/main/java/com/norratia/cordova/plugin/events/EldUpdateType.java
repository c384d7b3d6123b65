/*
 * Values written under updateType by EldUpdateEvent; each factory there uses exactly one of them,
 * and every constant has a factory.
 */
package com.norratia.cordova.plugin.events;

public enum EldUpdateType {

    ELD_CONNECTED,
    ELD_CONNECTING,
    ELD_CONNECTION_FAILED,
    ELD_DEVICE_INFO_UPDATE,
    ELD_DISCONNECTED,
    ELD_SCAN_COMPLETED,
    ELD_SYNCED,
    ELD_VIN_MISMATCH,
    NEW_ELD_EVENT,
    FW_INSTALL_STATUS,
    FW_INSTALL_SUCCESS,
    FW_INSTALL_FAILED,

}
