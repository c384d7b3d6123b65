/*
 * Drives a Bluetooth ELD through the library's EldManager as a single shared instance: it scans,
 * connects, reads the device's cached event records by sequence number, deletes the ones already
 * read, turns live and cached records into EldUpdate events for EldDeviceHelper, and reports
 * firmware-update progress to FirmwareUpdater. Public entry points and every library callback only
 * schedule work on mScheduler, so the fields below are read and written inside tasks run by that
 * one scheduler. A connect runs as a scan, then a scan result, then connectToEld with retries,
 * then a connection-state callback; onEldConnected then starts a 500 ms monitor that paces record
 * requests and deletions. start() builds the callbacks that are handed to EldManager, so it has to
 * run before connect(), startScan() or upgradeFirmware().
 */
package com.norratia.cordova.plugin.eld.sollaria;

import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.eld.EldConfig;
import com.norratia.cordova.plugin.eld.EldDevice;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.EldUpdate;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.events.GpsLocationSource;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;
import com.norratia.cordova.plugin.firmware.FirmwareUpdater;
import com.norratia.cordova.plugin.shared.HandlerSchedulerManager;
import com.norratia.cordova.plugin.shared.Util;
import com.sollaria.eldblelib.EldBleConnectionStateChangeCallback;
import com.sollaria.eldblelib.EldBleDataCallback;
import com.sollaria.eldblelib.EldBleError;
import com.sollaria.eldblelib.EldBleScanCallback;
import com.sollaria.eldblelib.EldBroadcast;
import com.sollaria.eldblelib.EldBroadcastTypes;
import com.sollaria.eldblelib.EldBufferRecord;
import com.sollaria.eldblelib.EldCachedDataRecord;
import com.sollaria.eldblelib.EldCachedDataRecordTypes;
import com.sollaria.eldblelib.EldCachedEngineoffRecord;
import com.sollaria.eldblelib.EldCachedEngineonRecord;
import com.sollaria.eldblelib.EldCachedMotionStartRecord;
import com.sollaria.eldblelib.EldCachedMotionStopRecord;
import com.sollaria.eldblelib.EldCachedPeriodicRecord;
import com.sollaria.eldblelib.EldDataRecord;
import com.sollaria.eldblelib.EldFirmwareUpdateCallback;
import com.sollaria.eldblelib.EldManager;
import com.sollaria.eldblelib.EldRawDiagnosticRecord;
import com.sollaria.eldblelib.EldScanObject;
import com.sollaria.eldblelib.SollariaEldTracker;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/*
 * EldDevice implementation for SollaRia ELD devices.
*/
public class SollariaEldDevice implements EldDevice {
    private static final String TAG = SollariaEldDevice.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);
    /**
     * Built when the class is first loaded, and its constructor asks Util for the application
     * context, so that context must already be available by then.
     */
    private static SollariaEldDevice mInstance = new SollariaEldDevice();
    private static final String API_KEY = "123456789A";
    /**
     * Milliseconds (50 s) between an "update completed" notification and the reconnect. It also
     * scales the reconnect progress bar, and the final sync check waits 50000 / 5 * 2 = 20000 ms
     * more.
     */
    private static final int FW_UPDATE_RECONNECT_DELAY = 50000;
    /**
     * connectToEld checks the counter before incrementing it and gives up only when it exceeds
     * this value. With 5, that is one first call plus six retries one second apart.
     */
    private static final int MAX_NUM_CONNECTION_ATTEMPTS = 5;
    /**
     * Cached sequence numbers wrap modulo this value: after 65534 the next requested sequence is
     * 0.
     */
    private static final int CACHED_RECORD_BUFFER_LENGTH = 65535;
    /** The records subscribed to on connect, and again when no firmware update runs. */
    private static final EnumSet<EldBroadcastTypes> SUBSCRIBED_RECORD_TYPES = EnumSet.of(EldBroadcastTypes.ELD_CACHED_RECORD, EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD, EldBroadcastTypes.ELD_DATA_RECORD, EldBroadcastTypes.ELD_BUFFER_RECORD);

    public static SollariaEldDevice getSollariaEldDevice() {
        return mInstance;
    }

    private SollariaEldDevice() {
        mEldManager = EldManager.GetEldManager(Util.getApplicationContext(), API_KEY);
    }

    final private EldManager mEldManager;
    /**
     * The four callbacks are created in start() and only forward to mScheduler; they stay null
     * until start() runs.
     */
    private EldBleDataCallback mBleDataCallback;
    private EldBleConnectionStateChangeCallback mBleConnectionStateChangeCallback;
    private EldBleScanCallback mBleScanCallback;
    private EldFirmwareUpdateCallback mFirmwareUpdateCallback;

    /**
     * Pacer period in milliseconds, from an interval that EldDeviceHelper gives in seconds.
     */
    final private Util.Pacer mPerEventPacer = new Util.Pacer(EldDeviceHelper.PER_EVENT_UPDATE_INTERVAL * 1000L);
    /**
     * The one scheduler that runs every state-changing task of this class, including the library
     * callbacks.
     */
    final private HandlerSchedulerManager.HandlerScheduler mScheduler = HOS247CordovaPlugin.newHandlerScheduler(TAG);

    /**
     * Replaced, never edited in place, through the with... copies; reset to empty by
     * onEldDisconnected, which also drops the MAC address.
     */
    private EldUpdateEvent.EldDeviceInfo mDeviceInfo = EldUpdateEvent.EldDeviceInfo.getEmpty();
    /**
     * Set while a scan runs; cleared by a scan result, by a 7 s timer, or when ScanForElds throws.
     * While set, _connect and _startScan return without action.
     */
    private boolean mIsScanning = false;
    /**
     * True when the running scan only has to report trackers (startScan), false when it has to
     * connect (_connect).
     */
    private boolean mScanOnly = false;
    /**
     * Last cached sequence received since connect; -1 means none yet, so the next request starts
     * at the buffer's start sequence.
     */
    private int mLastReceivedSeq = -1;
    private int mLastReqSeq = -1;
    /**
     * Time of the last request attempt, updated even when there was nothing to request; the
     * monitor uses it to wait 1 s between attempts.
     */
    private long mLastReqTime = -1;
    /**
     * Range passed to the last DeleteRecord call and the time of the last deletion attempt; -1
     * until the first one.
     */
    private int mLastDelStartSeq = -1;
    private int mLastDelEndSeq = -1;
    private long mLastDelTime = -1;
    private int mNumConnectionAttempts = 0;
    /**
     * Non-null exactly while connected; it also separates live updates (at or after this time)
     * from older cached ones.
     */
    private Long mConnectionTime = null;
    private HandlerSchedulerManager.HandlerThreadTask mMonitorConnectedDeviceTask = null;
    /**
     * Start and end sequence numbers of the records stored on the device; null after connect,
     * disconnect or update start until a buffer record arrives.
     */
    private EldBufferRecord mLastBufferRecord = null;
    /**
     * Non-null while a firmware update is being tracked; the first sync afterwards checks the
     * version and clears it.
     */
    private Integer mFirmwareUpdateTotalBytes = null;
    /**
     * Count of "bytes uploaded" notifications; when a byte count can't be parsed, the upload is
     * estimated as count times 1024.
     */
    private Integer mFirmwareUpdateCounter = 0;
    private String mFirmwareUpdateVersion = null;
    /**
     * Wall-clock time at which the post-update reconnect is due; the reconnect progress is
     * measured against it.
     */
    private Long mFirmwareUpdateReconnectTime = null;

    @Override
    public void cancelFirmwareUpgrade() {
        log.debug("cancelFirmwareUpgrade | not supported for SollaRia ELD, ignoring cancel firmware upgrade request");
    }

    @Override
    public void cancelScan() {
        log.debug("cancelScan | not implemented for SollaRia ELD");
    }

    @Override
    public void configure(EldConfig config) {
        log.debug("configure | not implemented for SollaRia ELD");
    }

    @Override
    public void connect(EldConnectionType eldConnectionType, String eldMacAddress) {
        // Only the MAC address is used. The work runs later on mScheduler, so this returns before
        // any scan starts.
        mScheduler.schedule("connect", () -> _connect(eldMacAddress));
    }

    @Override
    public void disconnect() {
        // Only schedules _disconnect. When called from inside a scheduler task, the teardown
        // happens in a later task.
        mScheduler.schedule("disconnect", this::_disconnect);
    }

    @Override
    public EldDeviceType getDeviceType() {
        return EldDeviceType.IX;
    }

    @Override
    public boolean isEldConnected() {
        // mConnectionTime is set by onEldConnected when the connection callback reports
        // STATE_CONNECTED, and cleared by onEldDisconnected.
        return mConnectionTime != null;
    }

    @Override
    public boolean isEldSynced() {
        // Sync data is added to mDeviceInfo by processLiveDataRecord on the first valid live
        // record after connect; a disconnect empties mDeviceInfo again.
        return mDeviceInfo.hasSyncData() && isEldConnected();
    }

    @Override
    public EldUpdateEvent.EldDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public void startScan() {
        // The flag is set in the same task that starts the scan, so _onScanResult reports the
        // trackers instead of connecting.
        mScheduler.schedule("startScan", () -> { mScanOnly = true; _startScan(); });
    }

    @Override
    public void start(ForegroundService foregroundService) {
        log.debug("start");

        // Each callback schedules its handler instead of running it, so library threads never read
        // or write this object's fields directly.
        mBleDataCallback = new EldBleDataCallback() {
            @Override
            public void OnDataRecord(EldBroadcast broadcastRecord, EldBroadcastTypes type) {
                mScheduler.schedule("OnDataRecord", () -> _onDataRecord(broadcastRecord, type));
            }
        };

        mBleConnectionStateChangeCallback = new EldBleConnectionStateChangeCallback() {
            @Override
            public void onConnectionStateChange(int newState) {
                mScheduler.schedule("onConnectionStateChange", () -> _onConnectionStateChange(newState));
            }
        };

        mBleScanCallback = new EldBleScanCallback() {
            @Override
            public void onScanResult(ArrayList<EldScanObject> arrayList) {
                mScheduler.schedule("onScanResult", () -> _onScanResult(arrayList));
            }
        };

        mFirmwareUpdateCallback = new EldFirmwareUpdateCallback() {
            @Override
            public void onUpdateNotification(String notification) {
                mScheduler.schedule("onUpdateNotification", () -> _onFirmwareUpdateNotification(notification));
            }
        };
    }

    @Override
    public void stop() {
        log.debug("stop");
    }

    @Override
    public void upgradeFirmware(FirmwareDetails fwDetails, File fwFile) {
        // Only the version string from fwDetails reaches the library; the file is passed to
        // StartUpdate by no call here.
        mScheduler.schedule("upgradeFirmware", () -> _upgradeFirmware(fwDetails));
    }

    private void _onScanResult(ArrayList<EldScanObject> arrayList) {
        try {
            // Cleared first so that a new scan or connect can start, even if the rest of this
            // method throws.
            mIsScanning = false;
            if (arrayList == null) {
                // A null result is treated as empty, so a scan-only request still reports an empty
                // tracker list.
                arrayList = new ArrayList<>();
            }

            List<SollariaEldTracker> trackers = SollariaEldTracker.fromEldScanObjectList(arrayList);
            log.debug("_onScanResult | # found: " + trackers.size() + ", addresses: " + trackerListToString(trackers));

            // A scan started by startScan() only reports the trackers found; one started by
            // _connect() goes on to connect.
            if (mScanOnly) {
                mScanOnly = false;
                List<EldUpdateEvent.EldTracker> eldTrackers = new ArrayList<>();
                for (SollariaEldTracker t : trackers) {
                    eldTrackers.add(new EldUpdateEvent.EldTracker(t.getDeviceId(), t.getAddress()));
                }
                EldDeviceHelper.getEldDeviceHelper().processScanCompleted(eldTrackers);
                return;
            }

            if (trackers.isEmpty()) {
                log.debug("_onScanResult | no ELD devices found during scan");
                return;
            }

            log.debug("_onScanResult | trying to connect to address: " + mDeviceInfo.macAddress);

            SollariaEldTracker tracker = null;

            // The stored address goes through Util.normalizeBtDeviceAddress and is then matched
            // case-insensitively against each tracker's address; the first match wins.
            if (mDeviceInfo.macAddress != null) { // an expected device MAC address was specified
                for (SollariaEldTracker t : trackers) {
                    if (t.getAddress().equalsIgnoreCase(Util.normalizeBtDeviceAddress(mDeviceInfo.macAddress))) {
                        tracker = t;
                        break;
                    }
                }
            } else if (!trackers.isEmpty()){ // no expected device MAC address, just connect to the first one
                tracker = trackers.get(0);
            }

            // The exception is caught by this method's own catch block and only logged, so a
            // missing device ends this connect attempt without a retry.
            if (tracker == null) {
                throw new RuntimeException("ELD device with address '" + mDeviceInfo.macAddress + "' was not found. Devices in range: " + trackerListToString(trackers));
            }

            final SollariaEldTracker finalTracker = tracker;
            log.trace("_onScanResult | tracker address: " + finalTracker.getAddress());

            // schedule connection attempt in 2 seconds
            mScheduler.schedule("_onScanResult|connectToEld", () -> connectToEld(finalTracker), 2000);
        } catch (Throwable t) {
            // Any failure here is logged only; mIsScanning is already false, so a later connect
            // can scan again.
            log.error("_onScanResult | catch | error: " + t.getMessage(), t);
        }
    }

    private void _onConnectionStateChange(int newState) {
        log.debug("_onConnectionStateChange | newState: " + newState);
        switch (newState) {
            // States other than connected and disconnected fall through and are only logged.
            case (BluetoothGatt.STATE_CONNECTED): {
                try {
                    // State is updated before the helper is notified, so isEldConnected() is
                    // already true when processConnected runs.
                    onEldConnected();
                    EldDeviceHelper.getEldDeviceHelper().processConnected();
                } catch (Throwable t) {
                    log.error("_onConnectionStateChange | catch | error: " + t.getMessage(), t);
                }
                break;
            }
            case (BluetoothGatt.STATE_DISCONNECTED): {
                try {
                    // disconnect() only schedules _disconnect, so local state is cleared in a
                    // later task, while processDisconnected is reported right away.
                    if (isEldConnected()) {
                        disconnect();
                    }
                    EldDeviceHelper.getEldDeviceHelper().processDisconnected();
                } catch (Throwable t) {
                    log.error("_onConnectionStateChange | catch | error: " + t.getMessage(), t);
                }
                break;
            }
        }
    }

    private void _onDataRecord(EldBroadcast broadcastRecord, EldBroadcastTypes type) {
        if (broadcastRecord == null) {
            // A new exception is passed only to give the log a stack trace.
            log.error("_onDataRecord | record is null", new RuntimeException());
            return;
        }

        try {
            log.trace("_onDataRecord | type: " + type + ", raw: " + broadcastRecord.getBroadcastString());
            // Any record, whatever its type, counts as a heartbeat.
            EldDeviceHelper.getEldDeviceHelper().processHeartbeat();
            // The type argument chooses the cast; if it doesn't match the record's class, the
            // ClassCastException is caught and logged below.
            if (type == EldBroadcastTypes.ELD_DATA_RECORD) {
                EldDataRecord record = (EldDataRecord) broadcastRecord;
                processLiveDataRecord(record);
            } else if (type == EldBroadcastTypes.ELD_CACHED_RECORD) {
                EldCachedDataRecord record = (EldCachedDataRecord) broadcastRecord;
                processCachedRecord(record);
            } else if (type == EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD) {
                EldRawDiagnosticRecord record = (EldRawDiagnosticRecord) broadcastRecord;
                processDtcRecord(record);
            } else if (type == EldBroadcastTypes.ELD_BUFFER_RECORD) {
                log.trace("_onDataRecord | buffer record: " + bufferRecordToStr((EldBufferRecord) broadcastRecord));
                // Buffer records are only stored here; monitorConnectedDevice, getNextCachedSeq
                // and deleteCachedRecords read the stored one.
                mLastBufferRecord = (EldBufferRecord) broadcastRecord;
            }
        } catch (Throwable t) {
            log.error("_onDataRecord | catch | error: " + t.getMessage(), t);
        }
    }

    private void _onFirmwareUpdateNotification(String notification) {
        log.debug("_onFirmwareUpdateNotification | status: " + notification);

        // Notifications are matched by substring on the trimmed, lower-cased text, and the first
        // matching branch wins.
        if (TextUtils.isEmpty(notification)) {
            return;
        }

        notification = notification.trim().toLowerCase();
        // The numeric branches read the word after the last space, for example "initiating
        // firmware update 123456" gives "123456".
        int lastSpaceIndex = notification.lastIndexOf(" ");

        if (notification.contains("downloading")) {

            FirmwareUpdater.onFirmwareDownloadStarted("in progress");

        } else if (notification.contains("initiating firmware update")) {

            // A new upload restarts the notification count used for the fallback estimate.
            mFirmwareUpdateCounter = 0;
            String totalBytesStr = notification.substring(lastSpaceIndex).toLowerCase().trim();
            try {
                mFirmwareUpdateTotalBytes = Integer.valueOf(totalBytesStr);
            } catch (Throwable t) {
                // An unparsable total falls back to 1500000 bytes so that percentages can still be
                // computed.
                mFirmwareUpdateTotalBytes = 1500000;
                log.warn("_onFirmwareUpdateNotification | unable to convert totalBytesStr to int | status: '" + notification + "', totalBytesStr: '" + totalBytesStr + "'");
            }

            // The 0 to 75 range of the progress bar covers the upload; 75 to 99 covers the
            // reconnect wait.
            FirmwareUpdater.onFirmwareUpgradeProgress(0);

        } else if (notification.contains("bytes uploaded")) {

            mFirmwareUpdateCounter++;
            int bytesUploaded;
            String bytesUploadedStr = notification.substring(lastSpaceIndex).toLowerCase().trim();
            try {
                bytesUploaded = Integer.parseInt(bytesUploadedStr);
            } catch (Throwable t) {
                bytesUploaded = mFirmwareUpdateCounter * 1024;
                log.warn("_onFirmwareUpdateNotification | unable to convert bytesUploadedStr to int | status: '" + notification + "', bytesUploadedStr: '" + bytesUploadedStr + "'");
            }

            if (mFirmwareUpdateTotalBytes == null) {
                mFirmwareUpdateTotalBytes = 1500000;
                log.warn("_onFirmwareUpdateNotification | mFirmwareUpdateTotalBytes was not set, setting to 1000000");
            }

            // The ratio is clamped to [0, 0.99] and scaled to 75, then truncated. For example,
            // 750000 of 1500000 bytes gives 0.5 * 75 = 37, and a full upload gives 0.99 * 75 =
            // 74.25, so 74.
            int percentage = (int) (Math.min(Math.max((double) bytesUploaded / mFirmwareUpdateTotalBytes, 0), .99) * 75);
            FirmwareUpdater.onFirmwareUpgradeProgress(percentage);

        } else if (notification.contains("update completed")) {

            // After a completed upload the device is reconnected 50 s later with the remembered
            // MAC address (taken now: the device info is cleared when the restarting ELD drops the
            // link). Meanwhile reconnect progress is reported every second.
            mFirmwareUpdateReconnectTime = System.currentTimeMillis() + FW_UPDATE_RECONNECT_DELAY;
            final String address = mDeviceInfo.macAddress;
            mScheduler.schedule("_onFirmwareUpdateNotification|connect", () -> _connect(address), FW_UPDATE_RECONNECT_DELAY);
            // Starts the once-a-second reconnect progress loop; see
            // sendFirmwareUpdateReconnectProgress.
            sendFirmwareUpdateReconnectProgress();

        } else if (notification.contains("already on latest") || (notification.contains("error") && !notification.contains("disconnect detected"))) {

            mFirmwareUpdateCounter = 0;
            // With the total cleared, the next sync is not judged as the end of a firmware update.
            mFirmwareUpdateTotalBytes = null;
            // No update runs: the records limited to diagnostics in _upgradeFirmware come back.
            mEldManager.updateSubscribedRecordTypes(SUBSCRIBED_RECORD_TYPES);
            FirmwareUpdater.onFirmwareUpdateFailed(notification, new RuntimeException(notification));
        }
    }

    private void _connect(String address) {
        // A null address makes _onScanResult connect to the first tracker found.
        if (TextUtils.isEmpty(address)) {
            address = null;
        }

        // A connect request that arrives while a scan runs is dropped, not queued.
        if (mIsScanning) {
            log.debug("connect | scan in progress");
            return;
        }

        try {
            // disconnectFromEld empties mDeviceInfo, which is why the address is stored again only
            // afterwards; the reverse order would lose it.
            disconnectFromEld();
        } catch (Throwable t) {
            log.error("connect | error calling disconnect() | error: " + t.getMessage(), t);
        }

        try {
            log.debug("connect | address: " + address + ", isEldConnected: " + isEldConnected());
            mDeviceInfo = mDeviceInfo.withMacAddress(address);
            // Forces connect mode in case a scan-only request left the flag set.
            mScanOnly = false;
            _startScan();
        } catch (Throwable t) {
            log.error("connect | catch | error: " + t.getMessage(), t);
        }
    }

    private void _disconnect() {
        log.debug("_disconnect | disconnecting from device: " + mDeviceInfo.macAddress);
        disconnectFromEld();
        // Reported even if the device was already disconnected.
        EldDeviceHelper.getEldDeviceHelper().processDisconnected();
    }

    private void _startScan() {
        log.debug("_startScan");

        if (mIsScanning) {
            log.debug("_startScan | already scanning.");
            return;
        }

        try {
            // call ScanForElds(), results will be returned through ScanCallback
            if (!Util.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) || !Util.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                log.error("_startScan | permissions ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION not granted", new RuntimeException());
                return;
            }
            mIsScanning = true;
            // Clears the flag after 7 s even if the scan callback never arrives, so connects are
            // not blocked for good.
            mScheduler.schedule("_startScan|resetScanFlag", () -> { mIsScanning = false; }, 7000);
            mEldManager.ScanForElds(mBleScanCallback);
        } catch (Throwable t) {
            log.error("_startScan | catch | error: " + t.getMessage(), t);
            // ScanForElds failed, so no callback will clear the flag.
            mIsScanning = false;
        }
    }

    private void _upgradeFirmware(FirmwareDetails fwDetails) {
        log.debug("_upgradeFirmware | fwDetails: " + fwDetails);
        // Only diagnostic records are received during the update. Clearing the buffer record makes
        // monitorConnectedDevice return early, so no cached records are requested or deleted while
        // the firmware uploads.
        mEldManager.updateSubscribedRecordTypes(EnumSet.of(EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD));
        mLastBufferRecord = null;
        // Trimmed so it can be matched case-insensitively against the version reported at the next
        // sync.
        mFirmwareUpdateVersion = fwDetails.getFwVersion().trim();
        log.debug("_upgradeFirmware | calling mEldManager.StartUpdate(mFirmwareUpdateCallback, " + mFirmwareUpdateVersion + ")");
        // StartUpdate runs 2 s later and reads mFirmwareUpdateVersion at that time.
        mScheduler.schedule("_upgradeFirmware|StartUpdate", () -> mEldManager.StartUpdate(mFirmwareUpdateCallback, mFirmwareUpdateVersion), 2000);
    }

    private static String bufferRecordToStr(EldBufferRecord r) {
        if (r == null) {
            return "EldBufferRecord | null";
        }
        // Locale.US keeps the digit format of the log line the same on every device locale.
        return String.format(
                Locale.US,
                "EldBufferRecord | start: %d, end: %d, total: %d, remaining: %d",
                r.getStartSeqNo(),
                r.getEndSeqNo(),
                r.getTotRecords(),
                r.getStorageRemaining()
        );
    }

    private void cancelMonitorConnectedDeviceFuture() {
        try {
            // The task is cancelled and the field cleared so that a later connect starts only one
            // monitor.
            if (mMonitorConnectedDeviceTask != null) {
                mMonitorConnectedDeviceTask.cancel();
                mMonitorConnectedDeviceTask = null;
            }
        } catch (Throwable t) {
            log.error("cancelMonitorConnectedDeviceFuture | catch | error: " + t.getMessage(), t);
        }
    }

    // attempts to connect to the given ELD device, in case of failure the connection is re-attempted every second a limited number of times
    private void connectToEld(SollariaEldTracker tracker) {
        log.debug("connectToEld | tracker: " + tracker.toString());
        // A true return only means the connect call was accepted. Connected state is set later,
        // when the state callback reports STATE_CONNECTED. The tracker's device ID is stored as
        // the serial number.
        if (mEldManager.ConnectToELd(mBleDataCallback, SUBSCRIBED_RECORD_TYPES, mBleConnectionStateChangeCallback, tracker.getDevice())) {
            mNumConnectionAttempts = 0;
            mDeviceInfo = mDeviceInfo.withMacAddress(tracker.getAddress()).withSN(tracker.getDeviceId());
        } else {
            // After giving up, the counter is reset so that the next connect starts a fresh set of
            // attempts.
            if (mNumConnectionAttempts > MAX_NUM_CONNECTION_ATTEMPTS) {
                log.error("connectToEld | failed to connect to ELD | # of attempts: " + mNumConnectionAttempts + ", tracker: " + tracker.toString());
                mNumConnectionAttempts = 0;
            } else {
                log.warn("connectToEld | mEldManager.ConnectToELd returned false, will try again | # of attempts: " + mNumConnectionAttempts + ", tracker: " + tracker.toString());
                mNumConnectionAttempts++;
                // The same tracker is retried 1 s later without scanning again.
                mScheduler.schedule("connectToEld|connectToEld", () -> connectToEld(tracker), 1000);
            }
        }
    }

    private void disconnectFromEld() {
        log.debug("disconnectFromEld | disconnecting from device: " + mDeviceInfo.macAddress);
        // Local state is cleared before the library call, so isEldConnected() is false even if
        // DisconnectEld throws.
        onEldDisconnected();
        mEldManager.DisconnectEld();
    }

    private void deleteCachedRecords() {
        try {
            // Deletes records from the buffer's start sequence through the last sequence received,
            // and only when a stored buffer record has both sequences non-negative.
            if (!isValidBufferRecord(mLastBufferRecord)) {
                log.trace("deleteCachedRecords | invalid buffer record: " + bufferRecordToStr(mLastBufferRecord));
                return;
            }

            // Stamped before the early returns, so the monitor waits 5 s before trying again even
            // when nothing was deleted.
            mLastDelTime = System.currentTimeMillis();
            int bufStartSeq = mLastBufferRecord.getStartSeqNo();
            int bufEndSeq = mLastBufferRecord.getEndSeqNo();
            log.trace(String.format("deleteCachedRecords | mLastReceivedSeq: %d, mLastDelStartSeq: %d, mLastDelEndSeq: %d, bufStartSeq: %d, bufEndSeq: %d", mLastReceivedSeq, mLastDelStartSeq, mLastDelEndSeq, bufStartSeq, bufEndSeq));
            // If the buffer start and end match the last deleted range, the device hasn't reported
            // a new range yet, so the same deletion isn't sent twice.
            if (bufStartSeq == mLastDelStartSeq && bufEndSeq == mLastDelEndSeq) {
                log.trace("deleteCachedRecords | last buffer record has not yet refreshed or no cached records to delete");
                return;
            }

            // The last received sequence must lie inside the buffer's range, wrapped or not.
            // Otherwise the range would go past the stored records.
            if (!isValidSeq(bufStartSeq, bufEndSeq, mLastReceivedSeq)) {
                log.trace("deleteCachedRecords | trying to delete seq # " + mLastReceivedSeq + " will result in out-of-bounds error");
                return;
            }

            // For example, a buffer of 100..250 with 180 as the last sequence received gives
            // DeleteRecord(100, 180).
            mLastDelStartSeq = bufStartSeq;
            mLastDelEndSeq = mLastReceivedSeq;
            log.debug("deleteCachedRecords | deleting records | mLastDelStartSeq: " + mLastDelStartSeq + ", mLastDelEndSeq: " + mLastDelEndSeq);

            EldBleError error = mEldManager.DeleteRecord(mLastDelStartSeq, mLastDelEndSeq);
            if (error != EldBleError.SUCCESS) {
                log.error("deleteCachedRecords | mEldManager.DeleteRecord returned error code: " + error, new RuntimeException());
                // Only errors that mean the link is gone trigger a disconnect; other errors are
                // logged, and the deletion is retried after the next 5 s interval.
                if (eldBleErrorIndicatesDisconnect(error)) {
                    disconnect();
                }
            }
        } catch (Throwable t) {
            log.error("deleteCachedRecords | catch | error: " + t.getMessage(), t);
        }
    }

    private void disableWifi() {
        log.debug("disableWifi");
        try {
            // Run 1 s after sync by onSynced; a failure is logged only.
            mEldManager.DisableWiFi();
        } catch (Throwable t) {
            log.error("disableWifi | error disabling wifi: " + t.getMessage(), t);
        }
    }

    private boolean eldBleErrorIndicatesDisconnect(EldBleError error) {
        // These three codes are treated as a lost link by deleteCachedRecords and
        // requestCachedRecord.
        return error == EldBleError.ELD_NOT_CONNECTED || error == EldBleError.BLUETOOTH_NOT_ENABLED || error == EldBleError.BLE_WRITE_ERROR;
    }

    private boolean isValidBufferRecord(EldBufferRecord bufferRecord) {
        // A negative sequence number means the buffer record has no usable range.
        return bufferRecord != null && bufferRecord.getStartSeqNo() >= 0 && bufferRecord.getEndSeqNo() >= 0;
    }

    private boolean isValidCachedDataRecord(EldCachedDataRecord cachedDataRecord) {
        // Unknown or not-found record types and negative sequences are rejected before any update
        // is built.
        return cachedDataRecord != null && cachedDataRecord.recType != EldCachedDataRecordTypes.ELD_CACHED_UNKNOWN && cachedDataRecord.recType != EldCachedDataRecordTypes.ELD_CACHED_NOT_FOUND && cachedDataRecord.getSeqNum() >= 0;
    }

    private boolean isValidDataRecord(EldDataRecord dataRecord) {
        // A live record without a firmware version is rejected, so sync is never marked from it.
        return dataRecord != null && dataRecord.getRecType() == EldBroadcastTypes.ELD_DATA_RECORD && dataRecord.getFirmwareVersion() != null && !dataRecord.getFirmwareVersion().trim().isEmpty();
    }

    /**
     * The buffer is circular. When start <= end, valid sequences lie in start..end; when start >
     * end, the range wraps and only sequences strictly between end and start are invalid. For
     * example, with start 100 and end 250, 99 is invalid; with start 65500 and end 20, both 65510
     * and 10 are valid and 100 is not.
     */
    private boolean isValidSeq(int bufStartSeq, int bufEndSeq, int seq) {
        if (bufStartSeq <= bufEndSeq && (seq < bufStartSeq || seq > bufEndSeq)) {
            log.trace("isValidSeq | out of bounds (bufStartSeq <= bufEndSeq) | bufStart: " + bufStartSeq + ", bufEnd: " + bufEndSeq + ", seq: " + seq);
            return false;
        }

        if (bufStartSeq > bufEndSeq && seq > bufEndSeq && seq < bufStartSeq) {
            log.trace("isValidSeq | out of bounds (bufStartSeq > bufEndSeq) | bufStart: " + bufStartSeq + ", bufEnd: " + bufEndSeq + ", seq: " + seq);
            return false;
        }

        return true;
    }

    // gets next expected cached sequence number that can be retrieved from mEldManager
    private int getNextCachedSeq(boolean isMonitorRequest) {
        log.trace("getNextCachedSeq | mLastReceivedSeq: " + mLastReceivedSeq + ", mLastBufferRecord: " + bufferRecordToStr(mLastBufferRecord));
        if (!isValidBufferRecord(mLastBufferRecord)) {
            log.trace("getNextCachedSeq | last buffer record is invalid | record: " + bufferRecordToStr(mLastBufferRecord));
            return -1;
        }

        // we could be re-requesting the next record on a scenario when expected cached record was not delivered before the monitor callback
        if (isMonitorRequest) {
            log.trace("getNextCachedSeq | monitor request | mLastReqSeq: " + mLastReqSeq + ", mLastReceivedSeq: " + mLastReceivedSeq);
        } else if (mLastReqSeq >= 0 && mLastReceivedSeq >= 0 && mLastReceivedSeq != mLastReqSeq) {
            log.error("getNextCachedSeq | wrong last received seq # | expected: " + mLastReqSeq + ", received: " + mLastReceivedSeq);
        }


        int bufStartSeq = mLastBufferRecord.getStartSeqNo();
        // Nothing received since connect, so reading starts at the oldest stored record.
        if (mLastReceivedSeq < 0) {
            return bufStartSeq;
        }

        int bufEndSeq = mLastBufferRecord.getEndSeqNo();
        // For example, 65534 + 1 wraps to 0, and 180 gives 181.
        int nextSeq = (mLastReceivedSeq + 1) % CACHED_RECORD_BUFFER_LENGTH;

        // Past the buffer's end, -1 means "nothing to request", and requestCachedRecord then makes
        // no request.
        if (!isValidSeq(bufStartSeq, bufEndSeq, nextSeq)) {
            log.trace("getNextCachedSeq | no more cached records | nextSeq: " + nextSeq + ", mLastBufferRecord: " + bufferRecordToStr(mLastBufferRecord));
            return -1;
        }

        return nextSeq;
    }

    private void onEldConnected() {
        // Sequence state is reset so that reading restarts at the buffer's start sequence once a
        // buffer record arrives.
        mLastBufferRecord = null;
        mLastReceivedSeq = -1;
        mConnectionTime = System.currentTimeMillis();
        cancelMonitorConnectedDeviceFuture();
        // Any previous monitor is cancelled first, so only one runs; the new one ticks every 500
        // ms.
        mMonitorConnectedDeviceTask = mScheduler.scheduleAtFixedRate("onEldConnected", this::monitorConnectedDevice, 500, 500);
    }

    private void onEldDisconnected() {
        mLastBufferRecord = null;
        mLastReceivedSeq = -1;
        mConnectionTime = null;
        cancelMonitorConnectedDeviceFuture();
        // This also drops the MAC address, so a later connect needs an address passed in again or
        // takes the first device found.
        mDeviceInfo = EldUpdateEvent.EldDeviceInfo.getEmpty();
    }

    // monitors connected device for cached records to read and cached records to delete
    private void monitorConnectedDevice() {
        // Does nothing until a buffer record with a valid range has arrived since connect, and
        // also does nothing during a firmware update, which clears it.
        if (!isValidBufferRecord(mLastBufferRecord)) {
            return;
        }

        final long now = System.currentTimeMillis();
        // Deletion has priority: a tick that deletes does not request. Because mLastDelTime starts
        // at -1, the first valid tick deletes.
        if (now - mLastDelTime > 5000) { // delete records every 5 seconds
            deleteCachedRecords();
        } else if (now - mLastReqTime > 1000) { // re-request next seq # if records were not delivered in timely fashion
            // Passing true suppresses the mismatch error when a sequence was already requested and
            // may simply not have arrived yet.
            requestNextCachedRecord(mLastReqSeq >= 0);
        }
    }

    private void processCachedRecord(EldCachedDataRecord record) {
        // The sequence is stored before validation, so even an invalid record moves the read
        // position.
        mLastReceivedSeq = record.getSeqNum();
        log.debug("processCachedRecord | seq: " + mLastReceivedSeq);
        if (!isValidCachedDataRecord(record)) {
            log.debug("processCachedRecord | invalid cached data record | seq: " + mLastReceivedSeq);
            return;
        }
        // The next request is scheduled before the conversion, so reading goes on even when this
        // record gives no update (too old or of unknown type).
        mScheduler.schedule("processCachedRecord|requestNextCachedRecord", () -> requestNextCachedRecord(false));
        EldUpdate eldUpdate = cachedDataRecordToEldUpdate(record);

        // Null when the record is older than 28 days or its type has no event code.
        if (eldUpdate == null) {
            return;
        }

        log.debug("processCachedRecord | seq: " + mLastReceivedSeq + ", isLive: " + eldUpdate.isLiveEvent + ", eventCode: " + eldUpdate.eventCode);

        // only process cached events that trigger HOS events
        if (eldUpdate.eventCode.triggersHosEvent) {
            EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eldUpdate);
        }
    }

    private void processLiveDataRecord(EldDataRecord record) {
        if (!isValidDataRecord(record)) {
            log.debug("processLiveDataRecord | invalid data record | seq: " + record.getSequence());
            return;
        }

        // check if this is the first record after connection, if so mark the device as "synced"
        if (!mDeviceInfo.hasSyncData() && isEldConnected()) {
            log.debug("monitorConnectedDevice | device synced | VIN: " + record.getVin() + ", FW version: " + record.getFirmwareVersion());
            // The VIN's flag is true only when the VIN is non-empty.
            mDeviceInfo = mDeviceInfo.withVIN(record.getVin(), !TextUtils.isEmpty(record.getVin())).withVersion(record.getFirmwareVersion(), null);

            // A tracked firmware update is judged at this first sync by comparing the expected
            // version with the version now stored in mDeviceInfo. The update fields are then
            // cleared, so only this sync is judged.
            if (mFirmwareUpdateTotalBytes != null) {
                if (mFirmwareUpdateVersion.equalsIgnoreCase(mDeviceInfo.mvi.trim())) {
                    FirmwareUpdater.onFirmwareUpdateSuccess();
                } else {
                    FirmwareUpdater.onFirmwareUpdateFailed("Firmware version mismatch, expected: '" + mFirmwareUpdateVersion + "', reported: '" + mDeviceInfo.mvi + "'", new RuntimeException());
                }
                mFirmwareUpdateCounter = 0;
                mFirmwareUpdateTotalBytes = null;
                mFirmwareUpdateVersion = null;
            }

            // Runs once per connection, because hasSyncData() stays true until the next disconnect
            // empties mDeviceInfo.
            onSynced();
        }

        // Live updates are stamped with the time of receipt and the PERIODIC event code.
        EldUpdate eldUpdate = liveDataRecordToEldUpdate(record);
        if (eldUpdate == null) {
            return;
        }

        // perEventPacer limits how often EldDeviceHelper.processNewEldEvent is called (at most once every EldDeviceHelper.PER_EVENT_UPDATE_INTERVAL seconds)
        mPerEventPacer.run(() -> EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eldUpdate));
    }

    private void onSynced() {
        EldDeviceHelper.getEldDeviceHelper().processSynced();
        // Wi-Fi is turned off 1 s after sync, in a separate task.
        mScheduler.schedule("onSynced|disableWifi", this::disableWifi, 1000);
    }

    private void processDtcRecord(EldRawDiagnosticRecord dtcRecord) {
        // Diagnostic records are only logged.
        log.debug("processCachedRecord | record: " + dtcRecord.getBroadcastString());
    }

    // sends request for *only* specified sequence
    private void requestCachedRecord(int seq) {
        try {
            // Stamped before the negative check, so the monitor's 1 s wait applies even when there
            // is nothing to request.
            mLastReqTime = System.currentTimeMillis();
            if (seq < 0) {
                return;
            }

            mLastReqSeq = seq;

            log.trace("requestCachedRecord | requesting record | mLastReqSeq: " + mLastReqSeq);
            EldBleError error = mEldManager.RequestRecord(mLastReqSeq);

            if (error != EldBleError.SUCCESS) {
                log.error("requestCachedRecord | mEldManager.RequestRecord(" + mLastReqSeq + ") returned error: " + error);

                // A lost link ends the connection; the monitor stops, and reading resumes only
                // after a new connect.
                if (eldBleErrorIndicatesDisconnect(error)) {
                    disconnect();
                }
            }
        } catch (Throwable t) {
            log.error("requestCachedRecord | catch | error: " + t.getMessage(), t);
        }
    }

    // requests next cached sequence that can be retrieved from mEldManager
    private void requestNextCachedRecord(boolean isMonitorRequest) {
        // A -1 from getNextCachedSeq makes this call a no-op, apart from updating mLastReqTime.
        requestCachedRecord(getNextCachedSeq(isMonitorRequest));
    }

    private void sendFirmwareUpdateReconnectProgress() {
        // The fraction of the 50 s wait that has passed. For example, with 25 s left: 1 - 25000 /
        // 50000 = 0.5, and 75 + 0.5 * 25 = 87%.
        double progress = 1 - (mFirmwareUpdateReconnectTime - System.currentTimeMillis()) / (double) FW_UPDATE_RECONNECT_DELAY; // [0, 1]
        // if progress is > 99% assume device failed to reconnect
        if (progress > .99) {
            // Once the wait is over, no more progress is sent. One check 20 s after the reconnect
            // time reports failure if the device has not synced by then.
            mScheduler.schedule("firmwareUpdateReconnectProgressSender|failureToReconnect", () -> { if (!isEldSynced()) FirmwareUpdater.onFirmwareUpdateFailed("ELD device failed to sync after FW update", new RuntimeException()); }, FW_UPDATE_RECONNECT_DELAY / 5 * 2);
        } else {
            FirmwareUpdater.onFirmwareUpgradeProgress(75 + (int) (progress * 25)); // [75%, 99%]
            // Calls itself every second until the reconnect time is close.
            mScheduler.schedule("firmwareUpdateReconnectProgressSender", this::sendFirmwareUpdateReconnectProgress, 1000);
        }
    }

    private static String trackerListToString(List<SollariaEldTracker> trackers) {
        StringBuilder sb = new StringBuilder("[");

        for (SollariaEldTracker t : trackers) {
            // A length above 1 means something already follows the opening bracket, so a separator
            // is needed.
            if (sb.length() > 1) {
                sb.append(", ");
            }

            sb.append(t.toString());
        }

        sb.append("]");
        return sb.toString();
    }

    private EldUpdate cachedDataRecordToEldUpdate(EldCachedDataRecord record) {
        // A null event code or timestamp (unknown type, or a record older than 28 days) makes
        // dataRecordToEldUpdate return null.
        return dataRecordToEldUpdate(
                record,
                recTypeToEventCode(record),
                getCachedRecordTime(record)
        );
    }

    private EldUpdate liveDataRecordToEldUpdate(EldDataRecord record) {
        return dataRecordToEldUpdate(
                record,
                EldUpdate.EventCode.PERIODIC,
                System.currentTimeMillis()
        );
    }

    private EldUpdate dataRecordToEldUpdate(EldDataRecord dataRecord, EldUpdate.EventCode eventCode, Long timestamp) {
        // Returns null instead of throwing for a missing record, event code or timestamp; callers
        // then skip the update.
        if (dataRecord == null) {
            log.debug("dataRecordToEldUpdate | record is null");
            return null;
        }

        if (eventCode == null) {
            log.debug("dataRecordToEldUpdate | eventCode is null | record: " + dataRecord.getBroadcastString());
            return null;
        }

        if (timestamp == null) {
            log.debug("dataRecordToEldUpdate | timestamp is null | record: " + dataRecord.getBroadcastString());
            return null;
        }

        // distance values in SDK are returned in km, convert them to [mi] before creating EldUpdate
        double odometerMi = Util.kmToMi(dataRecord.getOdometer());
        double speedMi = Util.kmToMi(dataRecord.getSpeed());
        double latitude = dataRecord.getLattitude();
        double longitude = dataRecord.getLongitude();
        int numSats = dataRecord.getNumSats();
        double dop = dataRecord.getDop();

        // The position counts as valid only when latitude is above 1, longitude is non-zero, at
        // least 3 satellites are used and the DOP is at most 10. For example, latitude 0.5 fails.
        boolean gpsIsValid = (latitude > 1) && (longitude != 0) && (numSats >= 3) && (dop <= 10);

        // Cached records timestamped before the connection get false. Live records use the current
        // time, so they get true while connected.
        boolean liveAfterConnect = isEldConnected() && timestamp >= mConnectionTime;

        return new EldUpdate(
                dataRecord.getCourse(),
                null, // calculated location
                null, // state
                BigDecimal.valueOf(dataRecord.getEngineHours()),
                eventCode,
                GpsLocationSource.E, // location source
                gpsIsValid,
                numSats,
                BigDecimal.valueOf(dop),
                liveAfterConnect,
                BigDecimal.valueOf(latitude),
                BigDecimal.valueOf(longitude),
                BigDecimal.valueOf(odometerMi).setScale(4, RoundingMode.HALF_UP),
                BigDecimal.valueOf(dataRecord.getRpm()),
                BigDecimal.valueOf(dataRecord.getSequence()),
                EldDeviceHelper.ELD_UPDATE_TIMESTAMP_FORMAT.format(timestamp),
                BigDecimal.valueOf(speedMi).setScale(4, RoundingMode.HALF_UP),
                null // DTC
        );
    }

    /**
     * Returns the record time in milliseconds, or null for an unhandled record type or a time more
     * than 28 days ago.
     */
    private Long getCachedRecordTime(EldCachedDataRecord record) {
        if (record == null) {
            return null;
        }

        Long timestamp = null;
        long now = System.currentTimeMillis();

        if (record instanceof EldCachedEngineonRecord) {
            // The library reports Unix seconds; multiplying by 1000L gives milliseconds as a long.
            timestamp = ((EldCachedEngineonRecord) record).getUnixTime() * 1000L;
        } else if (record instanceof EldCachedEngineoffRecord) {
            timestamp = ((EldCachedEngineoffRecord) record).getUnixTime() * 1000L;
        } else if (record instanceof EldCachedMotionStartRecord) {
            timestamp = ((EldCachedMotionStartRecord) record).getUnixTime() * 1000L;
        } else if (record instanceof EldCachedMotionStopRecord) {
            timestamp = ((EldCachedMotionStopRecord) record).getUnixTime() * 1000L;
        } else if (record instanceof EldCachedPeriodicRecord) {
            timestamp = ((EldCachedPeriodicRecord) record).getUnixTime() * 1000L;
        }

        if (timestamp == null) {
            return null;
        }

        // if event is older than 4 weeks, ignore it
        return now - timestamp <= (4 * 7 * Util.MILLIS_IN_DAY) ? timestamp : null;
    }

    // translates "cached" (fetched using mEldManager.RequestRecord) event types into event codes used in EldUpdate
    private EldUpdate.EventCode recTypeToEventCode(EldCachedDataRecord record) {
        // Returns null for unknown record types, and dataRecordToEldUpdate then drops the record.
        if (record == null) {
            return null;
        }

        EldUpdate.EventCode eventCode = null;

        if (record instanceof EldCachedEngineonRecord) {
            eventCode = EldUpdate.EventCode.ENG_ON;
        } else if (record instanceof EldCachedEngineoffRecord) {
            eventCode = EldUpdate.EventCode.ENG_OFF;
        } else if (record instanceof EldCachedMotionStartRecord) {
            eventCode = EldUpdate.EventCode.TRIP_START;
        } else if (record instanceof EldCachedMotionStopRecord) {
            eventCode = EldUpdate.EventCode.TRIP_STOP;
        } else if (record instanceof EldCachedPeriodicRecord) {
            eventCode = EldUpdate.EventCode.PERIODIC;
        }

        return eventCode;
    }
}
