/*
 * Adapts the PT tracker SDK to the EldDevice interface through one instance that is created
 * eagerly. A Cable connection goes straight to PtEldConnection.connectUsb. Any other connection
 * type first runs a PtTrackerScanner search, whose listener schedules connectBT 100 ms after a
 * tracker is found and reports a failed connection when none is. Full scans are turned into
 * EldTracker lists for EldDeviceHelper. Connection state, device info and firmware upgrades are
 * delegated to the shared PtEldConnection, and one repeating DTC task is kept, replaced on each
 * restart and cancelled on disconnect.
 */
package com.norratia.cordova.plugin.eld.pt;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.eld.EldConfig;
import com.norratia.cordova.plugin.eld.EldDevice;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;
import com.norratia.cordova.plugin.shared.HandlerSchedulerManager;
import com.norratia.cordova.plugin.shared.Util;
import com.pt.sdk.Sdk;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class PtEldDevice implements EldDevice {

    private static final String TAG = PtEldDevice.class.getSimpleName();
    /**
     * TAG is not a compile-time constant, so it must be initialized before mInstance constructs
     * the object and this initializer reads it; static fields initialize in textual order, and TAG
     * comes first.
     */
    final HandlerSchedulerManager.HandlerScheduler mScheduler = HOS247CordovaPlugin.newHandlerScheduler(TAG);
    private static final Logger log = AppLogger.getLogger(TAG);
    private final PtEldConnection mConnection = PtEldConnection.getInstance();
    private final PtTrackerScanner mScanner;
    /**
     * Built when the class is initialized, so the constructor's SDK setup and its
     * Util.getActivity() call run at that point; it must stay below TAG for the reason given on
     * mScheduler.
     */
    private static PtEldDevice mInstance = new PtEldDevice();
    /**
     * Handle of the repeating DTC task, or null when none is scheduled, which keeps at most one
     * running at a time.
     */
    private HandlerSchedulerManager.HandlerThreadTask mDtcRefreshFuture = null;

    public static synchronized PtEldDevice getPtEldDevice() {
        return mInstance;
    }

    private PtEldDevice() {
        Sdk.getInstance().initialize(Util.getActivity());
        Sdk.getInstance().setApiKey("YOUR_PT_SDK_API_KEY");

        // Both listener callbacks end in EldDeviceHelper, either directly or after a Bluetooth
        // connect attempt.
        mScanner = new PtTrackerScanner(new PtTrackerScanner.ScanResultListener() {
            @Override
            public void onScanForDeviceCompleted(String deviceTag, PtUtil.PtTracker ptTracker) {
                eldDebug("onScanForDeviceCompleted | device found: " + (ptTracker != null));

                if (ptTracker != null) {
                    // The connect is queued on the scheduler 100 ms later, so it runs outside the
                    // scan callback; a connect that throws is handled inside connectBT.
                    mScheduler.schedule("onScanForDeviceCompleted", () -> connectBT(deviceTag, ptTracker), 100);
                } else {
                    // A null tracker means the scan timed out or failed without a match.
                    EldDeviceHelper.getEldDeviceHelper().processConnectionFailed();
                }
            }

            @Override
            public void onScanAllCompleted(List<PtUtil.PtTracker> ptTrackers) {
                eldDebug("onScanAllCompleted | # found: " + ptTrackers.size() + ", addresses: " + trackerListToString(ptTrackers));

                // Each tracker is reduced to its name and address; the name is null when the scan
                // record had none.
                List<EldUpdateEvent.EldTracker> eldTrackers = new ArrayList<>();
                for (PtUtil.PtTracker tracker : ptTrackers) {
                    eldTrackers.add(new EldUpdateEvent.EldTracker(tracker.name, tracker.address));
                }
                EldDeviceHelper.getEldDeviceHelper().processScanCompleted(eldTrackers);
            }
        });
    }

    @Override
    public void cancelFirmwareUpgrade() {
        eldDebug("cancelFirmwareUpgrade");
        mConnection.cancelFirmwareUpgrade();
    }

    @Override
    public void configure(EldConfig eldConfig) {
        if (!isEldSynced()) {
            log.warn("configure | method called when device is not connected and synced.");
            return;
        }
    }

    @Override
    public void connect(EldConnectionType connectionType, String deviceTag) {
        eldDebug("connect | connectionType: " + connectionType + ", deviceTag: " + deviceTag);
        // Any type other than Cable, including null, takes the Bluetooth path; scanForDevice
        // throws IllegalArgumentException for a tag shorter than four characters, and that
        // exception propagates to the caller.
        if (connectionType == EldConnectionType.Cable) {
            connectUSB(deviceTag);
        } else {
            mScanner.scanForDevice(deviceTag);
        }
    }

    @Override
    public void disconnect() {
        eldDebug("disconnect");
        // When already disconnected this is a no-op, so the helper is not notified a second time.
        if (!mConnection.isConnected()) {
            log.debug("disconnect | already disconnected");
            return;
        }

        // The repeating DTC request is stopped before the connection goes away.
        cancelDtcUpdates();

        // The helper is told before closing, because closing drops the device info by which it
        // recognises a VIN mismatch. A failed close is logged and swallowed.
        EldDeviceHelper.getEldDeviceHelper().processDisconnected();
        try {
            mConnection.close();
        } catch (Throwable t) {
            eldError("disconnect | mConnection.close() | catch | error: " + t.getMessage(), t);
        }
    }

    @Override
    public EldDeviceType getDeviceType() {
        return EldDeviceType.PT;
    }

    @Override
    public boolean isEldConnected() {
        return mConnection.isConnected();
    }

    @Override
    public boolean isEldSynced() {
        return mConnection.isSynced();
    }

    @Override
    public EldUpdateEvent.EldDeviceInfo getDeviceInfo() {
        return mConnection.getDeviceInfo();
    }

    @Override
    public void startScan() {
        eldDebug("startScan");
        // Errors raised while starting the scan are logged and not rethrown.
        try {
            mScanner.scanAll();
        } catch (Throwable t) {
            eldError("startScan | catch", t);
        }
    }

    @Override
    public void cancelScan() {
        eldDebug("cancelScan");
        // stopScan also cancels the scan timeout, so a stopped scan does not end with a timeout
        // report.
        mScanner.stopScan();
    }

    @Override
    public void start(ForegroundService foregroundService) {
        // Nothing is set up here; connections are made only through connect.
        eldDebug("start");
    }

    @Override
    public void stop() {
        eldDebug("stop");
        // Stopping is the same as disconnecting.
        disconnect();
    }

    @Override
    public void upgradeFirmware(FirmwareDetails firmwareDetails, File firmwareFile) {
        eldDebug("upgradeFirmware | fwVersion: " + (firmwareDetails == null ? null : firmwareDetails.getFwVersion()));
        try {
            // The whole file is read into memory, in an array sized from its length at this
            // moment; readFully throws EOFException if fewer bytes can be read.
            byte[] fileContent = new byte[(int) firmwareFile.length()];

            //create a new FileInputStream object
            DataInputStream inputStream = new DataInputStream(new FileInputStream(firmwareFile));

            // read the contents of the file
            try {
                inputStream.readFully(fileContent);
            } finally {
                inputStream.close();
            }

            // Only the file name and bytes are passed on; firmwareDetails is used for logging
            // alone.
            mConnection.upgradeFirmware(firmwareFile.getName(), fileContent);
        } catch (Throwable t) {
            // Every failure, whether in reading the file or in starting the upgrade, is rethrown
            // unchecked with the cause kept.
            throw new RuntimeException("upgradeFirmware | catch | error: " + t.getMessage(), t);
        }
    }

    private String trackerListToString(List<PtUtil.PtTracker> ptTrackers) {
        // Builds "[a, b, c]" from the addresses; the length check is true only once an address
        // follows "[", so separators go between entries, and an empty list gives "[]".
        StringBuilder result = new StringBuilder("[");
        for (PtUtil.PtTracker tracker : ptTrackers) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append(tracker.address);
        }
        result.append("]");
        return result.toString();
    }

    private void pingPT() {
        try {
            if (isEldSynced()) {
                log.debug("pingPT | checking for upgrade");
                log.debug("pingPT | isUpgradeAvailable: " + mConnection.isFirmwareUpgradeAvailable());
            } else {
                log.debug("pingPT | device not connected, will not perform ping");
            }
        } catch (Throwable t) {
            eldError("pingPT | catch", t);
        }
    }

    /**
     * Cancelling first keeps only one task repeating; dtcRequest runs at once, with a delay of 0,
     * and then every interval.
     */
    void startDtcUpdates(Runnable dtcRequest, long interval) {
        cancelDtcUpdates();
        mDtcRefreshFuture = mScheduler.scheduleAtFixedRate("DtcRefresh", dtcRequest, 0, interval);
    }

    private void cancelDtcUpdates() {
        if (mDtcRefreshFuture != null) {
            log.debug("cancelDtcUpdates");
            // The handle is cleared so that a later start or disconnect does not cancel the same
            // task again.
            mDtcRefreshFuture.cancel();
            mDtcRefreshFuture = null;
        }
    }

    private void connectUSB(String deviceTag) {
        try {
            log.debug("connectUSB");

            // A false return and a thrown error both end in processConnectionFailed; only the
            // thrown case also closes the connection.
            boolean success = mConnection.connectUsb(deviceTag, false);
            if (!success) {
                EldDeviceHelper.getEldDeviceHelper().processConnectionFailed();
            }
        } catch (Throwable t) {
            eldError("connectUSB | catch | Throwable: " + t.getMessage(), t);
            EldDeviceHelper.getEldDeviceHelper().processConnectionFailed();
            mConnection.close();
        }
    }

    private void connectBT(String deviceTag, PtUtil.PtTracker ptTracker) {
        try {
            log.debug("connectBT | address: " + ptTracker.address);

            // Success is not reported from here; only a thrown error leads to failure handling and
            // closing.
            mConnection.connectBt(deviceTag, ptTracker.address);
        } catch (Throwable t) {
            eldError("connectUSB | catch | Throwable: " + t.getMessage(), t);
            EldDeviceHelper.getEldDeviceHelper().processConnectionFailed();
            mConnection.close();
        }
    }

    /**
     * Every debug message goes both to the logger and to Util.eldProdDebug.
     */
    private static void eldDebug(String message) {
        log.debug(message);
        Util.eldProdDebug(message);
    }

    /**
     * Errors reach Util.eldProdDebug with an "ERROR | " prefix and without the stack trace, which
     * only the logger receives.
     */
    private static void eldError(String message, Throwable t) {
        log.error(message, t);
        Util.eldProdDebug("ERROR | " + message);
    }
}
