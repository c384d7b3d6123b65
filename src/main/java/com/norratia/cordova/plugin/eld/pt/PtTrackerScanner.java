/*
 * Finds PT trackers over Bluetooth LE, filtering on the UART RX service UUID. It either collects
 * everything in a full scan or looks for one tracker whose address or name ends in four given
 * characters. A full scan uses a report delay, so results arrive in batches through
 * onBatchScanResults, while a targeted scan checks each result as it arrives. mIsScanning,
 * mDeviceTag and mTrackerReported are shared by the callback, the 7000 ms timeout and the report
 * methods. mTrackerReported is set before each listener call is made or queued and is reset only
 * by startScan, and the PtEldDevice singleton's scheduler runs the restarts, timeouts and delayed
 * reports.
 */
package com.norratia.cordova.plugin.eld.pt;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.shared.HandlerSchedulerManager;
import com.norratia.cordova.plugin.shared.Util;
import com.pt.sdk.Uart;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.slf4j.Logger;

class PtTrackerScanner {

    private static final String TAG = "PtTrackerScanner";
    private static final Logger log = AppLogger.getLogger(TAG);

    /**
     * Milliseconds after the start at which the scan is stopped and a not-found or empty result is
     * reported.
     */
    private static final long SCAN_TIMEOUT = 7000;
    /**
     * Batch delay used only in full scans; it is shorter than SCAN_TIMEOUT, so a first batch can
     * be reported before the timeout fires.
     */
    private static final long REPORT_DELAY = 5000;

    /**
     * True from a successful startScan until stopScan or onScanFailed; it stops stopScan from
     * running twice.
     */
    private boolean mIsScanning = false;
    /**
     * Set once a report is made or queued, after which later results, batches and the timeout
     * report nothing until the next startScan clears it.
     */
    private boolean mTrackerReported = false;
    /**
     * Null for a full scan; otherwise the last four normalised characters to match.
     */
    private String mDeviceTag;
    private ScanResultListener mListener;

    /**
     * Timeout of the current scan; it is assigned only after a scan has started and is cancelled
     * by stopScan and onScanFailed.
     */
    private HandlerSchedulerManager.HandlerThreadTask mScanTimeoutTask;

    PtTrackerScanner(ScanResultListener listener) {
        mListener = listener;
    }

    /**
     * Scan for all trackers
     */
    void scanAll() {
        startScan(null);
    }

    /**
     * Scan for specific tracker
     *
     * @param deviceTag device tag
     */
    void scanForDevice(String deviceTag) {
        // Example: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", and the scan matches on "EEFF"; a
        // null tag throws NullPointerException here.
        deviceTag = deviceTag.replace(":", "").trim().toUpperCase();
        if (deviceTag.length() < 4) {
            throw new IllegalArgumentException("Parameter deviceTag must be at least 4 characters (not counting ':'), was: " + deviceTag);
        }
        startScan(deviceTag.substring(deviceTag.length() - 4));
    }

    /**
     * Halt scanning. Note: after calling this method, you should NOT expect the listener to report anything.
     */
    void stopScan() {
        if (!mIsScanning) {
            return;
        }

        log.debug("stopScan");
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        mIsScanning = false;
        mScanTimeoutTask.cancel();
    }

    private void startScan(String deviceTag) {
        if (mIsScanning) {
            stopScan();
            // A running scan is stopped and the start is retried 500 ms later with the same tag,
            // which the lambda keeps; this call returns without starting anything.
            PtEldDevice.getPtEldDevice().mScheduler.schedule("PtTrackerScanner | start | 1", () -> startScan(deviceTag), 500);
            return;
        }

        mDeviceTag = deviceTag;
        // Clearing the flag lets the new scan report again.
        mTrackerReported = false;

        // Without location permissions nothing starts and the listener is never called, so this
        // request gets no result.
        if (!verifyPermissions()) {
            return;
        }

        log.debug("startScan | deviceTag: " + mDeviceTag);

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(false);

        // Only full scans batch their results; a targeted scan gets each result in onScanResult,
        // so a match can be acted on at once.
        if (this.mDeviceTag == null) {
            settingsBuilder.setReportDelay(REPORT_DELAY);
        }

        ScanSettings settings = settingsBuilder.build();
        // Only advertisements that carry this service UUID reach the callback.
        ParcelUuid uuid = new ParcelUuid(UUID.fromString(Uart.RX_SERVICE_UUID.toString()));

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());

        scanner.startScan(filters, settings, scanCallback);
        mIsScanning = true;

        // When the timeout fires it reports not-found, or in a full scan where no batch was
        // reported, an empty list.
        this.mScanTimeoutTask = PtEldDevice.getPtEldDevice().mScheduler.schedule("PtTrackerScanner | start | 2", () -> {
            stopScan();
            if (mDeviceTag == null) {
                reportAllTrackers(new ArrayList<>());
            } else {
                reportTrackerNotFound();
            }
        }, SCAN_TIMEOUT);
    }

    /**
     * Report a set of trackers is scan completed with all trackers found.
     */
    private void reportAllTrackers(List<ScanResult> scanResults) {

        // The first batch becomes the whole result; later batches and the timeout's empty list are
        // dropped once it is sent.
        if (mTrackerReported) {
            // report already sent
            return;
        }

        List<PtUtil.PtTracker> ptTrackers = new ArrayList<>();

        for (ScanResult r : scanResults) {
            // Each result becomes a PtTracker, whose name is null when the scan record has none.
            ptTrackers.add(new PtUtil.PtTracker(r));
        }

        mTrackerReported = true;

        mListener.onScanAllCompleted(ptTrackers);
    }

    /**
     * Report a tracker isn't found.
     */
    private void reportTrackerNotFound() {

        if (mTrackerReported) {
            // report already sent
            return;
        }

        mTrackerReported = true;

        // In a full scan mDeviceTag is null, so a failed full scan reaches
        // onScanForDeviceCompleted with a null tag.
        mListener.onScanForDeviceCompleted(this.mDeviceTag, null);
    }

    private boolean reportTrackerIfMatches(ScanResult scanResult) {

        // Returning true when a report was already sent also ends the loop in onBatchScanResults.
        if (mTrackerReported) {
            // report already sent
            return true;
        }

        if (matchesDevice(scanResult)) {

            // stopScan and the report are queued on the scheduler. mTrackerReported is set at
            // once, so matches arriving before the delayed report runs, 100 ms later, do not queue
            // it again.
            mTrackerReported = true;
            // The stop is queued with no delay, 100 ms ahead of the report queued below on the
            // same scheduler.
            PtEldDevice.getPtEldDevice().mScheduler.schedule("reportTrackerIfMatches|stopScan", this::stopScan);
            PtEldDevice.getPtEldDevice().mScheduler.schedule("reportTrackerIfMatches|onScanForDeviceCompleted", () -> {
                // scanResult is captured here, so the tracker reported is the first match even if
                // later matches arrive.
                mListener.onScanForDeviceCompleted(this.mDeviceTag, new PtUtil.PtTracker(scanResult));
            }, 100);
            return true;
        }

        return false;
    }

    private boolean matchesDevice(ScanResult scanResult) {

        if (scanResult == null) {
            return false;
        }

        // The tag must end either the colon-free address or the name, both uppercased; with tag
        // "EEFF", the address "AA:BB:CC:DD:EE:FF" matches as "AABBCCDDEEFF".
        return getDeviceAddress(scanResult).toUpperCase().endsWith(mDeviceTag) || getDeviceName(scanResult).toUpperCase().endsWith(mDeviceTag);
    }

    /**
     * The scanner calls at most one method per report; onScanForDeviceCompleted gets a null
     * tracker when nothing matched.
     */
    interface ScanResultListener {
        void onScanAllCompleted(List<PtUtil.PtTracker> ptTrackers);

        void onScanForDeviceCompleted(String deviceTag, PtUtil.PtTracker tracker);
    }

    // region scan callback

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            log.trace("onScanResult | result: " + result.toString());

            // In a targeted scan, each single result is checked against the tag.
            reportTrackerIfMatches(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            log.debug("onBatchScanResults | # results: " + results.size());

            // In a full scan, the first batch is reported as the whole result.
            if (mDeviceTag == null) {
                reportAllTrackers(results);
                return;
            }

            for (ScanResult scanResult : results) {
                if (reportTrackerIfMatches(scanResult)) {
                    return;
                }
            }
        }

        @Override
        public void onScanFailed(int scanErrorCode) {
            log.error("onScanFailed | errorCode: " + scanErrorCode);
            mIsScanning = false;
            // A failed scan is not running, so stopScan is bypassed and the flag and timeout are
            // cleared directly before not-found is reported.
            mScanTimeoutTask.cancel();
            reportTrackerNotFound();
        }
    };

    // endregion scan callback

    // region utilities

    private static String getDeviceAddress(ScanResult scanResult) {
        BluetoothDevice device = scanResult.getDevice();
        // A null address becomes an empty string, which cannot end with a tag of four characters.
        return device.getAddress() != null ? device.getAddress().replace(":", "") : "";
    }

    private static String getDeviceName(ScanResult scanResult) {

        BluetoothDevice device = scanResult.getDevice();

        // The advertised name is preferred, then the device's cached name, then an empty string,
        // so the result is never null.
        String deviceName = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;

        if (deviceName == null) {
            deviceName = device.getName() == null ? "" : device.getName();
        }

        return deviceName;
    }

    private static boolean verifyPermissions() {
        // Both fine and coarse location must be granted; the RuntimeException is created only so
        // the log carries a stack trace of where the check failed.
        if (!Util.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) || !Util.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            log.error("startScan | permissions ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION not granted", new RuntimeException());
            return false;
        }

        return true;
    }

    // endregion utilities
}
