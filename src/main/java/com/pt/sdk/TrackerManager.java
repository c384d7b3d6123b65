/*
 * Drives a tracker device over either a BLE Uart service or a USB serial link. It turns incoming
 * text control frames into typed requests and responses for TrackerManagerCallbacks, and it writes
 * outgoing frames back. Inbound data from either transport ends in _onRxRequest or _onRxResponse,
 * which dispatch on the frame type string. Firmware updates run through a TrackerUpdater. The
 * tracker's FT_START reply makes pushContent stream mFileContent in 20-byte packets over the
 * binary characteristic, and the FT_END result, the later BLE_ON event and the tracker-info reply
 * close the cycle. Link state such as characteristics, last event, tracker info and packet
 * counters is cleared on disconnect.
 */
package com.pt.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.pt.TLog;
import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.inbound.FileTransferResultRequest;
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
import com.pt.sdk.response.outbound.CompleteFileTransfer;
import com.pt.ws.CHFirmwareMgt;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.PtError;
import com.pt.ws.TrackerInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.WriteProgressCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.data.DataSplitter;

/**
 * Extends BleuManager, which supplies isModeUsb, mSerialSocket and the USB device, so each send
 * and receive path branches between BLE and serial.
 */
public class TrackerManager extends BleuManager<TrackerManagerCallbacks> {
    public static final int FT_BLE = 1;
    public static final int FT_CTRL = 0;
    public static final String TAG = "PT";

    /**
     * Set in isRequiredServiceSupported: RX takes outgoing text frames, TX notifies incoming ones,
     * and RX-bin takes the firmware stream. All four are nulled on disconnect.
     */
    private BluetoothGattCharacteristic mRXCharacteristic;
    private BluetoothGattCharacteristic mTXCharacteristic;
    private BluetoothGattCharacteristic mRXBinCharacteristic;
    private BluetoothGattCharacteristic mTXBinCharacteristic;

    /**
     * Only ever set to false in this class, so every write below goes through split().
     */
    private boolean mUseLongWrite = false;

    /**
     * Filled from a SIF reply and nulled on disconnect; isUpdateAvailable and the post-update
     * telemetry push depend on it.
     */
    protected TrackerInfo mTrackerInfo = null;

    // Firmware update handler
    private final TrackerUpdater mUHT;

    /**
     * Set when the tracker reports FILE_OK for a pushed file. It is cleared on a new connection,
     * on disconnect, and once the following SIF reply has been handled.
     */
    boolean wasUpdatePerformed = false;

    /**
     * Latest live telemetry event. Its location, time and odometer feed PushTelemetry, and while
     * it is null isUpdateAvailable returns false.
     */
    TelemetryEvent mLastEv = null;

    /**
     * Must hold the file before the tracker answers FT_START, because pushContent reads it at that
     * moment.
     */
    protected byte[] mFileContent = null;

    public TrackerManager(final Context context) {
        super(context);
        mUHT = new TrackerUpdater(this);
    }

    protected TrackerManagerCallbacks getTrackerManagerCallback() {
        return mCallbacks;
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        // BleManager's constructor asks for the callback before this class's fields are set.
        if (mGattCallback == null) {
            mGattCallback = newGattCallback();
        }
        return mGattCallback;
    }

    /**
     * BluetoothGatt callbacks for binding different Bluetooth events to specific callback events.
     */
    protected BleManagerGattCallback mGattCallback;

    private BleManagerGattCallback newGattCallback() { return new BleManagerGattCallback() {
        // Collects text from successive notifications until the closing carriage return arrives,
        // since one frame can span several packets.
        protected StringBuilder mCtrlBuffer = new StringBuilder();

        @Override
        protected void initialize() {
            setNotificationCallback(mTXCharacteristic).with(new DataReceivedCallback() {
                @Override
                public void onDataReceived(BluetoothDevice device, Data data) {
                    String msg = data.getStringValue(0);
                    log(10, "\"" + msg + "\" received");
                    mCtrlBuffer.append(data.getStringValue(0));
                    int len = data.size();
                    byte[] d = data.getValue();

                    // A frame is complete only when the last byte of this packet is 0x0d. Text not
                    // starting with '$' is dropped, and the buffer is emptied either way so the
                    // next frame starts clean.
                    if (d[len - 1] == 0x0d) {
                        if (mCtrlBuffer.indexOf("$") == 0) {
                            ControlFrame cf = new ControlFrame(mCtrlBuffer);
                            if (cf.mType.startsWith("R")) // Request
                            {
                                BluetoothDevice dev = getBluetoothDevice();
                                BaseRequest req = new BaseRequest(cf);
                                onRxRequest(dev, req);
                            } else if (cf.mType.startsWith("S")) // Response
                            {
                                BluetoothDevice dev = getBluetoothDevice();
                                BaseResponse resp = new BaseResponse(cf);
                                onRxResponse(dev, resp);
                            } else {
                                TLog.w(TAG, "US: Unexpected control frame: " + cf.mType);
                            }
                        }
                        mCtrlBuffer.setLength(0);
                    }
                }
            });

            // Asks for a 260-byte MTU. pushContent still cuts its packets to 20 bytes whatever
            // size is negotiated.
            requestMtu(260).enqueue();

            // Enable notifications immediately.
            enableNotifications(mTXCharacteristic).enqueue();

            // A fresh connection starts with no pending post-update check.
            wasUpdatePerformed = false;
        }

        // Both hooks pass the BLE address as the device key. The USB path passes the USB device
        // name in the same place.
        void onRxRequest(BluetoothDevice dev, BaseRequest req) {
            _onRxRequest(dev.getAddress(), req);
        }

        void onRxResponse(BluetoothDevice dev, BaseResponse resp) {
            _onRxResponse(dev.getAddress(), resp);
        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Only RX, TX and a writable RX are required. The two binary characteristics may be
            // null without the device being rejected.
            final BluetoothGattService service = gatt.getService(Uart.RX_SERVICE_UUID);
            if (service != null) {
                mRXCharacteristic = service.getCharacteristic(Uart.RX_CHAR_UUID);
                mTXCharacteristic = service.getCharacteristic(Uart.TX_CHAR_UUID);
                mRXBinCharacteristic = service.getCharacteristic(Uart.RX_BIN_CHAR_UUID);
                mTXBinCharacteristic = service.getCharacteristic(Uart.TX_BIN_CHAR_UUID);
            }

            boolean writeRequest = false;
            boolean writeCommand = false;
            if (mRXCharacteristic != null) {
                final int rxProperties = mRXCharacteristic.getProperties();

                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                writeCommand = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
                if (writeRequest) {
                    // Set write type.
                    mRXCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    // Without the WRITE property long writes are not used.
                    mUseLongWrite = false;
                }
            }

            return mRXCharacteristic != null && mTXCharacteristic != null &&
                    (writeRequest || writeCommand);
        }

        @Override
        protected void onDeviceDisconnected() {
            // Resets everything tied to the link, including the partial control frame and the
            // packet counters, so a reconnect never reuses a half frame or stale tracker info.
            mRXCharacteristic = null;
            mTXCharacteristic = null;
            mRXBinCharacteristic = null;
            mTXBinCharacteristic = null;
            mUseLongWrite = false;

            mCtrlBuffer.setLength(0);

            mTrackerInfo = null;
            wasUpdatePerformed = false;

            mLastEv = null;

            mSendleft = 0;
            mSeq = 0;
            mNseq = 0;
        }

        @Override
        protected void onDeviceReady() {
            super.onDeviceReady();
        }
    }; }

    /**
     * Dispatches an inbound request by its type string. EVENT, STORED_EVENTS, SPN_DATA_EVENT and
     * FT_END are handled, and any other type is ignored.
     */
    void _onRxRequest(String deviceAddress, BaseRequest req) {
        if (req.mType.equals(BaseRequest.Type.EVENT.value())) {
            TelemetryEventRequest tm_req = new TelemetryEventRequest(req);

            mLastEv = tm_req.mTm;
            // After a successful file transfer, the tracker's BLE_ON event triggers a tracker-info
            // query, and its SIF reply in _onRxResponse completes the update.
            if (tm_req.mTm.mEvent == EventParam.EV_BLE_ON) {
                if (wasUpdatePerformed) {
                    BaseRequest ti = new GetTrackerInfo();
                    sendRequest(ti, null, null);
                }
            }
            mCallbacks.onRequest(deviceAddress, tm_req);
        }
        if (req.mType.equals(BaseRequest.Type.STORED_EVENTS.value())) {
            StoredTelemetryEventRequest tm_req = new StoredTelemetryEventRequest(req);

            mCallbacks.onRequest(deviceAddress, tm_req);
        }
        if (req.mType.equals(BaseRequest.Type.SPN_DATA_EVENT.value())) {
            SPNEventRequest spnreq = new SPNEventRequest(req);

            mCallbacks.onRequest(deviceAddress, spnreq);
        } else if (req.mType.equals(BaseRequest.Type.FT_END.value())) {
            FileTransferResultRequest frreq = new FileTransferResultRequest(req);
            FileTransferResultRequest.FUP_STATUS status = frreq.getUpdateStatus();

            TLog.i(TAG, "UH: $RFE, status=" + req.getValue(BaseRequest.Key.fus));

            // FILE_OK hands control to the updater's handler and arms the post-update check. Any
            // other status fails the update with code 6 and sets the abort flag, which makes
            // pushContent's splitter stop returning chunks.
            if (status == FileTransferResultRequest.FUP_STATUS.FILE_OK) {
                mUHT.mHandler.sendEmptyMessage(TrackerUpdater.EV_FILE_PUSHED);
                wasUpdatePerformed = true;
            } else {
                mUHT.failed(6,
                        "Tracker upgrade status: " + status);
                mUHT.mIsAborted = true;
            }

            // The tracker is acknowledged with CompleteFileTransfer(0) whatever the status.
            CompleteFileTransfer cft = new CompleteFileTransfer(0);
            sendResponse(cft, null, null);

        }
    }

    /**
     * Dispatches a tracker reply by type to the matching typed callback; unknown types are
     * dropped.
     */
    void _onRxResponse(String deviceAddress, BaseResponse resp) {
        if (resp.mType.equals(BaseResponse.Type.SIF.value())) {
            GetTrackerInfoResponse tir = new GetTrackerInfoResponse(resp);
            mTrackerInfo = tir.mTi;

            // The update is reported only when a live event is known, because PushTelemetry needs
            // its location, time and odometer. Without one the flag stays set, and a later SIF
            // reply tries again.
            if (wasUpdatePerformed) {
                if (mLastEv != null) {
                    Thread t = new Thread(new PushTelemetry(getBluetoothDevice().getAddress(),
                            mLastEv.mGeoloc,
                            mLastEv.mDateTime,
                            mLastEv.mOdometer,
                            mTrackerInfo));
                    t.start();

                    wasUpdatePerformed = false;

                    mCallbacks.onFwUpdated(deviceAddress, mTrackerInfo);
                }
            }
            mCallbacks.onResponse(deviceAddress, tir);
        } else if (resp.mType.equals(BaseResponse.Type.FT_START.value())) {
            // The tracker's FT_START reply is the cue to stream the file held in mFileContent over the
            // binary characteristic.
            pushContent(mFileContent);
        } else if (resp.mType.equals(BaseResponse.Type.GET_DTC.value())) {
            GetDiagTroubleCodesResponse ddtcr = new GetDiagTroubleCodesResponse(resp);
            mCallbacks.onResponse(deviceAddress, ddtcr);
        } else if (resp.mType.equals(BaseResponse.Type.CLEAR_STORED_EVENTS.value())) {
            ClearStoredEventsResponse csdr = new ClearStoredEventsResponse(resp);
            mCallbacks.onResponse(deviceAddress, csdr);
        } else if (resp.mType.equals(BaseResponse.Type.GET_STORED_EVENTS_COUNT.value())) {
            GetStoredEventsCountResponse gssc = new GetStoredEventsCountResponse(resp);
            mCallbacks.onResponse(deviceAddress, gssc);
        } else if (resp.mType.equals(BaseResponse.Type.RETRIEVE_STORED_EVENTS.value())) {
            RetrieveStoredEventsResponse rsse = new RetrieveStoredEventsResponse(resp);
            mCallbacks.onResponse(deviceAddress, rsse);
        } else if (resp.mType.equals(BaseResponse.Type.CLEAR_DTC.value())) {
            ClearDiagTroubleCodesResponse cdtcr = new ClearDiagTroubleCodesResponse(resp);
            mCallbacks.onResponse(deviceAddress, cdtcr);
        } else if (resp.mType.equals(BaseResponse.Type.GET_SYS_VAR.value())) {
            GetSystemVarResponse gsvr = new GetSystemVarResponse(resp);
            mCallbacks.onResponse(deviceAddress, gsvr);
        } else if (resp.mType.equals(BaseResponse.Type.SET_SYS_VAR.value())) {
            SetSystemVarResponse ssvr = new SetSystemVarResponse(resp);
            mCallbacks.onResponse(deviceAddress, ssvr);
        } else if (resp.mType.equals(BaseResponse.Type.GET_VEH_INFO.value())) {
            GetVehicleInfoResponse vir = new GetVehicleInfoResponse(resp);
            mCallbacks.onResponse(deviceAddress, vir);
        } else if (resp.mType.equals(BaseResponse.Type.SET_SPN.value())) {
            ConfigureSPNEventResponse cser = new ConfigureSPNEventResponse(resp);
            mCallbacks.onResponse(deviceAddress, cser);
        }
    }

    // *******************************************************************************************
    // USB Serial API
    @Override
    public void onSerialData(byte[] e) {
        // Each serial read is parsed as one complete frame, unlike BLE, where packets are buffered
        // until a carriage return arrives.
        if (e[0] != '$') {
            TLog.w(TAG, "Serial Read (Ignored): " + new String(e));
            return;
        }

        TLog.v(TAG, "Serial Read: " + new String(e));

        StringBuilder sb = new StringBuilder();
        sb.append(new String(e));

        ControlFrame cf = new ControlFrame(sb);
        // The USB device name is passed where the BLE path passes the device address.
        String devName = getUsbDevice().getDeviceName();
        if (cf.mType.startsWith("R")) // Request
        {
            BaseRequest req = new BaseRequest(cf);
            _onRxRequest(devName, req);

        } else if (cf.mType.startsWith("S")) // Response
        {
            BaseResponse resp = new BaseResponse(cf);
            _onRxResponse(devName, resp);

        } else {
            TLog.w(TAG, "US: Unexpected control frame: " + cf.mType);
        }
    }

    @Override
    public void onSerialIoError(Exception e) {
        super.onSerialIoError(e);

        TLog.e(TAG, "Device disconnected!");
    }
    // *******************************************************************************************

    public void sendResponse(BaseResponse resp, WriteSuccessCallback wsc, WriteFailCallback wfc) {
        // A write error on the serial socket is passed to the fail callback.
        if (isModeUsb) {
            try {
                mSerialSocket.write(resp, wsc, wfc);
            } catch (IOException e) {
                if (wfc != null) {
                    wfc.onRequestFailed(null, FailCallback.REASON_REQUEST_FAILED);
                }
            }
        } else {
            // Over BLE, a missing RX characteristic or a null resp returns without calling either
            // callback.
            if (mRXCharacteristic == null) {
                return;
            }
            if (resp != null) {
                WriteRequest wreq = writeCharacteristic(mRXCharacteristic,
                        resp.toBytes())
                        .with(new DataSentCallback() {
                            @Override
                            public void onDataSent(final BluetoothDevice device,
                                                   final Data data) {
                                log(10, "\"" + data.getStringValue(0) + "\" sent");
                            }
                        });
                if (wsc != null) {
                    wreq.done(wsc);
                }
                if (wfc != null) {
                    wreq.fail(wfc);
                }
                if (!mUseLongWrite) {
                    // Divide value to packets to be send with max MTU size
                    wreq.split();
                }
                wreq.enqueue();
            }
        }
    }

    /**
     * Same transport split as sendResponse. Over BLE, the RX characteristic must already be set,
     * meaning the device is connected and was accepted by isRequiredServiceSupported.
     */
    public void sendRequest(BaseRequest req, WriteSuccessCallback wsc, WriteFailCallback wfc) {
        if (isModeUsb) {
            try {
                mSerialSocket.write(req, wsc, wfc);
            } catch (IOException e) {
                if (wfc != null) {
                    wfc.onRequestFailed(null, FailCallback.REASON_REQUEST_FAILED);
                }
            }
        } else {
            WriteRequest wreq = writeCharacteristic(mRXCharacteristic,
                    req.toBytes())
                    .with(new DataSentCallback() {
                        @Override
                        public void onDataSent(final BluetoothDevice device,
                                               final Data data) {
                            log(10, "\"" + data.getStringValue(0) + "\" sent");
                        }
                    });
            if (wsc != null) {
                wreq.done(wsc);
            }
            if (wfc != null) {
                wreq.fail(wfc);
            }
            if (!mUseLongWrite) {
                // Divide value to packets to be send with max MTU size
                wreq.split();
            }
            wreq.enqueue();
        }
    }

    /**
     * Null until a SIF reply arrives, and null again after a disconnect.
     */
    public TrackerInfo getTrackerInfo() {
        return mTrackerInfo;
    }

    public boolean isUpdating() {
        // Any updater state but idle counts as updating.
        return (mUHT.mState != TrackerUpdater.ST_IDLE);
    }

    /**
     * Throws on USB. Over BLE it does nothing unless the updater is out of its idle state.
     */
    public void cancelUpdate() {
        if(isModeUsb) {
            throw new UnsupportedOperationException("update over USB not supported");
        } else {
            if (isUpdating()) {
                mUHT.cancel();
            }
        }
    }

    // API: Update
    public int update(Context context) {
        // Checks the transport, the configured API key and an active network, in that order, each
        // failing by exception. It then returns -1 if an update is already running, or starts the
        // updater's online flow and returns 0.
        if(isModeUsb) {
            throw new UnsupportedOperationException("update over USB not supported");
        } else {
            if (TextUtils.isEmpty(Sdk.getInstance().getApiKey())) {
                throw new IllegalArgumentException("API Key is not configured!");
            }

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();

            boolean isConnected = (ni != null && ni.isConnected());
            if (!isConnected) {
                throw new IllegalStateException("No network connectivity!");
            }

            if (isUpdating()) {
                return -1;
            }

            mUHT.init();

            return 0;
        }
    }

    // API: Update
    public int update(Context context, final String fwName, final Long fwType, final byte[] fw) {
        // Variant with a caller-supplied image. It skips the API key and network checks, returns
        // -1 while updating, and otherwise hands name, type and bytes to the updater.
        if(isModeUsb) {
            throw new UnsupportedOperationException("update over USB not supported");
        } else {
            if (isUpdating()) {
                return -1;
            }

            mUHT.init(fwName, fwType, fw);

            return 0;
        }
    }

    /**
     * Packet state for pushContent: the bytes in the current chunk, the 2-bit sequence number
     * written into each header, and a count wrapped at 10. All three are reset on disconnect.
     */
    int mSendleft = 0;
    int mSeq = 0;
    int mNseq = 0;

    /**
     * Streams data to the RX-bin characteristic as 20-byte packets, each a getFrameHdr byte plus
     * up to 19 payload bytes, and reports progress through the updater. An empty array sends
     * nothing.
     */
    protected void pushContent(byte[] data) {
        mSeq %= 4;
        mNseq %= 10;

        // Each packet carries a one-byte header followed by up to 19 bytes of payload
        DataSplitter tp = new DataSplitter() {
            @Override
            public byte[] chunk(byte[] data, int index, int mtu) {
                // Worked case, 45 bytes: index 0 and 1 leave 45 and 26, each capped to 19. Index 2
                // leaves 7 and is marked last. Index 3 starts at 57 and ends the split.
                mSendleft = data.length - index * 19;

                // Checked before every packet, so a cancel or abort stops the stream at the next
                // chunk.
                if (!mUHT.mIsCanceled && !mUHT.mIsAborted) {
                    boolean isLast = false;
                    // When the length is an exact multiple of 19, the chunk at index*19 == length
                    // has zero bytes left, so the full chunk before it was the last one.
                    if (index * 19 >= data.length) {
                        TLog.v(TAG, "UH - End of data");
                        return null;
                    } else if (mSendleft > 19) {
                        mSendleft = 19;
                    } else {
                        isLast = true;
                    }

                    // The sequence runs 0,1,2,3,0 by packet index, fitting the two bits
                    // getFrameHdr gives it.
                    mSeq = index % 4;
                    mNseq %= 10;
                    // The packet is always 20 bytes, so a short last chunk is zero-padded after
                    // its payload, and the header's length bits carry the real count.
                    byte[] rawData = new byte[20];
                    rawData[0] = getFrameHdr(isLast, mSeq, mSendleft);
                    System.arraycopy(
                            Arrays.copyOfRange(data, index*19, index*19+ mSendleft),
                            0, rawData, 1, mSendleft);
                    mNseq++;

                    return rawData;
                } else {
                    // Sending has been cancelled or aborted
                    TLog.v(TAG, "UH - Canceled");
                    return null;
                }
            }
        };
        WriteProgressCallback pc = new WriteProgressCallback() {
            @Override
            public void onPacketSent(BluetoothDevice device, byte[] packet,
                                     final int i) {
                // The percentage is packet index times 19 over the data length; for example, i = 1
                // on 45 bytes gives 42.
                mUHT.emitProgressNotifications((int)(i * 19 * 100.0F / data.length));
            }
        };

        if (data.length > 0) {
            WriteRequest wreq = writeCharacteristic(mRXBinCharacteristic, data)
                    .with(new DataSentCallback() {
                        @Override
                        public void onDataSent(BluetoothDevice device, Data data) {
                            TLog.v(TAG, " -- file sent --");
                        }
                    })
                    .done(new WriteSuccessCallback() {
                        @Override
                        public void onRequestCompleted(BluetoothDevice device) {
                            // Reports 100 on completion whatever the last per-packet percentage
                            // was.
                            mUHT.emitProgressNotifications(100);
                            TLog.d(TAG, "------------ completed -----------");
                        }

                        @Override
                        public void onUsbRequestCompleted(UsbDevice device) {

                        }
                    });

            if (!mUseLongWrite) {
                // Divide value to packets to be send with max MTU size
                wreq.split(tp, pc);
            }
            wreq.enqueue();
        }
    }

    /**
     * Returns true at once while updating, and false before any live event is known. When tracker
     * info is missing it sends a tracker-info request and returns false, so the caller must ask
     * again once the SIF reply has set mTrackerInfo.
     */
    public boolean isUpdateAvailable(Context context) {
        if(isModeUsb) {
            throw new UnsupportedOperationException("update over USB not supported");
        } else {
            if (TextUtils.isEmpty(Sdk.getInstance().getApiKey())) {
                throw new IllegalArgumentException("API Key is not configured!");
            }

            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();

            boolean isConnected = (ni != null && ni.isConnected());
            if (!isConnected) {
                throw new IllegalStateException("No network connectivity!");
            }

            if (isUpdating()) {
                return true;
            }

            if (mLastEv == null) {
                return false;
            } else {
                if (mTrackerInfo == null) {
                    BaseRequest ti = new GetTrackerInfo();
                    sendRequest(ti, null, null);

                    return false;
                }
            }

            TLog.d(TAG, "Chk for update for device " + getBluetoothDevice().getAddress() + " ...");

            AtomicBoolean avail = new AtomicBoolean();
            avail.set(false);

            // Telemetry is pushed on its own thread while the firmware list is fetched here on the
            // calling thread.
            Thread t = new Thread(new PushTelemetry(getBluetoothDevice().getAddress(),
                    mLastEv.mGeoloc,
                    mLastEv.mDateTime,
                    mLastEv.mOdometer,
                    mTrackerInfo));
            t.start();

            PtError lperr = new PtError();
            List<Firmware> fmwl;

            String name = getBluetoothDevice().getName();
            // Devices whose name starts with HOS query CHFirmwareMgt with tracker info only, and
            // others query FirmwareMgt with their address too. A null list is logged with lperr
            // and yields false, as does an empty one.
            if (name != null && name.startsWith("HOS")) {
                // this device is HOS
                fmwl = CHFirmwareMgt.get(mTrackerInfo, lperr);
            } else {
                fmwl = FirmwareMgt.get(getBluetoothDevice().getAddress(), mTrackerInfo, lperr);
            }
            if (fmwl != null) {
                if (!fmwl.isEmpty()) {
                    // There are some firmwares applicable for update
                    avail.set(true);
                }
            } else {
                TLog.w(TAG, "PT WS Error:" + lperr.toString());
            }

            TLog.d(TAG, "Chk for update done.");
            return avail.get();
        }
    }

    /**
     * Packs bit 7 as the last-packet flag, bits 5-6 as seqN and bits 0-4 as len. For example, last
     * with seqN 2 and len 7 gives 0x80 | 0x40 | 0x07 = 0xC7. seqN must stay below 4 and len below
     * 32, or the fields overlap.
     */
    byte getFrameHdr(boolean last, int seqN, int len) {
        byte hdr = 0, m = 0;
        if (last) {
            m = (byte) 0x80;
        } else {
            m = 0;
        }

        hdr = m;

        hdr |= seqN << 5;
        hdr |= len;

        return hdr;
    }
}
