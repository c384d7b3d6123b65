/*
 * Holds one bootloader command: a name for logs and errors, the bytes to send, and the response
 * length the sender waits for.
 */
package com.norlera.library.infrastructure.communication.ftdi.update;

public class Command {

    private String mName;
    private byte[] mBytes;
    /**
     * Zero or less makes BootloaderAbstract fall back to its 4028-byte maximum.
     */
    private int mExpectedResponseLength;
    private ProgressUpdate mProgressUpdate;

    /**
     * Stores the byte array itself, not a copy, and leaves the progress update null until it is
     * set.
     */
    public Command(String name, byte[] bytes, int expectedResponseLength) {
        mName = name;
        mBytes = bytes;
        mExpectedResponseLength = expectedResponseLength;
    }

    public String getName() {
        return mName;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setBytes(byte[] bytes) {
        mBytes = bytes;
    }

    public int getExpectedResponseLength() {
        return mExpectedResponseLength;
    }

    public void setExpectedResponseLength(int expectedResponseLength) {
        mExpectedResponseLength = expectedResponseLength;
    }

    public ProgressUpdate getProgressUpdate() {
        return mProgressUpdate;
    }

    public void setProgressUpdate(ProgressUpdate progressUpdate) {
        mProgressUpdate = progressUpdate;
    }
}
