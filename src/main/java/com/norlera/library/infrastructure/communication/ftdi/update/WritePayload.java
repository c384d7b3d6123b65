/*
 * Holds one parsed hex record: full address, record type, data bytes and checksum, set through
 * HexFile's setters and read by BootloaderAbstract. The length, address checksum, address string
 * and payload string fields are filled only through their setters or the four-argument
 * constructor, and otherwise appear only in toString.
 */
package com.norlera.library.infrastructure.communication.ftdi.update;

import com.norlera.library.StringUtilities;

import java.util.Arrays;

public class WritePayload {

    private long mAddress;
    private byte mAddressChecksum;
    private String mAddressString;
    /**
     * Not set by HexFile, so parsed records report 0 here; the writer uses the payload array's
     * length instead.
     */
    private byte mPayloadLength;
    private String[] mPayloadString;
    private byte[] mPayload;
    private byte mChecksum;
    private byte mType;

    public WritePayload() {
    }

    /**
     * Leaves the type at 0, the value BootloaderAbstract treats as a data record.
     */
    public WritePayload(long address, byte payloadLength, byte[] payload, byte checksum) {
        mAddress = address;
        mPayloadLength = payloadLength;
        mPayload = payload;
        mChecksum = checksum;
    }

    public long getAddress() {
        return mAddress;
    }

    public byte getPayloadLength() {
        return mPayloadLength;
    }

    /**
     * Returns the stored array itself, so any change a caller makes shows in this record.
     */
    public byte[] getPayload() {
        return mPayload;
    }

    public byte getChecksum() {
        return mChecksum;
    }

    public void setAddress(long address) {
        mAddress = address;
    }

    public void setPayloadLength(byte payloadLength) {
        mPayloadLength = payloadLength;
    }

    public void setPayload(byte[] payload) {
        mPayload = payload;
    }

    public void setChecksum(byte checksum) {
        mChecksum = checksum;
    }

    public byte getAddressChecksum() {
        return mAddressChecksum;
    }

    public void setAddressChecksum(byte addressChecksum) {
        mAddressChecksum = addressChecksum;
    }

    public String getAddressString() {
        return mAddressString;
    }

    public void setAddressString(String addressString) {
        mAddressString = addressString;
    }

    public String[] getPayloadString() {
        return mPayloadString;
    }

    public void setPayloadString(String[] payloadString) {
        mPayloadString = payloadString;
    }

    public byte getType() {
        return mType;
    }

    public void setType(byte type) {
        mType = type;
    }

    @Override
    public String toString() {
        // Adds hex forms next to the decimal fields, passing the address through
        // StringUtilities.parseAddress first; a null payload prints as null.
        return "WritePayload{" +
                "mAddress=" + mAddress +
                ", mAddressHex=" + StringUtilities.getHexValueString(StringUtilities.parseAddress(mAddress)) +
                ", mAddressChecksum=" + mAddressChecksum +
                ", mAddressChecksumHex=" + StringUtilities.getHexValueString(new byte[]{mAddressChecksum}) +
                ", mPayloadLength=" + mPayloadLength +
                ", mPayloadLengthHex=" + StringUtilities.getHexValueString(new byte[]{mPayloadLength}) +
                ", mPayload=" + Arrays.toString(mPayload) +
                ", mChecksum=" + mChecksum +
                ", mType=" + mType +
                ", mTypeHex=" + StringUtilities.getHexValueString(new byte[]{mType}) +
                '}';
    }
}
