// Stand-in for the ELD BLE library's EldManager (not available): written from its callers.
package com.sollaria.eldblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Talks to one ELD over Bluetooth LE. The ELD offers one service with a notify characteristic
 * (TX, ELD to phone) and a write characteristic (RX, phone to ELD); both carry text lines ending
 * in CR LF, split into notifications of at most 20 bytes. Commands to the ELD:
 * "REQ,seq" (send cached record seq), "DEL,start,end" (delete cached records start..end),
 * "WIFI,OFF" and "UPDATE,version" (fetch and install that firmware, reporting "Update: " lines).
 */
public class EldManager {
    private static final String TAG = "EldManager";
    public static final UUID SERVICE_UUID = UUID.fromString("5ca10001-e1d0-4b1e-9a1d-7e5011a71a00");
    public static final UUID TX_UUID = UUID.fromString("5ca10002-e1d0-4b1e-9a1d-7e5011a71a00");
    public static final UUID RX_UUID = UUID.fromString("5ca10003-e1d0-4b1e-9a1d-7e5011a71a00");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String UPDATE_TAG = "Update: ";
    private static final long SCAN_PERIOD = 3000;

    private static EldManager mInstance;

    private final Context mContext;
    private final Handler mHandler;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mRx;
    private EldBleDataCallback mDataCallback;
    private EldBleConnectionStateChangeCallback mStateCallback;
    private EldFirmwareUpdateCallback mUpdateCallback;
    private EnumSet<EldBroadcastTypes> mSubscribed = EnumSet.noneOf(EldBroadcastTypes.class);
    private final StringBuilder mIncoming = new StringBuilder();
    private final ArrayDeque<byte[]> mWrites = new ArrayDeque<>();

    // apiKey is the maker's licence key; this stand-in accepts any.
    public static synchronized EldManager GetEldManager(Context context, String apiKey) {
        if (mInstance == null) {
            mInstance = new EldManager(context);
        }
        return mInstance;
    }

    private EldManager(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /** Scans SCAN_PERIOD ms for ELDs advertising the service, then reports each one found once. */
    public EldBleError ScanForElds(EldBleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return EldBleError.BLUETOOTH_NOT_ENABLED;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        Map<String, EldScanObject> found = Collections.synchronizedMap(new LinkedHashMap<>());
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found.put(result.getDevice().getAddress(), new EldScanObject(result.getDevice(), result.getScanRecord().getDeviceName()));
            }
        };
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        mHandler.postDelayed(() -> {
            scanner.stopScan(scanCallback);
            Log.d(TAG, "ScanForElds | found: " + found.keySet());
            callback.onScanResult(new ArrayList<>(found.values()));
        }, SCAN_PERIOD);
        return EldBleError.SUCCESS;
    }

    /**
     * Starts connecting; true if the connection attempt began. The state callback reports
     * STATE_CONNECTED once the ELD's notifications are enabled.
     */
    public synchronized boolean ConnectToELd(EldBleDataCallback dataCallback, EnumSet<EldBroadcastTypes> recordTypes,
                                             EldBleConnectionStateChangeCallback stateCallback, BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        DisconnectEld();
        mDataCallback = dataCallback;
        mStateCallback = stateCallback;
        mSubscribed = EnumSet.copyOf(recordTypes);
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        return mGatt != null;
    }

    /** Drops the link without reporting it through the state callback. */
    public synchronized void DisconnectEld() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mRx = null;
        mWrites.clear();
        mIncoming.setLength(0);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public EldBleError RequestRecord(int seq) {
        return write("REQ," + seq);
    }

    public EldBleError DeleteRecord(int startSeq, int endSeq) {
        return write("DEL," + startSeq + "," + endSeq);
    }

    public EldBleError DisableWiFi() {
        return write("WIFI,OFF");
    }

    /** Only records of these types reach the data callback from now on. */
    public synchronized void updateSubscribedRecordTypes(EnumSet<EldBroadcastTypes> recordTypes) {
        mSubscribed = EnumSet.copyOf(recordTypes);
    }

    public synchronized EldBleError StartUpdate(EldFirmwareUpdateCallback callback, String version) {
        mUpdateCallback = callback;
        return write("UPDATE," + version);
    }

    /**
     * Parses one line into its record: by the line's tag, the live record, the buffer record, a
     * diagnostic record or, for the tags of EldCachedDataRecordTypes, that cached record (a
     * NotFound or unknown-tag line gives a bare EldCachedDataRecord). Null for other lines.
     */
    static EldBroadcast parseLine(String line) {
        if (line.startsWith(EldBroadcastTypes.ELD_BUFFER_RECORD.tag)) {
            return new EldBufferRecord(line);
        }
        String tag = line.split(",", 2)[0];
        if (tag.equals(EldBroadcastTypes.ELD_DATA_RECORD.tag)) {
            return new EldDataRecord(line);
        }
        if (tag.equals(EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD.tag)) {
            return new EldRawDiagnosticRecord(line);
        }
        switch (EldCachedDataRecordTypes.fromTag(tag)) {
            case ELD_CACHED_ENGINEON_RECORD:
                return new EldCachedEngineonRecord(line, 2);
            case ELD_CACHED_ENGINEOFF_RECORD:
                return new EldCachedEngineoffRecord(line, 2);
            case ELD_CACHED_MOTIONSTART_RECORD:
                return new EldCachedMotionStartRecord(line);
            case ELD_CACHED_MOTIONSTOP_RECORD:
                return new EldCachedMotionStopRecord(line);
            case ELD_CACHED_PERIODIC_RECORD:
                return new EldCachedPeriodicRecord(line);
            case ELD_CACHED_NEWVIN_RECORD:
                return new EldCachedNewVinRecord(line);
            case ELD_CACHED_NEWTIME_RECORD:
                return new EldCachedNewTimeRecord(line);
            case ELD_CACHED_NOT_FOUND:
                return new EldCachedDataRecord(line);
            default:
                return null;
        }
    }

    // Diagnostic records are not among the types EldBroadcast derives, so the type is given here.
    static EldBroadcastTypes typeOf(EldBroadcast record) {
        return record instanceof EldRawDiagnosticRecord ? EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD : record.getRecType();
    }

    private void onLine(String line) {
        if (line.startsWith(UPDATE_TAG)) {
            EldFirmwareUpdateCallback callback = mUpdateCallback;
            if (callback != null) {
                callback.onUpdateNotification(line.substring(UPDATE_TAG.length()).trim());
            }
            return;
        }
        EldBroadcast record;
        try {
            record = parseLine(line);
        } catch (RuntimeException e) {
            Log.w(TAG, "onLine | malformed line: " + line.trim());
            return;
        }
        EldBleDataCallback callback = mDataCallback;
        if (record == null || callback == null) {
            Log.w(TAG, "onLine | unhandled line: " + line.trim());
            return;
        }
        EldBroadcastTypes type = typeOf(record);
        if (mSubscribed.contains(type)) {
            callback.OnDataRecord(record, type);
        }
    }

    private synchronized EldBleError write(String command) {
        if (mGatt == null || mRx == null) {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        mWrites.add((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
        // One GATT write at a time: the next one goes out when the ELD acknowledges this one.
        if (mWrites.size() == 1 && !writeNext()) {
            return EldBleError.BLE_WRITE_ERROR;
        }
        return EldBleError.SUCCESS;
    }

    private synchronized boolean writeNext() {
        byte[] next = mWrites.peek();
        if (next == null || mGatt == null) {
            return true;
        }
        mRx.setValue(next);
        mRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!mGatt.writeCharacteristic(mRx)) {
            mWrites.clear();
            return false;
        }
        return true;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange | status: " + status + ", newState: " + newState);
            EldBleConnectionStateChangeCallback callback;
            synchronized (EldManager.this) {
                if (gatt != mGatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                    return;
                }
                DisconnectEld();
                callback = mStateCallback;
            }
            callback.onConnectionStateChange(BluetoothGatt.STATE_DISCONNECTED);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (EldManager.this) {
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (gatt != mGatt || service == null || status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "onServicesDiscovered | no ELD service, status: " + status);
                    gatt.disconnect();
                    return;
                }
                BluetoothGattCharacteristic tx = service.getCharacteristic(TX_UUID);
                mRx = service.getCharacteristic(RX_UUID);
                gatt.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD_UUID);
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            EldBleConnectionStateChangeCallback callback;
            synchronized (EldManager.this) {
                if (gatt != mGatt || status != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                callback = mStateCallback;
            }
            callback.onConnectionStateChange(BluetoothGatt.STATE_CONNECTED);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (EldManager.this) {
                if (gatt != mGatt) {
                    return;
                }
                mWrites.poll();
                writeNext();
            }
        }

        // Android 13 and later call the three-argument form, whose default lands here with the
        // characteristic holding the value.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            synchronized (EldManager.this) {
                if (gatt != mGatt || !TX_UUID.equals(characteristic.getUuid())) {
                    return;
                }
                mIncoming.append(new String(characteristic.getValue(), StandardCharsets.US_ASCII));
                int end;
                while ((end = mIncoming.indexOf("\n")) >= 0) {
                    String line = mIncoming.substring(0, end + 1);
                    mIncoming.delete(0, end + 1);
                    onLine(line);
                }
            }
        }
    };
}
