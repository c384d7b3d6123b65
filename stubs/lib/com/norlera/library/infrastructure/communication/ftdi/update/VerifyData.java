// Stand-in for the ST20 library's VerifyData (not available): written from its callers.
package com.norlera.library.infrastructure.communication.ftdi.update;

/**
 * One written block of a firmware update: where it went, how long it was and its bytes as a hex string
 * (StringUtilities.getHexValueString); the read string is the same block as read back from the device.
 */
public class VerifyData {

	private final long mAddress;
	private final int mLength;
	private final String mWrittenString;
	private String mReadString;

	public VerifyData(long address, int length, String writtenString) {
		mAddress = address;
		mLength = length;
		mWrittenString = writtenString;
	}

	public long getAddress() {
		return mAddress;
	}

	public int getLength() {
		return mLength;
	}

	public String getWrittenString() {
		return mWrittenString;
	}

	public String getReadString() {
		return mReadString;
	}

	public void setReadString(String readString) {
		mReadString = readString;
	}

	public boolean doesWrittenBytesMatchReadString() {
		return mWrittenString.equals(mReadString);
	}
}
