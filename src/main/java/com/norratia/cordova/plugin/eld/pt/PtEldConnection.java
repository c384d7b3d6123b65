/*
 * Keeps one connection to a PT tracker over Bluetooth or USB serial through the SDK's
 * TrackerManager, and turns what the tracker sends into calls on EldDeviceHelper. A connect call
 * first rebuilds the manager through initialize, then schedules the actual connect; once the link
 * is ready, GetTrackerInfo and GetVehicleInfo requests are sent, and their responses fill
 * mEldDeviceInfo. When that info reports sync data, the class signals sync, writes and reads back
 * default system variables, starts periodic DTC polling and, on PT40, asks for stored events.
 * Telemetry events are converted into EldUpdate objects and always acknowledged. The manager, mode
 * flag, retry counter and device info are shared by the public methods and the callbacks, and
 * close or a new connect resets them.
 */
package com.norratia.cordova.plugin.eld.pt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.EldUpdate;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.firmware.FirmwareUpdater;
import com.norratia.cordova.plugin.shared.Util;
import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseResponse;
import com.pt.sdk.CustomProber;
import com.pt.sdk.DTCParam;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.GeolocParam;
import com.pt.sdk.SPNEventParam;
import com.pt.sdk.SerialManagerCallbacks;
import com.pt.sdk.TSError;
import com.pt.sdk.TelemetryEvent;
import com.pt.sdk.TrackerManager;
import com.pt.sdk.TrackerManagerCallbacks;
import com.pt.sdk.request.GetDiagTroubleCodes;
import com.pt.sdk.request.GetStoredEventsCount;
import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.GetVehicleInfo;
import com.pt.sdk.request.RetrieveStoredEvents;
import com.pt.sdk.request.inbound.SPNEventRequest;
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.sdk.response.ClearDiagTroubleCodesResponse;
import com.pt.sdk.response.ClearStoredEventsResponse;
import com.pt.sdk.response.ConfigureSPNEventResponse;
import com.pt.sdk.response.GetDiagTroubleCodesResponse;
import com.pt.sdk.response.GetStoredEventsCountResponse;
import com.pt.sdk.response.GetSystemVarResponse;
import com.pt.sdk.response.GetTrackerInfoResponse;
import com.pt.sdk.response.GetVehicleInfoResponse;
import com.pt.sdk.response.RetrieveStoredEventsResponse;
import com.pt.sdk.response.SetSystemVarResponse;
import com.pt.sdk.response.outbound.AckEvent;
import com.pt.sdk.response.outbound.AckSPNEvent;
import com.pt.sdk.response.outbound.AckStoredEvent;
import com.pt.ws.TrackerInfo;

import org.slf4j.Logger;

/**
 * Package-private singleton; every connect, query and callback path reads and replaces the same
 * instance fields, so only one tracker can be handled at a time.
 */
class PtEldConnection {

    private static final String TAG = "PtEldConnection";
    private static final Logger log = AppLogger.getLogger(TAG);

    /**
     * The instance is created eagerly when the class loads, so this never returns null.
     */
    static PtEldConnection getInstance() { return mInstance;}
    private static PtEldConnection mInstance = new PtEldConnection();

    /**
     * Null means no connection is set up; isConnected, close and sendRequest all check it. Each
     * connect attempt replaces it with a fresh manager, so callers should not keep a reference to
     * an old one.
     */
    private MyTrackerManager mTrackerManager;
    /**
     * Set by initialize and read by isConnected and _close, so it picks both the connection check
     * (serial versus GATT) and the way of shutting the link down.
     */
    private boolean mIsUsbMode;
    /**
     * Reset to 0 by a non-retrying connectUsb and by onSerialConnected; raised by one inside each
     * scheduled retry task in onSerialConnectError.
     */
    private int mUsbConnectRetryCount;
    /**
     * The retry check is count < 5, raised once per retry: after the first failure the count is 0
     * and a retry runs, and after the fifth retry fails it is 5 and retrying stops. That is five
     * retries after the first attempt.
     */
    private static final int MAX_USB_CONNECT_RETRIES = 5;
    /**
     * Period in milliseconds handed to startDtcUpdates, so GetDiagTroubleCodes is sent every 45
     * 000 ms while the DTC updates run.
     */
    private static final long DTC_REQUEST_INTERVAL = 45000; // 45 sec
    /**
     * One callbacks object is reused by every manager that initialize builds, so callbacks always
     * act on the current fields and not on a copy.
     */
    private final TrackerCallbacksImpl mTrackerCallbacks = new TrackerCallbacksImpl();
    /**
     * Never null: it starts as the empty value, _close puts the empty value back, and every update
     * assigns the result of a with* call.
     */
    private EldUpdateEvent.EldDeviceInfo mEldDeviceInfo = EldUpdateEvent.EldDeviceInfo.getEmpty();

    private PtEldConnection() {}

    /**
     * Does nothing if already connected. Otherwise it rebuilds the manager and schedules the
     * Bluetooth connect, waiting 1000 ms when an existing manager was just closed and 0 ms
     * otherwise. The connect uses auto-connect and the SDK retry setting of 3 and 100.
     */
    void connectBt(String deviceTag, String deviceAddress) {
        if (isConnected()) {
            eldDebug("connectBt | already connected, do nothing");
            return;
        }
        eldDebug("connectBt | deviceTag: " + deviceTag + ", deviceAddress: " + deviceAddress);
        final boolean closedExisting = initialize(false);
        // Must come after initialize, because the _close inside initialize puts the empty device
        // info back and would erase a tag set earlier.
        mEldDeviceInfo = mEldDeviceInfo.withDeviceTag(deviceTag); // set before deviceAddress connect
        PtEldDevice.getPtEldDevice().mScheduler.schedule("connectBt",
                () -> {
                    // Connect to device
                    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    mTrackerManager.connect(device)
                            .useAutoConnect(true)
                            .retry(3, 100)
                            .enqueue();
                },
                closedExisting ? 1000 : 0);
    }

    /**
     * Returns true when already connected or when a matching USB device was found and a connect
     * was scheduled. It returns false only when no attached device matched a prober. A call with
     * retrying false starts a new cycle and resets the retry counter, while the retry path passes
     * true so the count carries on.
     */
    boolean connectUsb(final String deviceTag, final boolean retrying) {
        if (isConnected()) {
            eldDebug("connectUsb | already connected, do nothing");
            return true;
        }
        if (!retrying) {
            mUsbConnectRetryCount = 0;
        }
        eldDebug("connectUSB | deviceTag: " + deviceTag);
        // Runs before the device lookup, so even when the lookup fails a fresh USB-mode manager
        // exists; the mTrackerManager != null check in onSerialConnectError then still passes.
        final boolean closedExisting = initialize(true);
        mEldDeviceInfo = mEldDeviceInfo.withDeviceTag(deviceTag);
        final UsbDevice device = getUsbDevice();
        if (device != null) {
            // The same 1000 ms or 0 ms delay as in connectBt; the result then comes back through
            // onSerialConnected or onSerialConnectError on mTrackerCallbacks.
            PtEldDevice.getPtEldDevice().mScheduler.schedule("connectUsb",
                    () -> mTrackerManager.usbConnect(Util.getForegroundService(),
                            device.getDeviceId(), 0, mTrackerCallbacks), closedExisting ? 1000 : 0);
            return true;
        }
        return false;
    }

    /**
     * Safe to call repeatedly: with no manager it only logs. Otherwise _close tears the link down
     * and clears the state.
     */
    void close() {
        eldDebug("close");
        if (mTrackerManager == null) {
            eldDebug("close | already closed");
            return;
        }
        _close();
    }

    /**
     * USB mode asks the serial link and Bluetooth mode asks the GATT state, so a manager in one
     * mode is never judged by the other mode's check.
     */
    boolean isConnected() {
        if (mTrackerManager == null) {
            return false;
        }
        return mIsUsbMode ? mTrackerManager.isSerialConnected() : mTrackerManager.isConnected();
    }

    /**
     * Needs both sync data in the device info and a live link, so a tracker that synced and then
     * dropped reads as not synced.
     */
    boolean isSynced() {
        return mEldDeviceInfo.hasSyncData() && isConnected();
    }

    EldUpdateEvent.EldDeviceInfo getDeviceInfo() { return mEldDeviceInfo; }

    /**
     * Reports false while not synced and does not query the SDK in that case.
     */
    boolean isFirmwareUpgradeAvailable() {
        if (!isSynced()) {
            return false;
        }
        return mTrackerManager.isUpdateAvailable(Util.getForegroundService());
    }

    /**
     * Silently ignored while not synced; progress, success and failure are reported later through
     * the onFileUpdate and onFwUpdated callbacks to FirmwareUpdater.
     */
    void upgradeFirmware(final String fileName, final byte[] data) {
        if (!isSynced()) {
            return;
        }
        mTrackerManager.update(Util.getForegroundService(), fileName, 0L, data);
    }

    void cancelFirmwareUpgrade() {
        if (!isSynced()) {
            return;
        }
        mTrackerManager.cancelUpdate();
    }

    /**
     * Needs sync, because getDeviceType needs the product that arrives with the tracker info; the
     * reply is handled in the GetSystemVarResponse handler, which only logs it.
     */
    void getSystemVar(PtUtil.PtSystemVar var) {
        if (!isSynced()) {
            return;
        }
        log.trace("getSystemVar | var: " + var);
        sendRequest(new PtUtil.PtGetSystemVar(getDeviceType(), var));
    }

    /**
     * String overload; the sync gate and device-type lookup match getSystemVar.
     */
    void setSystemVar(PtUtil.PtSystemVar var, String value) {
        if (!isSynced()) {
            return;
        }
        log.trace("setSystemVar | var: " + var + ", value: " + value);
        sendRequest(new PtUtil.PtSetSystemVar(getDeviceType(), var, value));
    }

    /**
     * Integer overload, used by setDefaultSystemVars for numeric settings.
     */
    void setSystemVar(PtUtil.PtSystemVar var, Integer val) {
        if (!isSynced()) {
            return;
        }
        log.trace("setSystemVar | var: " + var + ", value: " + val);
        sendRequest(new PtUtil.PtSetSystemVar(getDeviceType(), var, val));
    }

    /**
     * Throws IllegalStateException while product is unset. The GetTrackerInfo handler always
     * stores a non-null product, using "" when the tracker gives none.
     */
    private PtUtil.PtDeviceType getDeviceType() {
        if (mEldDeviceInfo.product == null) {
            throw new IllegalStateException("mEldDeviceInfo.product == null");
        }
        return PtUtil.determineDeviceType(mEldDeviceInfo.product);
    }

    /**
     * Returns true when an existing manager was closed, which makes the callers delay their
     * connect by 1000 ms. The old manager is closed before the new one is created and wired to the
     * shared callbacks.
     */
    private boolean initialize(boolean isUsb) {
        log.trace("initialize");
        boolean isClosingExistingConnection = false;
        if (mTrackerManager != null) {
            isClosingExistingConnection = _close();
        }
        mIsUsbMode = isUsb;
        // Create the TrackerManager object
        mTrackerManager = new MyTrackerManager(Util.getForegroundService());
        // setLogger(null) turns off the SDK logger. MyTrackerManager.log still passes warnings and
        // errors on to the base class.
        mTrackerManager.setLogger(null); // disable logs
        mTrackerManager.setGattCallbacks(mTrackerCallbacks);
        return isClosingExistingConnection;
    }

    /**
     * Returns false only when there was no manager. If a step throws, the exception is logged and
     * true is still returned, but mTrackerManager and mEldDeviceInfo keep their values because the
     * reset lines are skipped.
     */
    private boolean _close() {
        if (mTrackerManager == null) {
            log.warn("close | already closed");
            return false;
        }
        try {
            if (mIsUsbMode) {
                mTrackerManager.usbDisconnect(Util.getForegroundService());
                mTrackerManager.close();
            } else {
                // A link that is already disconnected or disconnecting is closed at once. A live
                // one gets a queued disconnect request instead.
                final int status = mTrackerManager.getConnectionState();
                if (status == BluetoothProfile.STATE_DISCONNECTED ||
                        status == BluetoothProfile.STATE_DISCONNECTING) {
                    mTrackerManager.close();
                } else {
                    mTrackerManager.disconnect().enqueue();
                }
            }
            // Clearing the manager and device info here makes isConnected false and drops the old
            // serial number, VIN and product before any new connect.
            mTrackerManager = null;
            mEldDeviceInfo = EldUpdateEvent.EldDeviceInfo.getEmpty();
            return true;
        } catch (Throwable e) {
            log.debug("_close | catch | message: " + e.getMessage(), new RuntimeException());
        }
        return true;
    }

    /**
     * Returns the first attached device that either prober accepts, trying the default prober
     * before the custom one for each device. Returns null when the device list is empty or nothing
     * matches.
     */
    private UsbDevice getUsbDevice() {
        final UsbManager usbManager = Util.getSystemService(Context.USB_SERVICE);
        final UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();
        final UsbSerialProber customProber = CustomProber.getCustomProber();

        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            // first try default, if no match try custom;
            UsbSerialDriver driver = defaultProber.probeDevice(usbDevice);
            if (driver == null) {
                driver = customProber.probeDevice(usbDevice);
            }
            if (driver != null) {
                return usbDevice;
            }
        }
        return null;
    }

    /**
     * True for any attached USB device, whether or not a prober matches it; onSerialConnectError
     * uses it to decide whether retrying makes sense.
     */
    private boolean hasAttachedUsbDevice() {
        final UsbManager usbManager = Util.getSystemService(Context.USB_SERVICE);
        return !usbManager.getDeviceList().isEmpty();
    }

    /**
     * Called on Bluetooth onDeviceReady and on onSerialConnected. GetTrackerInfo goes out at once
     * and GetVehicleInfo 250 ms later; each request is dropped by sendRequest if the link is gone
     * by then.
     */
    private void processConnected() {
        log.trace("processConnected");
        try {
            PtEldDevice.getPtEldDevice().mScheduler.schedule("processConnected (GetTrackerInfo)",
                    () -> sendRequest(new GetTrackerInfo()), 0);
            PtEldDevice.getPtEldDevice().mScheduler.schedule("processConnected (GetVehicleInfo)",
                    () -> sendRequest(new GetVehicleInfo()), 250);
        } catch (Throwable e) {
            eldError("processConnected | catch", e);
        }
    }

    /**
     * Delegates to EldDeviceHelper. It is used when a USB connect gives up before any serial
     * number was received.
     */
    private void processConnectionFailed() {
        log.trace("processConnectionFailed");
        try {
            EldDeviceHelper.getEldDeviceHelper().processConnectionFailed();
        } catch (Throwable e) {
            eldError("processConnectionFailed | catch", e);
        }
    }

    /**
     * Delegates to EldDeviceHelper; it is reached from Bluetooth disconnect and link loss, and
     * from failed USB retries once a serial number is known.
     */
    private void processDisconnected() {
        log.trace("processDisconnected");
        try {
            EldDeviceHelper.getEldDeviceHelper().processDisconnected();
        } catch (Throwable e) {
            eldError("processDisconnected | catch", e);
        }
    }

    /**
     * Called after both the tracker-info and the vehicle-info responses, and returns early until
     * the device info reports sync data. Once synced, every later info response repeats the sync
     * signal, the system-variable setup and the DTC and stored-event scheduling.
     */
    private void processDeviceInfoUpdate() {
        eldDebug("processDeviceInfoUpdate | hasSyncData: " + mEldDeviceInfo.hasSyncData() +
                ", sn: " + mEldDeviceInfo.sn + ", vin: " + mEldDeviceInfo.vin);
        if (!mEldDeviceInfo.hasSyncData()) {
            return;
        }
        try {
            EldDeviceHelper.getEldDeviceHelper().processSynced();
            // after synced
            setDefaultSystemVars();
            // isSynced also needs a live link, so DTC polling is not started if the connection
            // dropped while the responses were being handled.
            if (isSynced()) {
                PtEldDevice.getPtEldDevice().startDtcUpdates(() -> sendRequest(new GetDiagTroubleCodes()), DTC_REQUEST_INTERVAL);
            }
            // Only PT40 trackers get asked for a stored-event count; a count above zero leads to
            // RetrieveStoredEvents in the GetStoredEventsCountResponse handler.
            if (PtUtil.isPt40(mEldDeviceInfo.product)) {
                PtEldDevice.getPtEldDevice().mScheduler
                        .schedule("GetStoredEventsCount",
                                () -> sendRequest(new GetStoredEventsCount()));
            }
        } catch (Throwable e) {
            eldError("processSynced", e);
        }
    }

    /**
     * Writes the defaults in one scheduled task and reads them back 2000 ms later; the replies are
     * only logged. Each call checks isSynced again, so a link that drops mid-way turns the rest
     * into no-ops.
     */
    private void setDefaultSystemVars() {
        log.trace("setDefaultSystemVars");
        try {
            PtEldDevice.getPtEldDevice().mScheduler.schedule("Set system vars",
                    () -> {
                        setSystemVar(PtUtil.PtSystemVar.PERIODIC_EVENT_GAP, 10);        // GPS interval10 sec
                        setSystemVar(PtUtil.PtSystemVar.PERIODIC_EVENT_GAP_NC, 60);     // No GPS intv:
                        setSystemVar(PtUtil.PtSystemVar.ENGINE_RPM_MINIMUM, 50);        // minimum RPM to turn engine ON
                        setSystemVar(PtUtil.PtSystemVar.ENGINE_RPM_TIMER, 5);           // amount of time (in seconds) that RPM has to be ON (non-zero) in order to set Engine ON
                        // The (int) cast truncates the converted value toward zero, so any
                        // fractional part is dropped before it is sent.
                        setSystemVar(PtUtil.PtSystemVar.TRIP_START_SPEED, (int)Util.miToKm(5));       // 5 mph
                        setSystemVar(PtUtil.PtSystemVar.TRIP_START_TIMER, 5);           // sec
                        setSystemVar(PtUtil.PtSystemVar.TRIP_END_SPEED, 1);             // minimal 1 km/h speed end
                        setSystemVar(PtUtil.PtSystemVar.TRIP_END_TIMER, 3);             // minimal 3 sec for speed end
                    });

            PtEldDevice.getPtEldDevice().mScheduler.schedule("Get system vars",
                    () -> {
                        getSystemVar(PtUtil.PtSystemVar.PERIODIC_EVENT_GAP);
                        getSystemVar(PtUtil.PtSystemVar.PERIODIC_EVENT_GAP_NC);
                        getSystemVar(PtUtil.PtSystemVar.ENGINE_RPM_MINIMUM);
                        getSystemVar(PtUtil.PtSystemVar.ENGINE_RPM_TIMER);
                        getSystemVar(PtUtil.PtSystemVar.TRIP_START_SPEED);
                        getSystemVar(PtUtil.PtSystemVar.TRIP_START_TIMER);
                        getSystemVar(PtUtil.PtSystemVar.TRIP_END_SPEED);
                        getSystemVar(PtUtil.PtSystemVar.TRIP_END_TIMER);
                        // The two extra variables are only read back on PT40 trackers and are
                        // never written here.
                        if (PtUtil.isPt40(mEldDeviceInfo.product)) {
                            getSystemVar(PtUtil.PtSystemVar.TRIP_START_DISTANCE);
                            getSystemVar(PtUtil.PtSystemVar.TRIP_LONG_STOP_TIMER);
                        }
                    },
                    2000);
        } catch (Throwable e) {
            eldError("setDefaultSystemVars", e);
        }
    }

    /**
     * Drops the request without error when not connected; replies come back through the onResponse
     * overloads and not through the null callbacks passed here.
     */
    private void sendRequest(BaseRequest request) {
        if (!isConnected()) {
            return;
        }
        mTrackerManager.sendRequest(request, null, null);
    }

    /**
     * Like sendRequest: dropped when not connected, used for event acknowledgements.
     */
    private void sendResponse(BaseResponse response) {
        if (!isConnected()) {
            return;
        }
        mTrackerManager.sendResponse(response, null, null);
    }

    /**
     * Overrides log so that only priorities above INFO up to ASSERT reach the base class, which
     * means WARN, ERROR and ASSERT.
     */
    private static class MyTrackerManager extends TrackerManager {
        private MyTrackerManager(Context context) {
            super(context);
        }
        @Override public void log(int priority, String message) {
            if (priority > Log.INFO && priority <= Log.ASSERT) {
                super.log(priority, message);
            }
        }
    }

    /**
     * Typed handler that handleResponse calls after the status check; each onResponse passes its
     * matching _onResponse overload.
     */
    private interface ResponseHandler<T extends BaseResponse> {
        void run(T response);
    }

    /**
     * Serves as both the Bluetooth and the USB serial listener, so each callback writes the outer
     * class fields no matter which mode is active.
     */
    private class TrackerCallbacksImpl implements TrackerManagerCallbacks, SerialManagerCallbacks {

        @Override
        public void onSerialConnected(UsbDevice usbDevice) {
            eldDebug("onSerialConnected | device: " + getUsbInfo(usbDevice));
            // for ELD device list, differentiate with mac address..., for USB, just set it to empty
            mEldDeviceInfo = mEldDeviceInfo.withMacAddress("");
            // A successful serial connect ends the retry cycle, so a later error starts counting
            // from 0.
            mUsbConnectRetryCount = 0;
            processConnected();
        }

        @Override
        public void onSerialConnectError(Exception e) {
            eldDebug("onSerialConnectError | error: " + e.getMessage());
            final boolean hasUsbDevice = hasAttachedUsbDevice();
            if (mUsbConnectRetryCount < MAX_USB_CONNECT_RETRIES &&
                    mTrackerManager != null &&
                    hasUsbDevice) {
                PtEldDevice.getPtEldDevice().mScheduler.schedule("onSerialConnectError | retry",
                        () -> {
                            eldDebug("onSerialConnectError | retry | retry count: " + mUsbConnectRetryCount);
                            // The count is raised inside the delayed task and not when it is
                            // scheduled, so each retry is counted once, when it actually runs.
                            mUsbConnectRetryCount++;
                            // No matching device to connect to counts as one more failed attempt.
                            if (!connectUsb(mEldDeviceInfo.deviceTag, true)) {
                                // Calls this handler directly with the current count, so a missing
                                // device uses up retries the same way a failed connect does.
                                onSerialConnectError(new Exception("no matching USB device"));
                            }
                        }, 1000);
            } else {
                eldDebug("onSerialConnectError | will not retry | retry count: " +
                        mUsbConnectRetryCount + ", device found: " + hasUsbDevice);
                // An empty serial number means tracker info never arrived in this session, because
                // connect and close reset the device info.
                if (TextUtils.isEmpty(mEldDeviceInfo.sn)) {
                    processConnectionFailed();
                } else {
                    processDisconnected();
                }
            }
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            log.trace("onDeviceConnecting | address: " + getBtAddress(device));
        }

        /**
         * Only records the MAC address and reports the connection; the info requests wait for
         * onDeviceReady. A failure is logged and not rethrown to the SDK.
         */
        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            eldDebug("onDeviceConnected | address: " + getBtAddress(device));
            try {
                mEldDeviceInfo = mEldDeviceInfo.withMacAddress(device.getAddress());
                EldDeviceHelper.getEldDeviceHelper().processConnected();
            } catch(Throwable e) {
                eldError("onDeviceConnected | error: " + e.getMessage(), e);
            }
        }

        @Override
        public void onDeviceDisconnecting(BluetoothDevice device) {
            log.trace("onDeviceDisconnecting | address: " + getBtAddress(device));
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            eldDebug("onDeviceDisconnected | address: " + getBtAddress(device));
            processDisconnected();
        }

        /**
         * Treated the same as a normal disconnect.
         */
        @Override
        public void onLinkLossOccurred(BluetoothDevice device) {
            eldDebug("onLinkLossOccurred | address: " + getBtAddress(device));
            processDisconnected();
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device,
                                         boolean optionalServicesFound) {
            log.trace("onServicesDiscovered | address: " + getBtAddress(device) +
                    ", optionalServicesFound: " + optionalServicesFound);
        }

        /**
         * The Bluetooth point at which requests start; the serial path reaches the same step
         * through onSerialConnected.
         */
        @Override
        public void onDeviceReady(BluetoothDevice device) {
            eldDebug("onDeviceReady | address: " + getBtAddress(device));
            processConnected();
        }

        /**
         * Only logged; the new RuntimeException is there to record a stack trace, and no
         * disconnect or failure is reported.
         */
        @Override
        public void onDeviceNotSupported(BluetoothDevice device) {
            eldError("onDeviceNotSupported | address: " + getBtAddress(device),
                    new RuntimeException());
        }

        @Override
        public void onBondingRequired(BluetoothDevice device) {
            eldDebug("onBondingRequired | address: " + getBtAddress(device));
        }

        @Override
        public void onBonded(BluetoothDevice device) {
            eldDebug("onBonded | address: " + getBtAddress(device));
        }

        @Override
        public void onBondingFailed(BluetoothDevice device) {
            eldDebug("onBondingFailed | address: " + getBtAddress(device));
        }

        @Override
        public void onError(BluetoothDevice device, String message, int errorCode) {
            eldError("onError | address: " + getBtAddress(device) +
                    ", errorCode: " + errorCode + ", message: " + message, new RuntimeException());
        }

        /**
         * Live telemetry; the stored flag false sends an AckEvent.
         */
        @Override
        public void onRequest(String address, TelemetryEventRequest telBlock) {
            handleTelemetryEvent(telBlock, false);
        }

        @Override
        public void onRequest(String address, StoredTelemetryEventRequest telBlockS) {
            handleTelemetryEvent(telBlockS, true);
        }

        /**
         * SPN events are only logged, then acknowledged with status 0 and the request's mSen
         * value.
         */
        @Override
        public void onRequest(String address, SPNEventRequest spnEvRequest) {
            final SPNEventParam spnEv = spnEvRequest.mSPNEv;
            eldDebug("onRequest | SPNEventRequest | address: " + spnEv.address +
                    ", spn: " + spnEv.spn + ", value: " + spnEv.value);
            sendResponse(new AckSPNEvent(0, spnEvRequest.mSen));
        }

        /**
         * Each onResponse passes its type through handleResponse, which skips the handler on a
         * non-zero status and logs any exception it throws.
         */
        @Override
        public void onResponse(String address, GetTrackerInfoResponse trackerInfoResponse) {
            handleResponse("GetTrackerInfoResponse", trackerInfoResponse,
                    this::_onResponse);
        }

        @Override
        public void onResponse(String address, GetVehicleInfoResponse vehicleInfoResponse) {
            handleResponse("GetVehicleInfoResponse", vehicleInfoResponse,
                    this::_onResponse);
        }

        @Override
        public void onResponse(String address, RetrieveStoredEventsResponse retrieveStoredEventsResponse) {
            handleResponse("RetrieveStoredEventsResponse", retrieveStoredEventsResponse,
                    this::_onResponse);
        }

        @Override
        public void onResponse(String address, GetDiagTroubleCodesResponse diagTroubleCodesResponse) {
            handleResponse("GetDiagTroubleCodesResponse", diagTroubleCodesResponse,
                    this::_onResponse);
        }

        @Override
        public void onResponse(String address, GetStoredEventsCountResponse storedEventsCountResponse) {
            handleResponse("GetStoredEventsCountResponse", storedEventsCountResponse,
                    this::_onResponse);
        }

        @Override
        public void onResponse(String address, ClearDiagTroubleCodesResponse clearDiagTroubleCodesResponse) {
            handleResponse("ClearDiagTroubleCodesResponse", clearDiagTroubleCodesResponse,
                    this::_onResponse);
        }

        @Override
        public void onResponse(String address, ClearStoredEventsResponse clearStoredEventsResponse) {
            handleResponse("ClearStoredEventsResponse", clearStoredEventsResponse,
                    this::_onResponse);
        }

        @Override
        public void onResponse(String address, GetSystemVarResponse getSystemVarResponse) {
            handleResponse("GetSystemVarResponse", getSystemVarResponse,
                    this::_onResponse);
        }

        @Override
        public void onResponse(String address, SetSystemVarResponse acknowledgeResponse) {
            handleResponse("SetSystemVarResponse", acknowledgeResponse,
                    this::_onResponse);
        }

        @Override
        public void onResponse(String address, ConfigureSPNEventResponse acknowledgeResponse) {
            handleResponse("ConfigureSPNEventResponse", acknowledgeResponse,
                    this::_onResponse);
        }

        @Override
        public void onFwUptodate(String address) {
            eldDebug("onFwUptodate | address: " + address);
        }

        @Override
        public void onFileUpdateStarted(String address, String fileName) {
            eldDebug("onFileUpdateStarted | address: " + address + ", fn: " + fileName);
        }

        @Override
        public void onFileUpdateProgress(String address, int progress) {
            // Progress goes straight to FirmwareUpdater; start, completion and up-to-date notices
            // are only logged.
            FirmwareUpdater.onFirmwareUpgradeProgress(progress);
        }

        @Override
        public void onFileUpdateCompleted(String address) {
            eldDebug("onFileUpdateCompleted");
        }

        @Override
        public void onFileUpdateFailed(String address, TSError tsError) {
            eldDebug("onFileUpdateFailed: " + tsError.toString());
            FirmwareUpdater.onFirmwareUpdateFailed("onFileUpdateFailed",
                    new RuntimeException(tsError.toString()));
        }

        @Override
        public void onFwUpdated(String address, TrackerInfo trackerInfo) {
            eldDebug("onFwUpdated");
            FirmwareUpdater.onFirmwareUpdateSuccess();
        }

        /**
         * Order: reject a null event, record a heartbeat, skip conversion when not synced, decide
         * the live flag, convert and report, then acknowledge in finally. The finally runs on
         * success, on the unsynced return and on any exception, but a null event returns before
         * the try and gets no acknowledgement.
         */
        private void handleTelemetryEvent(BaseRequest request, boolean isStored) {
            String tag = "telemetry " + (isStored ? "(stored) | " : "| ");
            final TelemetryEvent tel;
            if (isStored) {
                tel = ((StoredTelemetryEventRequest) request).mTm;
            } else {
                tel = ((TelemetryEventRequest) request).mTm;
            }
            if (tel == null) {
                eldError(tag + "event is null, ignoring telemetry: " + request.toString(),
                        new RuntimeException());
                return;
            }
            try {
                // The heartbeat is recorded before the sync check, so unsynced events still count
                // as signs of life.
                EldDeviceHelper.getEldDeviceHelper().processHeartbeat();
                final String msg = tag + telemetryRequestToString(request);
                log.trace(msg);
                if (!mEldDeviceInfo.hasSyncData()) {
                    eldDebug(tag + "not synced, ignoring event seq: " + tel.mSeq);
                    return;
                }
                final boolean isLive;
                // Stored events are never live. On PT30 with a LIVE_EVENT key, a missing value or
                // "1" means live and any other value, for example "0", means not live. Every other
                // case counts as live.
                if (isStored) {
                    isLive = false;
                } else if (PtUtil.isPt30(mEldDeviceInfo.product) &&
                        request.containsKey(BaseRequest.Key.LIVE_EVENT)) {
                    final String liveEventStr = request.getValue(BaseRequest.Key.LIVE_EVENT);
                    isLive = (liveEventStr == null || liveEventStr.equals("1"));
                } else {
                    // otherwise assume live
                    isLive = true;
                }
                final EldUpdate eldUpdate = PtUtil.telemetryEventToEldUpdate(tel, isLive);
                EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eldUpdate);

                // log prod debug for non-periodic events
                if (eldUpdate.eventCode != EldUpdate.EventCode.PERIODIC) {
                    Util.eldProdDebug(msg);
                }
            } catch (Throwable e) {
                eldError(tag + "catch | error: " + e.getMessage(), e);
            } finally {
                // always ACK
                final DateTimeParam dt = tel.mDateTime;
                if (!isStored) {
                    sendResponse(new AckEvent(0,
                            tel.mSeq.toString(), dt.toDateString()));
                } else {
                    sendResponse(new AckStoredEvent(0,
                            tel.mSeq.toString(), dt.toDateString()));
                }
            }
        }

        /**
         * A non-zero status is logged as a warning and the handler is skipped; any exception from
         * the handler is logged and not passed back to the SDK.
         */
        private <T extends BaseResponse> void handleResponse(String tag, T response, ResponseHandler<T> handler) {
            log.trace("handleResponse | " + tag + " | resp: " + response.toString());
            if (response.getStatus() != 0) {
                log.warn("handleResponse | " + tag + " | non zero status: " +
                        response.getStatus());
                return;
            }
            try {
                handler.run(response);
            } catch (Throwable e) {
                eldError("handleResponse | " + tag + " | error: " + e.getMessage(), e);
            }
        }

        /**
         * Missing serial number, versions or product become "", so getDeviceType works after this
         * and TextUtils.isEmpty can test the serial number later.
         */
        private void _onResponse(GetTrackerInfoResponse gti) {
            final TrackerInfo ti = gti.mTi;
            mEldDeviceInfo = mEldDeviceInfo
                    .withSN(ti.SN == null ? "" : ti.SN)
                    .withVersion(ti.mvi == null ? "" : ti.mvi.toString(),
                            ti.bvi == null ? "" : ti.bvi.toString())
                    .withProduct(ti.product == null ? "" : ti.product);
            // PT30 may report the VIN in the tracker info response
            if (ti.product != null &&
                    PtUtil.isPt30(ti.product) &&
                    gti.containsKey(BaseResponse.Key.VIN)) {
                final String vehicleVin = gti.getValue(BaseResponse.Key.VIN);
                // The second argument is true only for a non-empty VIN; a missing value is stored
                // as "" with false.
                mEldDeviceInfo = mEldDeviceInfo.withVIN(vehicleVin != null ? vehicleVin : "", !TextUtils.isEmpty(vehicleVin));
            }
            processDeviceInfoUpdate();
        }

        private void _onResponse(GetVehicleInfoResponse vi){
            // A missing vehicle info or VIN is stored as "" with the flag false.
            final String vin = (vi.mVi != null && vi.mVi.VIN != null) ? vi.mVi.VIN : "";
            mEldDeviceInfo = mEldDeviceInfo.withVIN(vin, !TextUtils.isEmpty(vin));
            processDeviceInfoUpdate();
        }

        private void _onResponse(RetrieveStoredEventsResponse r) {
        }

        /**
         * Builds a bus code followed by comma-separated codes: J1939 with codes A and B gives
         * "3,A,B", OBD-II uses 1, J1708 uses 2 and any other bus 0. An empty code list sends "" to
         * setDTC, while a null DTC is logged and nothing is sent.
         */
        private void _onResponse(GetDiagTroubleCodesResponse diagTroubleCodesResponse) {
            final DTCParam dtc = diagTroubleCodesResponse.mDTC.mDtc;
            if (dtc == null) {
                eldError("_onResponse | GetDiagTroubleCodesResponse | dtc.mDtc is null",
                        new RuntimeException());
                return;
            }
            log.trace("_onResponse | GetDiagTroubleCodesResponse | " + dtc.toString());
            String dtcCode = "";
            if (!dtc.codes.isEmpty()) {
                switch (dtc.busType) {
                    case OBD_II:
                        dtcCode = "1";
                        break;
                    case J1708:
                        dtcCode = "2";
                        break;
                    case J1939:
                        dtcCode = "3";
                        break;
                    default:
                        dtcCode = "0";
                }
                for (String c : dtc.codes) {
                    dtcCode = dtcCode.concat(",").concat(c);
                }
            }
            EldDeviceHelper.getEldDeviceHelper().setDTC(dtcCode);
        }

        /**
         * Only a count above zero schedules RetrieveStoredEvents; the replayed events then arrive
         * as StoredTelemetryEventRequest.
         */
        private void _onResponse(GetStoredEventsCountResponse storedEventsCountResponse) {
            eldDebug("_onResponse | GetStoredEventsCountResponse | event count: " + storedEventsCountResponse.mCount);
            if (storedEventsCountResponse.mCount > 0) {
                PtEldDevice.getPtEldDevice().mScheduler.schedule("RetrieveStoredEvents",
                        () -> sendRequest(new RetrieveStoredEvents()));
            }
        }
        private void _onResponse(ClearDiagTroubleCodesResponse r) {
        }
        private void _onResponse(ClearStoredEventsResponse r) {
        }
        private void _onResponse(GetSystemVarResponse getSystemVarResponse) {
            // The raw tag is mapped back to the enum only for the log line; the value is not
            // stored.
            final PtUtil.PtSystemVar tag = PtUtil.PtSystemVar.fromCode(getSystemVarResponse.mTag);
            log.trace("_onResponse | GetSystemVarResponse | var: " + tag + ": " + getSystemVarResponse.mVal);
        }
        private void _onResponse(SetSystemVarResponse r) {
        }
        private void _onResponse(ConfigureSPNEventResponse c) {
        }
    }

    /**
     * Returns null for a null device or when reading the address throws, so log lines never fail
     * because of it.
     */
    private static String getBtAddress(BluetoothDevice device) {
        try {
            return device != null ? device.getAddress() : null;
        } catch (Throwable e) {
            eldError("getBtAddress | error: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same null-safe pattern as getBtAddress, using the device name.
     */
    private static String getUsbInfo(UsbDevice device) {
        try {
            return device != null ? device.getDeviceName() : null;
        } catch (Throwable e) {
            eldError("getUsbInfo | error: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds a log line from the request's keys and parsed time and location; the live part is
     * added only when that key has a value. Any exception gives a fixed error string, so telemetry
     * handling continues.
     */
    private static String telemetryRequestToString(BaseRequest request) {
        try {
            String info = "Event: " + request.getValue(BaseRequest.Key.EVENT);
            if (request.getValue(BaseRequest.Key.LIVE_EVENT) != null) {
                info += " | live: " + request.getValue(BaseRequest.Key.LIVE_EVENT);
            }
            info += " | seq: " + request.getValue(BaseRequest.Key.SEQ);
            info += " | time: " + new DateTimeParam(request).toString();
            info += " | Rpm: " + request.getValue(BaseRequest.Key.RPM);
            info += " | Speed: " + request.getValue(BaseRequest.Key.VELO);
            info += " | Odo: " + request.getValue(BaseRequest.Key.ODO);
            info += " | Hours: " + request.getValue(BaseRequest.Key.ENG_HOURS);
            final GeolocParam geoloc = new GeolocParam(request);
            info += " | Locked:" + (geoloc.isLocked ? "T" : "F") +
                    ", Sat:" + geoloc.satCount + ", DOP:" + geoloc.dop;
            info += " | Lat, Lon, Head: " + geoloc.latitude + ", " +
                    geoloc.longitude + ", " + geoloc.heading.toString();
            return info;
        } catch (Throwable e) {
            eldError("telemetryRequestToString | error: " + e.getMessage(), e);
            return "telemetryRequestToString | error";
        }
    }

    /**
     * Writes to both the local logger and the production debug log.
     */
    private static void eldDebug(String message) {
        log.debug(message);
        Util.eldProdDebug(message);
    }

    /**
     * Logs with the throwable locally but sends only the message, prefixed with ERROR, to the
     * production debug log.
     */
    private static void eldError(String message, Throwable e) {
        log.error(message, e);
        Util.eldProdDebug("ERROR | " + message);
    }
}
