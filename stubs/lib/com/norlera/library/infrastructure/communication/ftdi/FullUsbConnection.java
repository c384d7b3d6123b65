// Stand-in for the ST20 library's FullUsbConnection (not available): written from its callers (StConnection) and
// its base BootloaderAbstract.
package com.norlera.library.infrastructure.communication.ftdi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

/**
 * The ST20 on its full-size USB port, through an FTDI serial adapter: found by the adapter's vendor id, set up with
 * the adapter's own requests, and each packet it sends starts with two modem status bytes.
 */
public class FullUsbConnection extends MicroUsbConnection {

	private static final int FTDI_VENDOR_ID = 0x0403;
	private static final int FTDI_CLOCK = 3000000;

	@Override
	protected UsbInterface findDataInterface(UsbDevice device) {
		return device.getVendorId() == FTDI_VENDOR_ID ? device.getInterface(0) : null;
	}

	/**
	 * Resets the adapter, then sets 115200 baud and 8 data bits, 1 stop bit with the given parity.
	 */
	@Override
	protected void setLineCoding(int parity) {
		mConnection.controlTransfer(0x40, 0, 0, 0, null, 0, TIMEOUT_MILLISECONDS);
		mConnection.controlTransfer(0x40, 3, FTDI_CLOCK / BAUD_RATE, 0, null, 0, TIMEOUT_MILLISECONDS);
		mConnection.controlTransfer(0x40, 4, 8 | (parity << 8), 0, null, 0, TIMEOUT_MILLISECONDS);
	}

	@Override
	protected int getPacketHeaderLength() {
		return 2;
	}
}
