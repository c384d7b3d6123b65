/*
 * Declares what each ELD device implementation provides: status and identity queries,
 * configuration from EldConfig, connection and scanning, firmware upgrade, and start and stop
 * bound to a ForegroundService.
 */
package com.norratia.cordova.plugin.eld;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;

import java.io.File;

import org.slf4j.Logger;

public interface EldDevice {

    /**
     * Interface fields are implicitly public static final, so TAG and log are one constant logger
     * shared by every implementation.
     */
    String TAG = "EldDevice";
    Logger log = AppLogger.getLogger(TAG);

    enum EldConnectionType {
        Bluetooth, Cable
    }

    enum EldDeviceType {
        ST("ST"),
        PT("PT"),
        IX("IX");

        /**
         * Matches id exactly, case included, and returns null for an unknown id such as "st", so
         * callers must check for null.
         */
        public static EldDeviceType fromId(String id) {
            for (EldDeviceType type : values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }

            return null;
        }

        public final String id;

        EldDeviceType(String id) {
            this.id = id;
        }
    }

    EldUpdateEvent.EldDeviceInfo getDeviceInfo();

    EldDeviceType getDeviceType();

    boolean isEldConnected();

    boolean isEldSynced();

    void configure(EldConfig config);

    void connect(EldConnectionType connectionType, String deviceSerial);

    void disconnect();

    void startScan();

    void cancelScan();

    void upgradeFirmware(FirmwareDetails firmwareDetails, File firmwareFile);

    void cancelFirmwareUpgrade();

    void start(ForegroundService foregroundService);

    void stop();

}
