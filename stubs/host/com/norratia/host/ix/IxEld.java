// Stand-in for an IX ELD (the hardware the ELD BLE library talks to; not available): advertises on
// Robolectric's LE scanner shadow and answers the connection the library opens, through the
// BluetoothGatt shadow, as the ELD would: live data records once a second with its buffer record,
// cached records served and deleted by sequence number, diagnostic lines, and firmware updates with
// their progress lines, after which it restarts with the new version.
package com.norratia.host.ix;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.sollaria.eldblelib.EldBroadcastTypes;
import com.sollaria.eldblelib.EldCachedDataRecordTypes;
import com.sollaria.eldblelib.EldManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IxEld {
    /** Sequence numbers run 0..65534 and wrap, as the plug-in expects. */
    static final int SEQ_WRAP = 65535;
    static final int CAPACITY = 10000;

    public final String address;
    final String name;
    final String vin;
    volatile String firmware;
    final Set<String> available = new HashSet<>();
    final List<JSONObject> live = new ArrayList<>();
    private final Map<Integer, String> cached = new LinkedHashMap<>();
    private int nextSeq;
    private int liveSeq;
    volatile boolean wifiOn = true;
    private final Handler handler;
    private Session session;

    /**
     * cfg: address, name (advertised, at most 8 characters), vin, fw, firmware (versions its
     * update server holds), firstSeq, live (objects with rpm, speed, odometer, engineHours, lat,
     * lon, course, sats, dop) and cached (objects with type = a cached tag, ago in seconds, and the
     * fields of that layout).
     */
    public IxEld(JSONObject cfg) throws Exception {
        address = cfg.getString("address");
        name = cfg.optString("name", "IX-1001");
        vin = cfg.getString("vin");
        firmware = cfg.optString("fw", "1.0.0");
        JSONArray fws = cfg.optJSONArray("firmware");
        for (int i = 0; fws != null && i < fws.length(); i++) {
            available.add(fws.getString(i));
        }
        JSONArray lives = cfg.optJSONArray("live");
        for (int i = 0; lives != null && i < lives.length(); i++) {
            live.add(lives.getJSONObject(i));
        }
        nextSeq = cfg.optInt("firstSeq", 0);
        JSONArray records = cfg.optJSONArray("cached");
        for (int i = 0; records != null && i < records.length(); i++) {
            cached.put(nextSeq, cachedLine(records.getJSONObject(i), nextSeq));
            nextSeq = (nextSeq + 1) % SEQ_WRAP;
        }
        HandlerThread thread = new HandlerThread("IxEld-" + address);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** Starts advertising and accepting connections. */
    public IxEld attach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> session = new Session(gatt));
        ScanRecord record = ScanRecord.parseFromBytes(advertisement());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    private byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(EldManager.SERVICE_UUID.getLeastSignificantBits()).putLong(EldManager.SERVICE_UUID.getMostSignificantBits());
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);                  // flags: LE only, general discoverable
        ad.write(17);
        ad.write(0x07);                                             // complete list of 128-bit service UUIDs
        ad.write(uuid.array(), 0, 16);
        ad.write(nameBytes.length + 1);
        ad.write(0x09);                                             // complete local name
        ad.write(nameBytes, 0, nameBytes.length);
        return ad.toByteArray();
    }

    /** Sends one line (CR LF added) to the connected phone, as the ELD would. */
    public void send(String line) {
        handler.post(() -> {
            if (session != null) {
                session.notify(line + "\r\n");
            }
        });
    }

    public synchronized int cachedCount() {
        return cached.size();
    }

    public boolean isWifiOn() {
        return wifiOn;
    }

    // --- line layouts (those EldManager.parseLine reads) ---

    private String liveLine(JSONObject o) {
        liveSeq = (liveSeq + 1) % SEQ_WRAP;
        return join(EldBroadcastTypes.ELD_DATA_RECORD.tag, vin, firmware, o.optDouble("rpm", 0), o.optDouble("speed", 0),
                o.optDouble("odometer", 0), o.optDouble("engineHours", 0), o.optDouble("lat", 0), o.optDouble("lon", 0),
                o.optInt("course", 0), o.optInt("sats", 0), o.optDouble("dop", 99), liveSeq);
    }

    private String cachedLine(JSONObject o, int seq) throws JSONException {
        String tag = o.getString("type");
        long time = System.currentTimeMillis() / 1000 - o.optLong("ago", 60);
        Object odo = o.optDouble("odometer", 0);
        Object eh = o.optDouble("engineHours", 0);
        if (tag.equals(EldCachedDataRecordTypes.ELD_CACHED_ENGINEON_RECORD.tag) || tag.equals(EldCachedDataRecordTypes.ELD_CACHED_ENGINEOFF_RECORD.tag)) {
            return join(tag, vin, odo, eh, time, seq);
        }
        if (tag.equals(EldCachedDataRecordTypes.ELD_CACHED_MOTIONSTART_RECORD.tag) || tag.equals(EldCachedDataRecordTypes.ELD_CACHED_MOTIONSTOP_RECORD.tag)) {
            return join(tag, odo, eh, time, seq);
        }
        if (tag.equals(EldCachedDataRecordTypes.ELD_CACHED_PERIODIC_RECORD.tag)) {
            return join(tag, o.optDouble("rpm", 0), o.optDouble("speed", 0), odo, eh, o.optDouble("lat", 0), o.optDouble("lon", 0),
                    o.optInt("gpsSpeed", 0), o.optInt("course", 0), o.optInt("sats", 0), o.optInt("alt", 0), o.optDouble("dop", 99), time, seq);
        }
        throw new IllegalArgumentException("cached record type not served: " + tag);
    }

    private synchronized String bufferLine() {
        List<Integer> seqs = new ArrayList<>(cached.keySet());
        int start = seqs.isEmpty() ? -1 : seqs.get(0);
        int end = seqs.isEmpty() ? -1 : seqs.get(seqs.size() - 1);
        return EldBroadcastTypes.ELD_BUFFER_RECORD.tag + join(start, end, seqs.size(), CAPACITY - seqs.size());
    }

    private static String join(Object... fields) {
        StringBuilder sb = new StringBuilder();
        for (Object f : fields) {
            sb.append(sb.length() == 0 ? "" : ",").append(f);
        }
        return sb.toString();
    }

    // --- commands from the phone ---

    private void command(String line) {
        String[] f = line.trim().split(",");
        switch (f[0]) {
            case "REQ": {
                String record;
                synchronized (this) {
                    record = cached.get(Integer.parseInt(f[1]));
                }
                send(record != null ? record : join(EldCachedDataRecordTypes.ELD_CACHED_NOT_FOUND.tag, f[1]));
                break;
            }
            case "DEL": {
                int start = Integer.parseInt(f[1]);
                int end = Integer.parseInt(f[2]);
                if (start < 0 || end < 0 || start >= SEQ_WRAP || end >= SEQ_WRAP) {
                    send("Error,sequence out of range");
                    break;
                }
                synchronized (this) {
                    for (int s = start; ; s = (s + 1) % SEQ_WRAP) {
                        cached.remove(s);
                        if (s == end) {
                            break;
                        }
                    }
                }
                send(bufferLine());
                break;
            }
            case "WIFI":
                wifiOn = !"OFF".equals(f[1]);
                break;
            case "UPDATE":
                update(f[1]);
                break;
            default:
                send("Error,unknown command " + f[0]);
        }
    }

    /** Fetches (from its update server) and installs firmware version, then restarts with it. */
    private void update(String version) {
        String tag = EldManager.UPDATE_TAG;
        List<String> lines = new ArrayList<>(Arrays.asList(tag + "Downloading firmware " + version));
        boolean ok = available.contains(version);
        if (ok) {
            int total = 204800;
            lines.add(tag + "Initiating firmware update, bytes " + total);
            for (int sent = 51200; sent <= total; sent += 51200) {
                lines.add(tag + "Bytes uploaded " + sent);
            }
            lines.add(tag + "Update completed");
        } else {
            lines.add(tag + "Error: firmware " + version + " not found");
        }
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            handler.postDelayed(() -> send(l), 300L * (i + 1));
        }
        if (ok) {
            handler.postDelayed(() -> {
                firmware = version;
                Session s = session;
                session = null;
                if (s != null) {
                    s.shadow.notifyDisconnection(address);   // restart: the link drops
                }
            }, 300L * (lines.size() + 2));
        }
    }

    /** One connection from the phone: the ELD's GATT service on that BluetoothGatt. */
    private class Session {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic tx;
        private int liveIndex;

        Session(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.shadow = shadowOf(gatt);
            this.app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(EldManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            tx = new BluetoothGattCharacteristic(EldManager.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(EldManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(EldManager.RX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(tx);
            service.addCharacteristic(rx);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(tx);
            // sees what the phone writes, passing every callback on to the library
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    app.onDescriptorWrite(g, d, status);
                    handler.postDelayed(Session.this::tick, 200);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    String line = new String(c.getValue(), StandardCharsets.US_ASCII);
                    handler.post(() -> command(line));
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            handler.postDelayed(() -> shadow.notifyConnection(address), 100);
        }

        boolean isOpen() {
            return session == this && shadow.isConnected() && !shadow.isClosed();
        }

        /** Once a second: the next live record, then the buffer record. */
        void tick() {
            if (!isOpen()) {
                return;
            }
            if (!live.isEmpty()) {
                notify(liveLine(live.get(liveIndex++ % live.size())) + "\r\n");
            }
            notify(bufferLine() + "\r\n");
            handler.postDelayed(this::tick, 1000);
        }

        /** Sends a line as notifications of at most 20 bytes, as over a default-MTU link. */
        void notify(String line) {
            byte[] bytes = line.getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < bytes.length && isOpen(); i += 20) {
                byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
                tx.setValue(chunk);
                app.onCharacteristicChanged(gatt, tx, chunk);
            }
        }
    }
}
