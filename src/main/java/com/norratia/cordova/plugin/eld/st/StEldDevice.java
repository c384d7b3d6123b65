/*
 * Drives an ST ELD as a singleton. It holds one StConnection, opens it through a one-thread
 * scheduler and opens and closes it on the UI thread. It sends setting, query and acknowledgement
 * commands built by StCommands. start must run before connect or getDeviceInfo, because it creates
 * the message listener that the connection and getDeviceInfo use, and it fills in the app name,
 * version and IMEI passed to the connection. A sync flag is set by getDeviceInfo and cleared by
 * disconnect. Commands sent while no device is connected are only logged.
 */
package com.norratia.cordova.plugin.eld.st;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.eld.EldConfig;
import com.norratia.cordova.plugin.eld.EldDevice;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;
import com.norratia.cordova.plugin.shared.ScheduledThreadPoolManager;
import com.norratia.cordova.plugin.shared.Util;
import com.norlera.library.infrastructure.communication.ftdi.StConnection;
import com.norlera.library.infrastructure.models.ReportMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class StEldDevice implements EldDevice {
    private static final String TAG = "StEldDevice";
    private static final Logger log = AppLogger.getLogger(TAG);
    private static final String AELD_HEADER = "AELD";
    /**
     * Takes the device id and a status code. For example, device id "123" with status 0 gives
     * "ACK;123;AELD;0\r\n".
     */
    private static final String ACK_COMMAND = "ACK;%1$s;AELD;%2$d\r\n";
    private static final int ACK_RESPONSE_SUCCESS = 0;

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static StEldDevice mInstance = new StEldDevice();
    /**
     * Writes date and time joined by a semicolon, in UTC because of the static block below. For
     * example, epoch millis 0 gives "19700101;000000".
     */
    private static SimpleDateFormat ST_COMMAND_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd;HHmmss", Locale.US);

    /**
     * Runs the delayed connect attempts and is also handed to the message listener in start.
     */
    private ScheduledThreadPoolManager.ScheduledThreadPoolWithTimeout mScheduler = HOS247CordovaPlugin.newScheduledThreadPool(1, 60000);
    private StMessageListener mMessageListener;
    private String mAppName = "HOS247";
    private String mAppVersion = "NA";
    private String mImei = "NA";
    private StConnection mStConnection = null;
    /**
     * Set by getDeviceInfo and cleared by disconnect. isEldSynced also requires a live connection.
     */
    private boolean mIsSynced = false;

    static {
        ST_COMMAND_TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static synchronized StEldDevice getStEldDevice() {
        return mInstance;
    }

    private StEldDevice() {
    }

    public void cancelFirmwareUpgrade() {
        log.debug("cancelFirmwareUpgrade | not supported for ST ELD, ignoring cancel firmware upgrade request");
    }

    public void cancelScan() {
        // not implemented
    }

    public void configure(EldConfig config) {
        // not implemented
    }

    /**
     * If a connection already exists, it is disconnected first and the new attempt waits 1000 ms.
     * That puts the connect step on the UI thread after the teardown that disconnect posts there.
     */
    public void connect(EldConnectionType connectionType, String macAddress) {
        log.debug("connect");
        long delay = 0;
        if (isEldConnected() || mStConnection != null) {
            log.debug("connect | already connected or mStConnection is not null, will disconnect before attempting to reconnect");
            disconnect();
            delay = 1000;
        }
        Runnable connectRunnable = () -> Util.getActivity().runOnUiThread(() -> {
            log.debug("connect | connecting to device");
            // A connection created in the meantime is kept, so no second StConnection is opened.
            if (mStConnection == null) {
                mStConnection = new StConnection(Util.getActivity(), mMessageListener, mAppName, mAppVersion, mImei, false, 2);
            }
            log.debug("connect | connection created");
        });
        mScheduler.schedule(connectRunnable, delay, TimeUnit.MILLISECONDS);
    }

    public void disconnect() {
        log.debug("disconnect");
        // Cleared before the null check, so the sync flag resets even when there is no connection.
        mIsSynced = false;
        if (mStConnection == null) {
            return;
        }
        if (!isEldConnected()) {
            log.warn("disconnect | already disconnected");
        }
        // The field is copied and nulled before the teardown. A second posted disconnect then sees
        // null and skips, and isEldConnected reports false at once.
        Util.getActivity().runOnUiThread(() -> {
            StConnection stConnection = mStConnection;
            if (stConnection != null) {
                mStConnection = null;
                stConnection.unregisterReceivers();
                stConnection.closeConnection(true);
            }
        });
    }

    public EldDeviceType getDeviceType() {
        return EldDeviceType.ST;
    }

    public boolean isEldConnected() {
        // A local copy, so the UI thread nulling the field between the check and the call cannot
        // cause a NullPointerException.
        StConnection stConnection = mStConnection;
        return stConnection != null && !stConnection.isDeviceNotConnected();
    }

    public boolean isEldSynced() {
        return isEldConnected() && mIsSynced;
    }

    /**
     * Calling this marks the device synced. It needs start to have run first, since the listener
     * comes from there.
     */
    public EldUpdateEvent.EldDeviceInfo getDeviceInfo() {
        mIsSynced = true;
        return mMessageListener.getDeviceInfo();
    }

    /**
     * If any lookup fails, the defaults "HOS247" and "NA" stay in place and the error is only
     * logged.
     */
    public void start(ForegroundService service) {
        log.debug("start");
        mMessageListener = StMessageListener.getStMessageListener(this, mScheduler);
        try {
            final Context context = Util.getApplicationContext();
            final TelephonyManager tm = Util.getSystemService(Context.TELEPHONY_SERVICE);
            mAppName = context.getPackageName();
            mAppVersion = context.getPackageManager().getPackageInfo(mAppName, 0).versionName;
            // The IMEI is read only when READ_PHONE_STATE is granted; otherwise it stays "NA".
            if (Util.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
                mImei = tm.getDeviceId();
            }
        } catch (Throwable e) {
            log.error("StEldDevice | error retrieving app info, will use default values", e);
        }
    }

    public void startScan() {
        // not implemented
    }

    public void stop() {
        // Posts to the UI thread; disconnect then posts its teardown there again.
        Util.getActivity().runOnUiThread(() -> {
            log.debug("stop");
            StEldDevice.this.disconnect();
        });
    }

    public void upgradeFirmware(FirmwareDetails firmwareDetails, File firmwareFile) {
        log.debug("upgradeFirmware");
        // Any failure, including a NullPointerException when no connection exists, is rethrown as
        // a RuntimeException that keeps the cause.
        try {
            mStConnection.startFirmwareUpdate(firmwareFile.getPath());
        } catch (Throwable e) {
            throw new RuntimeException("upgradeFirmware | catch | error: " + e.getMessage(), e);
        }
    }

    private boolean isSynced() {
        return EldDeviceHelper.getEldDeviceHelper().isSynced();
    }

    void sendCommandGetAckSetting() {
        sendCommand(StCommands.createCommand(StCommands.ACK_SETTING));
    }

    void sendCommandGetCanBaudRate() {
        sendCommand(StCommands.createCommand(StCommands.CAN_BAUD_RATE));
    }

    void sendCommandGetDateTime() {
        sendCommand(StCommands.createCommand(StCommands.DATE_TIME));
    }

    void sendCommandGetMemoryRecordingSetting() {
        sendCommand(StCommands.createCommand(StCommands.MEMORY_RECORDING_SETTING));
    }

    void sendCommandGetOdometer() {
        sendCommand(StCommands.createCommand(StCommands.ODOMETER));
    }

    void sendCommandGetReportInterval() {
        sendCommand(StCommands.createCommand(StCommands.RPT_INTERVAL));
    }

    void sendCommandGetRs232BaudRate() {
        sendCommand(StCommands.createCommand(StCommands.RS232_BAUD_RATE));
    }

    void sendCommandGetVehicleProtocol() {
        sendCommand(StCommands.createCommand(StCommands.VEHICLE_PROTOCOL));
    }

    void sendCommandGetFwVersion() {
        sendCommand(StCommands.createCommand(StCommands.REQ_FW_VERSION));
    }

    void sendCommandGetVin() {
        sendCommand(StCommands.createCommand(StCommands.VIN));
    }

    void sendCommandClearMemory() {
        sendCommand(StCommands.createCommand(StCommands.CLEAR_MEMORY));
    }

    void sendCommandGoDownload() {
        sendCommand(StCommands.createCommand(StCommands.GO_DOWNLOAD));
    }

    void sendCommandResetDevice() {
        sendCommand(StCommands.createCommand(StCommands.RESET_DEVICE));
    }

    void sendCommandSetAckSetting(boolean value) {
        // Sends "1" to enable and "0" to disable, for example "$ACK=1\r\n".
        sendCommand(StCommands.createCommand(StCommands.ACK_SETTING, (value ? "1" : "0")));
    }

    void sendCommandSetCanBaudRate(int value) {
        sendCommand(StCommands.createCommand(StCommands.CAN_BAUD_RATE, Integer.toString(value)));
    }

    /**
     * Takes epoch milliseconds and sends them formatted in UTC, for example
     * "$DATETIME=19700101;000000\r\n" for 0.
     */
    void sendCommandSetDateTime(long value) {
        sendCommand(StCommands.createCommand(StCommands.DATE_TIME, ST_COMMAND_TIMESTAMP_FORMAT.format(value)));
    }

    void sendCommandSetMemoryRecordingSetting(boolean value) {
        // The mapping is reversed: true sends "0" and false sends "1".
        sendCommand(StCommands.createCommand(StCommands.MEMORY_RECORDING_SETTING, (value ? "0" : "1")));
    }

    void sendCommandSetOdometer(int value) {
        sendCommand(StCommands.createCommand(StCommands.ODOMETER, Integer.toString(value)));
    }

    void sendCommandSetReportInterval(int value) {
        sendCommand(StCommands.createCommand(StCommands.RPT_INTERVAL, Integer.toString(value)));
    }

    void sendCommandSetRs232BaudRate(int value) {
        sendCommand(StCommands.createCommand(StCommands.RS232_BAUD_RATE, Integer.toString(value)));
    }

    void sendCommandSetVehicleProtocol(int value) {
        sendCommand(StCommands.createCommand(StCommands.VEHICLE_PROTOCOL, Integer.toString(value)));
    }

    /**
     * Null is rejected. The VIN is upper-cased, so "abc" gives "$VIN=ABC\r\n". An empty VIN
     * becomes the query "$VIN\r\n".
     */
    void sendCommandSetVin(String value) {
        if (value == null) {
            throw new IllegalArgumentException("sendCommandSetVin | vin was null");
        }
        sendCommand(StCommands.createCommand(StCommands.VIN, value.toUpperCase()));
    }

    /**
     * Only reports whose trimmed header equals "AELD", ignoring case, are acknowledged; all other
     * reports get no reply.
     */
    void sendAck(ReportMessage reportMessage) {
        final String header = reportMessage.getHeader();
        if (AELD_HEADER.equalsIgnoreCase(header.trim())) {
            final String ackCommand = String.format(Locale.US, ACK_COMMAND, reportMessage.getDeviceId(), ACK_RESPONSE_SUCCESS);
            sendCommand(ackCommand);
        }
    }

    /**
     * Commands are dropped with a debug log when no device is connected. Send errors are logged
     * and not thrown, so callers never learn whether a command was delivered.
     */
    private void sendCommand(String command) {
        if (isEldConnected()) {
            try {
                log.debug("sendCommand | command: " + command);
                mStConnection.sendCommand(command);
            } catch (Throwable e) {
                log.error("sendCommand | catch | command: " + command, e);
            }
        } else {
            log.debug("sendCommand | not connected | command: " + command);
        }
    }
}
