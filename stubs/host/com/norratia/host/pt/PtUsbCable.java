// Stand-in for a PT tracker's USB cable (not available), on Robolectric's USB shadows: a USB device with the
// cable's ids (CustomProber's) and one vendor-class interface with a bulk IN and a bulk OUT endpoint. It carries
// the bytes the app writes to a PtTracker and what the tracker sends back to the app's reads, so the app's real
// USB serial code runs against it.
package com.norratia.host.pt;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import com.norratia.host.st.StUsbShadow;
import com.norratia.host.st.UsbStandIn;
import com.pt.sdk.CustomProber;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PtUsbCable extends UsbStandIn implements PtTracker.Sink {

    public final PtTracker tracker;

    /** Plugs the tracker's cable into the phone, its USB permission already granted. */
    public static PtUsbCable attach(PtTracker tracker) {
        PtUsbCable cable = new PtUsbCable(tracker);
        tracker.setSink(cable);
        cable.plugIn();
        return cable;
    }

    private PtUsbCable(PtTracker tracker) {
        super("PtCable");
        this.tracker = tracker;
        // The shadow's read fills the whole request buffer, so the IN endpoint's packets carry one byte.
        dataInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        // A 1-byte packet size is not one a real full-speed bulk endpoint can have; those use 8,
        // 16, 32 or 64 bytes.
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

    @Override
    public void send(byte[] bytes) {
        toApp.add(bytes);
    }

    /** Hands what the app writes to the tracker while the line is open (the app's writing threads come and go). */
    @Override
    protected void opened(StUsbShadow c) {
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
