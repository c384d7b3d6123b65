// Stand-in for an ST20 ELD on the USB cable (not available), on Robolectric's USB shadows. Attached as a CDC serial
// device (its micro-USB port) or behind an FTDI adapter (its full-size port), it sends the report lines it is given,
// answers "$DATETIME=", "$RPT_INTERVAL=" and "$REQVER", keeps what the app sends (ACKs included), and after
// "$GoDLOAD" acts as the serial bootloader BootloaderAbstract talks to (initialise, get, version, product id,
// extended erase, write, read, go) over a flash of its own; after "go" it runs the written firmware, whose version
// is the text at its start.
package com.norratia.host.st;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class St20 extends UsbStandIn {

    private static final int FLASH_BASE = 0x08000000;
    private static final int SECTOR_SIZE = 2048;
    private static final int FLASH_SIZE = 256 * 1024;
    private static final int ACK = 0x79;
    private static final int NACK = 0x1F;
    private static final int[] BOOTLOADER_COMMANDS = {0x00, 0x01, 0x02, 0x11, 0x21, 0x31, 0x44, 0x63, 0x73, 0x82, 0x92};

    private final String deviceId;
    private final String vin;
    public volatile String version;
    private volatile boolean inBootloader = false;
    /** Every line the app sent, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final boolean ftdi;
    /** Flash cells: erasing sets them to 0xFF, writing can only clear bits. It starts with old firmware (zeros). */
    private final byte[] flash = new byte[FLASH_SIZE];
    private final SimpleDateFormat dateTimeFormat = utc("yyyyMMdd;HHmmss");
    private final SimpleDateFormat reportFormat = utc("yyyyMMdd;HH:mm:ss");
    private volatile long clockOffset = 0;

    /**
     * Plugs an ST20 into the phone, its USB permission already granted. ftdi picks the full-size port (an FTDI
     * adapter) over the micro-USB port (CDC).
     */
    public static St20 attach(String deviceId, String vin, String version, boolean ftdi) {
        St20 st20 = new St20(deviceId, vin, version, ftdi);
        st20.plugIn();
        return st20;
    }

    private St20(String deviceId, String vin, String version, boolean ftdi) {
        super("St20");
        this.deviceId = deviceId;
        this.vin = vin;
        this.version = version;
        this.ftdi = ftdi;
        // The shadow's read fills the whole request buffer, so the IN endpoint's packets carry one byte of data
        // (behind the adapter's two status bytes on the FTDI port).
        dataInterface = ftdi ? new UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF) : new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Packet sizes of 1 and 3 bytes are not valid for a real full-speed bulk endpoint, which
        // uses 8, 16, 32 or 64.
        dataInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, ftdi ? 3 : 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbInterface[] interfaces = ftdi ? new UsbInterface[]{dataInterface}
                : new UsbInterface[]{new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1), dataInterface};
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder("/dev/bus/usb/001/0" + (ftdi ? "21" : "20"), ftdi ? 0x0403 : 0x0483, ftdi ? 0x6001 : 0x5740,
                ftdi ? 0 : UsbConstants.USB_CLASS_COMM, 0, 0, "ELD", "ST20", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return deviceId;
                    }
                });
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Unplugs the cable: the line closes and Android broadcasts the detach. */
    public void detach() {
        attached = false;
        StUsbShadow.DEVICES.remove(this);
        StUsbShadow c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * Sends one report: live, stamped with the device clock, or stored (message type 0), stamped an hour earlier.
     */
    public void report(int eventState, double speedKmh, double odometerKm, double engineHours, int rpm, boolean stored) {
        long time = System.currentTimeMillis() + clockOffset - (stored ? 3600000 : 0);
        String stamp;
        synchronized (reportFormat) {
            stamp = reportFormat.format(time);
        }
        send(String.format(Locale.US, "AELD;%s;%s;%.1f;%.1f;%d;%.1f;%d;%s;%d", deviceId, stamp, odometerKm, speedKmh,
                eventState, engineHours, rpm, vin, stored ? 0 : 1));
    }

    /** The ACK lines the app sent. */
    public List<String> acks() {
        List<String> acks = new ArrayList<>();
        for (String line : received) {
            if (line.startsWith("ACK;")) {
                acks.add(line);
            }
        }
        return acks;
    }

    private void send(String line) {
        toApp.add((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private void send(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        toApp.add(data);
    }

    /** On the FTDI port each byte travels in a packet of its own, behind the adapter's two status bytes. */
    @Override
    protected byte[] packets(byte[] data) {
        if (!ftdi) {
            return data;
        }
        // A real FTDI adapter puts its two status bytes only at the start of each packet of up to
        // 64 bytes, so one packet carries up to 62 data bytes.
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        for (byte b : data) {
            packets.write(new byte[]{0x01, 0x60, b}, 0, 3);
        }
        return packets.toByteArray();
    }

    @Override
    protected void opened(StUsbShadow c) {
        InputStream in = c.getOutgoingDataStream();
        StringBuilder line = new StringBuilder();
        try {
            while (true) {
                if (inBootloader) {
                    bootloader(c, in);
                    continue;
                }
                int b = read(c, in);
                if (b == '\n') {
                    onLine(line.toString().trim());
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /** One byte from the app; waits while the line is open (the app's writing threads come and go). */
    private int read(StUsbShadow c, InputStream in) throws IOException {
        while (true) {
            try {
                int b = in.read();
                if (b >= 0) {
                    return b;
                }
            } catch (IOException e) {
                if (connection != c) {
                    throw e;
                }
            }
            if (connection != c) {
                throw new IOException("closed");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    private void onLine(String line) {
        if (line.isEmpty()) {
            return;
        }
        received.add(line);
        if (line.startsWith("$DATETIME=")) {
            try {
                synchronized (dateTimeFormat) {
                    clockOffset = dateTimeFormat.parse(line.substring(10)).getTime() - System.currentTimeMillis();
                    send("$DATETIME:" + dateTimeFormat.format(System.currentTimeMillis() + clockOffset));
                }
            } catch (Exception e) {
                send("$DATETIME:ERROR");
            }
        } else if (line.startsWith("$RPT_INTERVAL=")) {
            send("$RPT_INTERVAL:" + line.substring(14));
        } else if (line.equals("$REQVER")) {
            send("$REQVER:" + version);
        } else if (line.equals("$GoDLOAD")) {
            inBootloader = true;
        }
    }

    private void bootloader(StUsbShadow c, InputStream in) throws IOException {
        while (read(c, in) != 0x7F) {
            // waits for the initialisation byte
        }
        send(ACK);
        while (true) {
            int code = read(c, in);
            if ((code ^ read(c, in)) != 0xFF) {
                send(NACK);
                continue;
            }
            switch (code) {
                case 0x00: {
                    // The reply lists every code in BOOTLOADER_COMMANDS, but the switch below
                    // answers several of them only with NACK, where the real bootloader carries
                    // them out.
                    int[] get = new int[BOOTLOADER_COMMANDS.length + 4];
                    get[0] = ACK;
                    get[1] = BOOTLOADER_COMMANDS.length;
                    get[2] = 0x31;
                    System.arraycopy(BOOTLOADER_COMMANDS, 0, get, 3, BOOTLOADER_COMMANDS.length);
                    get[get.length - 1] = ACK;
                    send(get);
                    break;
                }
                case 0x01:
                    send(ACK, 0x31, 0x00, 0x00, ACK);
                    break;
                case 0x02:
                    send(ACK, 0x01, 0x04, 0x13, ACK);
                    break;
                case 0x11: {
                    int offset = readAddress(c, in);
                    if (offset < 0) {
                        break;
                    }
                    int n = read(c, in);
                    if ((n ^ read(c, in)) != 0xFF || offset + n >= FLASH_SIZE) {
                        send(NACK);
                        break;
                    }
                    int[] data = new int[n + 2];
                    data[0] = ACK;
                    for (int i = 0; i <= n; i++) {
                        data[i + 1] = flash[offset + i] & 0xFF;
                    }
                    send(data);
                    break;
                }
                case 0x31: {
                    int offset = readAddress(c, in);
                    if (offset < 0) {
                        break;
                    }
                    int n = read(c, in);
                    int checksum = n;
                    byte[] data = new byte[n + 1];
                    for (int i = 0; i <= n; i++) {
                        data[i] = (byte) read(c, in);
                        checksum ^= data[i] & 0xFF;
                    }
                    if (checksum != read(c, in) || offset + n >= FLASH_SIZE) {
                        send(NACK);
                        break;
                    }
                    for (int i = 0; i <= n; i++) {
                        flash[offset + i] &= data[i];
                    }
                    send(ACK);
                    break;
                }
                case 0x44: {
                    send(ACK);
                    int hi = read(c, in);
                    int lo = read(c, in);
                    int checksum = hi ^ lo;
                    // The real extended erase takes the counts 0xFFFF, 0xFFFE and 0xFFFD as mass
                    // or bank erases followed only by a checksum; here every count is taken as a
                    // page count.
                    int[] sectors = new int[((hi << 8) | lo) + 1];
                    for (int i = 0; i < sectors.length; i++) {
                        int sectorHi = read(c, in);
                        int sectorLo = read(c, in);
                        checksum ^= sectorHi ^ sectorLo;
                        sectors[i] = (sectorHi << 8) | sectorLo;
                    }
                    if (checksum != read(c, in)) {
                        send(NACK);
                        break;
                    }
                    for (int sector : sectors) {
                        Arrays.fill(flash, sector * SECTOR_SIZE, (sector + 1) * SECTOR_SIZE, (byte) 0xFF);
                    }
                    send(ACK);
                    break;
                }
                case 0x21: {
                    int offset = readAddress(c, in);
                    String firmware = offset < 0 ? "" : firmwareVersion(offset);
                    // The real bootloader leaves for the address once it has ACKed it; this one
                    // stays in bootloader mode, sending nothing more, while no printable text
                    // starts there.
                    if (!firmware.isEmpty()) {
                        version = firmware;
                        inBootloader = false;
                        return;
                    }
                    break;
                }
                default:
                    send(NACK);
            }
        }
    }

    /** ACKs the command; reads four address bytes and their XOR and ACKs them; returns the flash offset, or -1. */
    private int readAddress(StUsbShadow c, InputStream in) throws IOException {
        send(ACK);
        int address = 0;
        int checksum = 0;
        for (int i = 0; i < 4; i++) {
            int b = read(c, in);
            address = (address << 8) | b;
            checksum ^= b;
        }
        int offset = address - FLASH_BASE;
        offset = checksum == read(c, in) && offset >= 0 && offset < FLASH_SIZE ? offset : -1;
        send(offset < 0 ? NACK : ACK);
        return offset;
    }

    /** The printable text at the start of the firmware, empty when there is none. */
    private String firmwareVersion(int offset) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < FLASH_SIZE && flash[i] >= 0x20 && flash[i] < 0x7F; i++) {
            text.append((char) flash[i]);
        }
        return text.toString();
    }
}
