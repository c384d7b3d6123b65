// Stand-in for a PT tracker's USB cable (not available), on Robolectric's USB shadows: a USB device with the
// cable's ids (CustomProber's) and one vendor-class interface with a bulk IN and a bulk OUT endpoint. It carries
// the bytes the app writes to a PtTracker and what the tracker sends back to the app's reads, so the app's real
// USB serial code runs against it.
package com.norratia.host.pt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import com.norratia.host.st.StUsbShadow;
import com.pt.sdk.CustomProber;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PtUsbCable implements StUsbShadow.Device, PtTracker.Sink {

    public final PtTracker tracker;
    private final UsbDevice device;
    private final UsbInterface dataInterface;
    private final BlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    private volatile StUsbShadow connection;

    /** Plugs the tracker's cable into the phone, its USB permission already granted. */
    public static PtUsbCable attach(PtTracker tracker) {
        PtUsbCable cable = new PtUsbCable(tracker);
        tracker.setSink(cable);
        StUsbShadow.DEVICES.add(cable);
        shadowOf(usbManager()).addOrUpdateUsbDevice(cable.device, true);
        Thread writer = new Thread(cable::writeToApp, "PtCableWriter");
        writer.setDaemon(true);
        writer.start();
        return cable;
    }

    private PtUsbCable(PtTracker tracker) {
        this.tracker = tracker;
        // The shadow's read fills the whole request buffer, so the IN endpoint's packets carry one byte.
        dataInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        dataInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{dataInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/030", CustomProber.VENDOR_ID, CustomProber.PRODUCT_ID,
                0, 0, 0, "PT", "PT cable", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return tracker.sn;
                    }
                });
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void send(byte[] bytes) {
        toApp.add(bytes);
    }

    /** Delivers what the tracker sends once the app reads; until then it waits in the cable, as in a USB FIFO. */
    private void writeToApp() {
        try {
            while (true) {
                byte[] data = toApp.take();
                while (true) {
                    StUsbShadow c = connection;
                    try {
                        if (c != null) {
                            c.writeIncomingData(data);
                            break;
                        }
                    } catch (IllegalStateException e) {
                        // the app is not reading yet
                    }
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void claimed(StUsbShadow c, UsbInterface usbInterface) {
        if (usbInterface != dataInterface) {
            return;
        }
        connection = c;
        Thread reader = new Thread(() -> readFromApp(c), "PtCableReader");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void closed(StUsbShadow c) {
        if (connection == c) {
            connection = null;
        }
    }

    /** Hands what the app writes to the tracker while the line is open (the app's writing threads come and go). */
    private void readFromApp(StUsbShadow c) {
        InputStream in = c.getOutgoingDataStream();
        byte[] buffer = new byte[256];
        try {
            while (connection == c) {
                int n = in.available();
                if (n > 0) {
                    n = in.read(buffer, 0, Math.min(n, buffer.length));
                    tracker.receive(Arrays.copyOf(buffer, n));
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException e) {
            // the line is gone
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
