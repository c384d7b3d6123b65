// Stand-in helper: what the USB device stand-ins (St20, PtUsbCable) share on StUsbShadow. Plugged in, a device's
// bytes for the app wait in it, as in a USB FIFO, until the app reads; the app's claim of the data interface opens
// the line (the device's own side then runs on a thread of its own) and the app's close ends it.
package com.norratia.host.st;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class UsbStandIn implements StUsbShadow.Device {

    private final String name;
    protected UsbDevice device;
    protected UsbInterface dataInterface;
    protected final BlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    protected volatile StUsbShadow connection;
    protected volatile boolean attached = true;

    protected UsbStandIn(String name) {
        this.name = name;
    }

    /** The device's side of the line the app opened; runs until the app closes it. */
    protected abstract void opened(StUsbShadow c);

    /** The bytes as the app reads them from the IN endpoint. */
    protected byte[] packets(byte[] data) {
        return data;
    }

    protected static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the device into the phone, its USB permission already granted. */
    protected void plugIn() {
        StUsbShadow.DEVICES.add(this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        Thread writer = new Thread(this::writeToApp, name + "Writer");
        writer.setDaemon(true);
        writer.start();
    }

    /** Delivers what the device sends once the app reads; until then it waits in the device, as in a USB FIFO. */
    private void writeToApp() {
        try {
            while (attached) {
                byte[] data = toApp.poll(100, TimeUnit.MILLISECONDS);
                if (data == null) {
                    continue;
                }
                data = packets(data);
                while (attached) {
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
        Thread line = new Thread(() -> opened(c), name + "Line");
        line.setDaemon(true);
        line.start();
    }

    @Override
    public void closed(StUsbShadow c) {
        if (connection == c) {
            connection = null;
        }
    }
}
