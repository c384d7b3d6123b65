/*
 * Runs a firmware update against a device bootloader as a fixed chain of commands: handshake and
 * identity queries, erasing sectors in six batches, downloading a parsed hex file in blocks,
 * reading every block back for comparison, then two go commands and cleanUp. Every command passes
 * through sendBootloaderCommand, which hands the bytes to the subclass's sendBytes. When it waits,
 * it blocks on a two-party CyclicBarrier that another thread must also reach. The current command,
 * the expected response length, the response buffer and the per-block VerifyData list are shared
 * with subclasses through fields. Progress, status and messages go to an optional Handler.
 */
package com.norlera.library.infrastructure.communication.ftdi.update;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norlera.library.BootloaderCommands;
import com.norlera.library.StringUtilities;
import com.norlera.library.Utilities;
import com.norlera.library.infrastructure.communication.ftdi.IUsbConnection;
import com.norlera.library.infrastructure.communication.ftdi.LogMessengerAbstract;
import com.norlera.library.infrastructure.models.IStMessage;
import com.norlera.library.infrastructure.models.UpdateProgressMessage;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BootloaderAbstract extends LogMessengerAbstract implements IUsbConnection {

    /**
     * Static, so each init call replaces the log tag used by every instance of every subclass.
     */
    private static String TAG;
    private static final int NORMAL_MODE_MINIMUM_MILLISECONDS = 4000;
    private static final int COMMAND_TIMEOUT_MILLISECONDS = 1000;
    private static final int SLEEP_MILLISECONDS = 1000;
    /**
     * Two parties: the sending thread awaiting in sendBootloaderCommand and one other thread that
     * must await it. It is reset before each command.
     */
    protected CyclicBarrier mCommandCyclicBarrier = new CyclicBarrier(2);
    /**
     * Expected length used when a command declares none (zero or less); the response buffer is
     * then allocated one byte larger.
     */
    protected static final int MAX_RESPONSE_LENGTH = 4028;
    protected int mByteCount = 0;
    /**
     * One entry per downloaded block, filled by pushFileToDevice and checked in verifyUpdate.
     */
    private List<VerifyData> mVerifyDataList = new ArrayList<VerifyData>();
    protected String mLastSentCommand;
    protected PendingIntent mPermissionIntent;
    protected UsbManager mUsbManager;
    protected boolean mPermissionRequestPending = false;
    protected Handler mUpdateHandler;
    protected String mEsn;
    /**
     * 0 on a first attempt, 1 while a timed-out command is being sent a second time.
     */
    protected int mCommandSentCount = 0;
    /**
     * 0 means no status message has been recorded yet; see isInNormalMode.
     */
    protected long mLastReceivedStatusMessageTimestamp = 0;
    protected AtomicBoolean mReadEnable = new AtomicBoolean(false);
    protected Command mCurrentCommand;
    protected int mExpectedResponseLength;
    protected int mFileResourceId = 0;
    protected String mFileName = null;
    /**
     * Counts resends in resendLastCommand until resetResendCommandCount clears it.
     */
    protected int mResendCommandCount = 0;

    protected ByteBuffer mResponseBuffer;

    /**
     * Needs to run before the update sequence, since it sets the context used to open a raw
     * resource and the first 512-byte response buffer.
     */
    public void init(final Context context, String TAG, boolean enableLogger) {
        this.TAG = TAG;
        mContext = context;
        initializeLogger(enableLogger);

        mResponseBuffer = ByteBuffer.allocate(512);
    }

    /**
     * The command name is ignored; the result is only the hex strings of the response bytes.
     */
    private String[] writeResponse(String commandName, byte[] responseBytes) {
        return StringUtilities.getHexValues(responseBytes);
    }

    @Override
    public void setUpdateHandler(Handler handler) {
        mUpdateHandler = handler;
    }

    protected String[] writeCommandResponse(byte[] responseBytes) {
        return writeResponse("command", responseBytes);
    }

    /**
     * Steps run strictly in this order on the calling thread, which blocks on each awaited
     * command. Any exception ends the chain at that step, so cleanUp runs only after every step
     * has succeeded.
     */
    protected void sendUpdateCommands() throws Exception {

        sendInitializeCommand();

        logMessage(TAG, "Firmware update started");
        sendGetCommand();
        sendVersionReadProtectionCommand();
        // A one-second pause between the read-protection query and the product ID query.
        Thread.sleep(SLEEP_MILLISECONDS);
        sendProductIdCommand();

        sendEraseCommand();
        pushFileToDevice();
        verifyUpdate();
        sendGoCommandPart1();
        sendGoCommandPart2();
        cleanUp();
    }

    protected abstract void cleanUp();

    private void sendInitializeCommand() throws Exception {
        Command command = BootloaderCommands.getInitializeCommand();

        sendBootloaderCommand(command);
    }

    private void sendGetCommand() throws Exception {
        Command command = BootloaderCommands.getCommand();

        sendBootloaderCommand(command);
    }

    private void sendVersionReadProtectionCommand() throws Exception {
        Command command = BootloaderCommands.getVersionReadProtectionCommand();

        sendBootloaderCommand(command);
    }

    private void sendProductIdCommand() throws Exception {
        Command command = BootloaderCommands.getProductIdCommand();
        sendBootloaderCommand(command);
    }

    protected void sendReadProtectionCommand(boolean enable) throws Exception {
        Command command = BootloaderCommands.setReadProtection(enable);
        sendBootloaderCommand(command);
    }

    protected void sendWriteProtectionCommand(boolean enable) throws Exception {
        Command command = BootloaderCommands.setWriteProtection(enable);
        sendBootloaderCommand(command);
    }

    private void sendGoCommandPart1() throws Exception {
        logMessage(TAG, "Firmware updated successfully.");
        logMessage(TAG, "Exiting Bootloader");
        Command command = BootloaderCommands.GoCommandPart1();
        sendBootloaderCommand(command);
    }

    private void sendGoCommandPart2() throws Exception {
        logMessage(TAG, "Starting ST20");
        Command command = BootloaderCommands.GoCommandPart2();
        sendBootloaderCommand(command);
    }

    protected void sendResetCommand() throws Exception {
        Command command = BootloaderCommands.resetCommand();
        sendBootloaderCommand(command);
    }

    /**
     * Sends six erase batches covering sectors 0 to 55: five of 10 sectors, then one of 6. Count
     * carries on across batches, so batch 1 is 0-9, batch 5 is 40-49 and batch 6 is 50-55.
     */
    private void sendEraseCommand() throws Exception {
        logMessage(TAG, "Erasing memory");
        int sectorSize = 10;
        byte checksum;
        byte[] sectors;
        byte[] sectorList;
        long count = 0;
        int progress = 0;
        int percentage = 0;

        for (int i = 1; i <= 6; i++) {
            progress++;
            if (i > 5) {
                sectorSize = 6;
            } else {

                // Reported only for the first five batches, as 20, 40, 60, 80 and 100 percent; the
                // sixth batch sends no progress.
                percentage = (int) (((float) progress / (float) 5) * 100);
                sendUpdate(new UpdateProgressMessage("Erasing sector", percentage));
            }

            checksum = 0;
            sectors = new byte[sectorSize * 2];
            sectorList = new byte[2];
            // The list header is the sector count minus one as two big-endian bytes; for example,
            // 10 sectors gives 00 09.
            sectorList[0] = (byte) ((sectorSize - 1) >> 8);
            sectorList[1] = (byte) (sectorSize - 1);
            // The checksum is the XOR of the header bytes and every sector-number byte. For header
            // 00 09 and sectors 0-9 it is 09 XOR 01 = 08, since 0^1^...^9 is 1 and every high byte
            // is 0.
            checksum ^= sectorList[0];
            checksum ^= sectorList[1];

            for (int j = 0; j < sectors.length; j += 2) {
                // Each sector number goes out as two big-endian bytes.
                sectors[j] = (byte) ((count >> 8) & 0xFF);
                sectors[j + 1] = (byte) (count);
                checksum ^= sectors[j];
                checksum ^= sectors[j + 1];
                count++;
            }

            // Parts 2 and 3 are sent without waiting, so only parts 1 and 4 block for a response.
            sendBootloaderCommand(BootloaderCommands.eraseMemorySectionsPart1());
            sendBootloaderCommand(BootloaderCommands.eraseMemorySectionsPart2(sectorList), false);
            sendBootloaderCommand(BootloaderCommands.eraseMemorySectionsPart3(sectors), false);
            sendBootloaderCommand(BootloaderCommands.eraseMemorySectionsPart4(new byte[]{checksum}));
        }
    }

    /**
     * Reads the firmware from a raw resource when an id above zero is set, otherwise from the file
     * path. With neither, it returns without sending anything and leaves the verify list empty.
     */
    private void pushFileToDevice() throws Exception {
        logMessage(TAG, "Uploading firmware");
        // Cleared so that only blocks from this run are verified.
        mVerifyDataList.clear();
        InputStream inputStream = null;

        if (mFileResourceId > 0) {
            inputStream = mContext.getResources().openRawResource(mFileResourceId);
        } else if (mFileName != null) {
            inputStream = new FileInputStream(mFileName);
        }

        if (inputStream == null) {
            return;
        }

        HexFile hexFile;
        try {
            hexFile = new HexFile(inputStream);
        } finally {
            inputStream.close();
        }
        List<WritePayload> payloadList = hexFile.getPayloadList();

        // Data records are collected into blocks of up to 128 bytes before each download.
        ByteBuffer byteBuffer = ByteBuffer.allocate(128);
        long address = 0;
        int i = 0;
        int percentage = 0;
        int progress = 0;

        for (WritePayload payload : payloadList) {

            // Computed before progress is incremented, so the first record reports 0 and the last
            // reports (n-1)/n, for example 99 for 100 records. Skipped non-data records still
            // count toward n.
            percentage = (int) (((float) progress / (float) payloadList.size()) * 100);

            sendUpdate(new UpdateProgressMessage("Writing", percentage));
            progress++;

            // Only type 0 records carry bytes to write; every other type is skipped here.
            if (payload.getType() != 0) {
                continue;
            }

            if (i == 0) {
                address = payload.getAddress();
            }

            // A block is flushed before a record that would not fit in it, or that does not
            // follow on from it without a gap. A block is started with the address of its first
            // record.
            if (i + payload.getPayload().length <= byteBuffer.limit() && payload.getAddress() == address + i) {
                // A record that fits and follows on is appended. For example, 16-byte records at
                // 0x08000000, 0x08000010 and onward fill the block, and the ninth, at 0x08000080,
                // makes 128 + 16 exceed 128, which flushes the first eight as one 128-byte block.
                byteBuffer.put(payload.getPayload(), 0, payload.getPayload().length);
                i = i + payload.getPayload().length;
            } else {
                // A flushed block sends the i bytes collected and records a length of i.
                byte[] block = Arrays.copyOf(byteBuffer.array(), i);
                mVerifyDataList.add(new VerifyData(address, block.length, StringUtilities.getHexValueString(block)));
                sendDownloadCommand(block, address);
                Utilities.resetBuffer(byteBuffer);
                i = 0;
                address = payload.getAddress();
                byteBuffer.put(payload.getPayload(), 0, payload.getPayload().length);
                i = i + payload.getPayload().length;
            }
        }

        // The last block is flushed after the loop. clear only moves the position back to 0, so
        // get reads back the first i bytes written.
        byte[] bytes = new byte[i];
        byteBuffer.clear();
        byteBuffer.get(bytes, 0, i);
        sendDownloadCommand(bytes, address);
        mVerifyDataList.add(new VerifyData(address, bytes.length, StringUtilities.getHexValueString(bytes)));
    }

    /**
     * Sends a three-part read for every recorded block, waiting on each part. Only after all reads
     * have been sent does it compare the written and read strings on each VerifyData.
     */
    private void verifyUpdate() throws Exception {
        logMessage(TAG, "Verifying update");
        int count = 0;
        int percentage = 0;

        for (VerifyData verifyData : mVerifyDataList) {

            // Same 0 to (n-1)/n progress scheme as during writing.
            percentage = (int) (((float) count / (float) mVerifyDataList.size()) * 100);
            sendUpdate(new UpdateProgressMessage("Verifying", percentage));

            sendBootloaderCommand(BootloaderCommands.readSystemMemoryCommandPart1());
            sendBootloaderCommand(BootloaderCommands.readSystemMemoryCommandPart2(verifyData.getAddress()));
            sendBootloaderCommand(BootloaderCommands.readSystemMemoryCommandPart3(verifyData.getLength()));
            count++;
        }

        boolean allVerified = true;

        for (VerifyData verifyData : mVerifyDataList) {
            if (!verifyData.doesWrittenBytesMatchReadString()) {
                allVerified = false;
                logMessage(TAG, "Verification failed");
                logMessage(TAG, String.format(Locale.US, "Verifying for address = %1$s, expected checksum = %2$s, " +
                                "returned checksum = %3$s",
                        StringUtilities.getReadableValues(StringUtilities.parseAddress(verifyData.getAddress())),
                        verifyData.getWrittenString(), verifyData.getReadString()));
                // Stops at the first mismatch. The exception ends the update before the go
                // commands.
                break;
            }
        }

        if (allVerified) {
            logMessage(TAG, "Verified");
        } else {
            throw new Exception("Verification failed");
        }
    }

    /**
     * Five parts per block. Parts 1, 2 and 5 wait for a response; the two payload parts do not.
     */
    private void sendDownloadCommand(byte[] payload, long address) throws Exception {
        sendBootloaderCommand(BootloaderCommands.downloadCommandPart1());
        sendBootloaderCommand(BootloaderCommands.downloadCommandPart2(address));
        sendBootloaderCommand(BootloaderCommands.downloadCommandPart3(payload), false);
        sendBootloaderCommand(BootloaderCommands.downloadCommandPart4(payload), false);

        // XOR of every payload byte, seeded with payload.length - 1, the length byte sent in part 3.
        byte nCheckSum = Utilities.createChecksum(payload, payload.length - 1);

        sendBootloaderCommand(BootloaderCommands.downloadCommandPart5(nCheckSum));
    }

    /**
     * The waiting form, used by most steps.
     */
    private void sendBootloaderCommand(Command command) throws Exception {
        sendBootloaderCommand(command, true);
    }

    /**
     * Sends one command and, when waitAfterSend is true, blocks up to 1000 ms on the barrier. A
     * first timeout resends the same command once, and a second timeout throws. Without waiting it
     * returns right after sendBytes and leaves the response buffer as it is.
     */
    private void sendBootloaderCommand(Command command, boolean waitAfterSend) throws Exception {

        // A 10 ms pause before every send, retries included.
        Thread.sleep(10);
        // Gives the barrier a fresh generation, so a break or trip left from the previous command
        // does not carry over.
        mCommandCyclicBarrier.reset();
        mCurrentCommand = command;

        // For example, a command declaring 2 bytes sets 2, and one declaring 0 falls back to 4028.
        mExpectedResponseLength = command.getExpectedResponseLength() > 0 ? command.getExpectedResponseLength() : MAX_RESPONSE_LENGTH;

        // Allocated one byte larger than expected, for example 3 bytes for 2. On a retry the count
        // is 1, so the buffer from the first attempt is kept.
        if (mCommandSentCount == 0) {
            mResponseBuffer = ByteBuffer.allocate(mExpectedResponseLength + 1);
        }

        sendBytes(command.getBytes());

        if (waitAfterSend) {
            try {
                mCommandCyclicBarrier.await(COMMAND_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
                // Success clears the retry count and replaces the buffer with an empty 512-byte
                // one.
                mCommandSentCount = 0;
                resetResponseBuffer();
            } catch (InterruptedException | BrokenBarrierException e) {

                String message = "Error sending command, " + command.getName() + e.getMessage();
                logMessage(TAG, message);
                // The original exception's message and cause are passed on; the command name
                // appears only in the log.
                throw new Exception(e.getMessage(), e.getCause());

            } catch (TimeoutException te) {

                // Trace: on the first timeout the count goes from 0 to 1 and the command is sent
                // again. If that attempt also times out, the count is 1, so it is reset to 0 and
                // the timeout is thrown.
                if (mCommandSentCount != 0) {
                    mCommandSentCount = 0;
                    throw new Exception("Command, " + command.getName() + " Timeout", te.getCause());
                }

                mCommandSentCount++;

                // Recursive retry, with mCommandSentCount at 1. It is cleared to 0 after the
                // await, or before the second timeout is thrown.
                sendBootloaderCommand(command, waitAfterSend);
            }
        }
    }

    /**
     * Implemented by subclasses to transmit the bytes; called once per send attempt.
     */
    protected abstract void sendBytes(byte[] bytes);

    /**
     * Allocates a new 512-byte buffer rather than clearing the old one, so any reference still
     * held to the old buffer keeps its contents.
     */
    protected void resetResponseBuffer() {
        mResponseBuffer = ByteBuffer.allocate(512);
        mByteCount = 0;
        Utilities.resetBuffer(mResponseBuffer);
    }

    /**
     * Returns the first block, in download order, whose read string is still null. When every
     * block has one it returns the last block, and an empty list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    protected VerifyData getNextUnCheckedObject() {
        for (VerifyData verifyData : mVerifyDataList) {
            if (verifyData.getReadString() == null) {
                return verifyData;
            }
        }

        return mVerifyDataList.get(mVerifyDataList.size() - 1);
    }

    /**
     * Dropped when no handler is set. Message what 1 carries the description and the percentage;
     * dispatchMessage runs the handler on the calling thread, not through its queue.
     */
    private void sendUpdate(UpdateProgressMessage progressMessage) {

        if (mUpdateHandler == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putString("ProgressDescription", progressMessage.getDescription());
        bundle.putInt("ProgressPercentage", progressMessage.getProgressPercentage());

        Message message = mUpdateHandler.obtainMessage(1);
        message.setData(bundle);

        mUpdateHandler.dispatchMessage(message);
    }

    /**
     * Same path, with what 2 and the status int.
     */
    protected void sendStatus(int status) {

        if (mUpdateHandler == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("FirmwareUpdateStatus", status);

        Message message = mUpdateHandler.obtainMessage(2);
        message.setData(bundle);

        mUpdateHandler.dispatchMessage(message);
    }

    /**
     * Same path, with what 3 and the message stored as a Serializable under StMessage.
     */
    protected void sendStMessage(IStMessage stMessage) {

        if (mUpdateHandler == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putSerializable("StMessage", stMessage);

        Message message = mUpdateHandler.obtainMessage(3);
        message.setData(bundle);

        mUpdateHandler.dispatchMessage(message);
    }

    @Override
    public void sendStCommand(String command) {
        sendStCommand(command, true);
    }

    @Override
    public void sendStCommand(String command, boolean forceWrite) {
        if (forceWrite) {
            logMessage(TAG, "Sending ST command, " + command);
        }
    }

    @Override
    public boolean IsDeviceConnected() {
        return false;
    }

    protected void setEsn(String esn) {
        mEsn = esn;
    }

    @Override
    public void startReceivingMessages() {
    }

    @Override
    public void stopReceivingMessages() {
    }

    /**
     * True only when a status message time has been recorded and is less than 4000 ms old. With
     * the last message at 10,000 ms, a current time of 13,999 gives true and 14,000 gives false.
     */
    @Override
    public boolean isInNormalMode() {
        long currentTime = System.currentTimeMillis();

        return (mLastReceivedStatusMessageTimestamp != 0 &&
                ((currentTime - mLastReceivedStatusMessageTimestamp) < NORMAL_MODE_MINIMUM_MILLISECONDS));
    }

    @Override
    public void enableLogger(boolean enable) {

    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public void requestConnection() {
    }

    @Override
    public void closeConnection(boolean forcefully) {
    }

    @Override
    public void unRegisterReceivers() {
    }

    @Override
    public void openConnection() {
    }

    @Override
    public void setLastSentCommand(String command) {
        logMessage(TAG, "Setting last sent command, " + command);
        mLastSentCommand = command;
    }

    /**
     * Does nothing without a last command. The count is checked before it is incremented, so calls
     * with counts 0 to 3 resend (attempts 1 to 4) and the fifth call notifies the listener
     * instead. The count stays until resetResendCommandCount clears it.
     */
    @Override
    public void resendLastCommand() {
        if (mLastSentCommand == null) {
            return;
        }

        if (mResendCommandCount > 3) {
            mMessageListener.onResendMaximumAttemptExceeded();
        } else {
            mResendCommandCount++;
            logMessage(TAG, String.format(Locale.US, "Resending command, %1$s - attempt: %2$d", mLastSentCommand, mResendCommandCount));
            sendStCommand(mLastSentCommand);
        }
    }

    @Override
    public String getLastSentCommand() {
        return mLastSentCommand;
    }

    @Override
    public void resetResendCommandCount() {
        mResendCommandCount = 0;
    }

    @Override
    public void updateFirmware(int fileResourceId) {

    }

    @Override
    public void requestPermission() {

    }
}
