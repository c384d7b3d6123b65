// Stand-in for a PT tracker's Bluetooth radio (no hardware here), on Robolectric's Bluetooth shadows. It puts a
// PtTracker on the air: advertises the tracker's UART service under a name and address (ShadowBluetoothLeScanner),
// serves the GATT connections the app makes to that address (ShadowBluetoothDevice, ShadowBluetoothGatt) with
// service discovery, MTU, TX notifications and RX writes, each answered later on the radio's own thread as a
// peripheral would, and takes a firmware file on RX_BIN: 20-byte packets whose header byte holds the last-packet
// flag, the sequence (0..3) and the payload length. It answers the end of the transfer (RFE) with its status and,
// once it took the image, restarts its main processor on it (the Bluetooth link stays): new main version, then a
// BLE-on event. An image starts with a line "product,version,level"; the tracker takes only its own product's.
package com.norratia.host.pt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.Uart;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public class BleRadio implements PtTracker.Sink, PtTracker.RequestHook {

    /** RFE statuses ("fus"): image taken, a packet out of order or malformed, length not as announced, image refused. */
    public static final int FUS_OK = 0, FUS_BAD_PACKET = 1, FUS_BAD_LENGTH = 2, FUS_BAD_IMAGE = 3;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** One connection interval: a write is answered this much later. */
    private static final long INTERVAL_MS = 10;
    private static final long RESTART_MS = 500;

    public final PtTracker tracker;
    public final String address;
    public final String name;
    private final BluetoothGattService service = new BluetoothGattService(Uart.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic rx = characteristic(Uart.RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    private final BluetoothGattCharacteristic tx = characteristic(Uart.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic rxBin = characteristic(Uart.RX_BIN_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    private final BluetoothGattCharacteristic txBin = characteristic(Uart.TX_BIN_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final Handler air;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private volatile boolean connected;
    private volatile boolean notifying;
    private int mtu = 23;
    private ByteArrayOutputStream file;
    private int fileSize;
    private int packets;
    /** Bytes of the current or last file transfer taken so far. */
    public volatile int fileBytes;

    /** Switches the tracker's radio on: it advertises and takes connections at address, under name. */
    public static BleRadio attach(PtTracker tracker, String address, String name) {
        BleRadio radio = new BleRadio(tracker, address, name);
        tracker.setSink(radio);
        tracker.hook = radio;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(radio::onGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(radio.advertisement()), -60, SystemClock.elapsedRealtimeNanos()));
        return radio;
    }

    /** config: the PtTracker's, plus address and name. */
    public static BleRadio attach(JSONObject config) throws Exception {
        return attach(new PtTracker(config), config.getString("address"), config.getString("name"));
    }

    /** Writes a firmware image for product: its header line, then size bytes in all. */
    public static File writeImage(File file, String product, String version, int level, int size) throws IOException {
        byte[] image = new byte[size];
        new Random(size).nextBytes(image);
        byte[] header = (product + "," + version + "," + level + "\n").getBytes();
        System.arraycopy(header, 0, image, 0, header.length);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        return file;
    }

    private BleRadio(PtTracker tracker, String address, String name) {
        this.tracker = tracker;
        this.address = address;
        this.name = name;
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{rx, tx, rxBin, txBin}) {
            service.addCharacteristic(c);
        }
        HandlerThread thread = new HandlerThread("PtRadio " + address);
        thread.start();
        air = new Handler(thread.getLooper());
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** Flags, the UART service's 128-bit UUID and the complete local name. */
    private byte[] advertisement() {
        // Nothing limits the length here. A name over 8 characters makes this longer than 31
        // bytes, which is the most a legacy BLE advertisement can carry.
        ByteBuffer b = ByteBuffer.allocate(23 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        b.putLong(Uart.RX_SERVICE_UUID.getLeastSignificantBits()).putLong(Uart.RX_SERVICE_UUID.getMostSignificantBits());
        b.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes());
        return b.array();
    }

    /** The app called connectGatt: the radio answers through the GATT's callback, connecting a moment later. */
    private void onGatt(BluetoothGatt g) {
        ShadowBluetoothGatt s = shadowOf(g);
        BluetoothGattCallback app = s.getGattCallback();
        s.setGattCallback(new Link(app));
        s.addDiscoverableService(service);
        s.allowCharacteristicNotification(tx);
        s.allowCharacteristicNotification(txBin);
        air.postDelayed(() -> {
            gatt = g;
            phone = app;
            s.notifyConnection(address);
        }, INTERVAL_MS);
    }

    /** The tracker's bytes go out as TX notifications of at most MTU - 3 bytes, while the app listens. */
    @Override
    public void send(byte[] bytes) {
        air.post(() -> {
            for (int i = 0; connected && notifying && i < bytes.length; i += mtu - 3) {
                tx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + mtu - 3)));
                phone.onCharacteristicChanged(gatt, tx);
            }
        });
    }

    /** The file transfer start (RFS): announced size kept, answered with SFS, packets expected on RX_BIN. */
    @Override
    public boolean onRequest(BaseRequest req) {
        if (!req.mType.equals(BaseRequest.Type.FT_START.value())) {
            return false;
        }
        air.post(() -> {
            file = new ByteArrayOutputStream();
            fileSize = Integer.parseInt(req.getValue(BaseRequest.Key.FILE_SIZE));
            packets = 0;
            fileBytes = 0;
            tracker.sendRaw("$SFS,st=0");
        });
        return true;
    }

    private void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (c == rx) {
            tracker.receive(value);
        } else if (c == rxBin && file != null) {
            onFilePacket(value);
        }
    }

    private void onFilePacket(byte[] p) {
        int header = p[0] & 0xff;
        boolean last = (header & 0x80) != 0;
        int len = header & 0x1f;
        if (p.length != 20 || (header >> 5 & 3) != packets % 4 || len > 19 || (!last && len != 19)) {
            endTransfer(FUS_BAD_PACKET, null);
            return;
        }
        file.write(p, 1, len);
        packets++;
        fileBytes = file.size();
        if (last) {
            byte[] image = file.toByteArray();
            String[] head = new String(image, 0, Math.min(image.length, 64)).split("\n")[0].split(",");
            if (image.length != fileSize) {
                endTransfer(FUS_BAD_LENGTH, null);
            } else if (head.length != 3 || !head[0].equals(tracker.product)) {
                endTransfer(FUS_BAD_IMAGE, null);
            } else {
                endTransfer(FUS_OK, head);
            }
        }
    }

    private void endTransfer(int status, String[] head) {
        file = null;
        tracker.sendRaw("$RFE,fus=" + status);
        if (head != null) {
            air.postDelayed(() -> {
                tracker.setMainFirmware(head[1], Integer.parseInt(head[2]));
                try {
                    tracker.sendEvent(new JSONObject().put("ev", 12));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, RESTART_MS);
        }
    }

    /** Stands between the GATT and the app's callback: what the shadow completes at once reaches the app later. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        /** A link the app drops sends nothing more and is down some intervals later (the link layer's goodbye). */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            boolean up = state == BluetoothProfile.STATE_CONNECTED;
            connected = connected && up;
            air.postDelayed(() -> {
                connected = up;
                notifying = notifying && connected;
                file = connected ? file : null;
                app.onConnectionStateChange(g, status, state);
            }, up ? 0 : 5 * INTERVAL_MS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            air.postDelayed(() -> app.onServicesDiscovered(g, status), INTERVAL_MS);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            air.postDelayed(() -> {
                mtu = newMtu;
                app.onMtuChanged(g, newMtu, status);
            }, INTERVAL_MS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue().clone();
            air.postDelayed(() -> {
                if (d.getCharacteristic() == tx) {
                    notifying = value[0] == 1;
                }
                app.onDescriptorWrite(g, d, status);
            }, INTERVAL_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            air.postDelayed(() -> {
                onWrite(c, value);
                app.onCharacteristicWrite(g, c, status);
            }, INTERVAL_MS);
        }
    }
}
