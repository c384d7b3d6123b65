/*
 * Runs a file or firmware update for one tracker as an event-driven state machine on its own
 * Android HandlerThread. The no-argument init() posts a start event that moves through a device
 * status step, a firmware lookup from a web service, the download of each listed file, and pushing
 * it to the device through the TrackerManager. The second init overload skips straight to pushing
 * caller-supplied bytes. Each step sets mState and posts the next event to mHandler, so all
 * transitions queue on the one looper thread, and an event in the wrong state ends the run with
 * error -8. Runs end in complete, failed or notRequired, which report through the TrackerManager
 * callback unless canceled, then reset the state to idle, the file list and the position.
 */
package com.pt.sdk;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.pt.TLog;
import com.pt.sdk.request.FileTransferStart;
import com.pt.ws.AwsClient;
import com.pt.ws.CHFirmwareMgt;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.FtpClient;
import com.pt.ws.PtError;
import com.pt.ws.TrackerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends HandlerThread so that the network fetches in getFirmware and download run off the
 * caller's thread, one event at a time.
 */
public class TrackerUpdater extends HandlerThread {

    /**
     * Event codes carried as Message.what to mHandler; EV_ERROR has no case and only reaches the
     * logging default branch.
     */
    public static final int EV_START = 0;
    public static final int EV_DS_RCVD = 1;
    public static final int EV_FW_RCVD = 2;
    public static final int EV_FILE_RCVD = 3;
    public static final int EV_FILE_PUSH = 4;
    public static final int EV_FILE_PUSHED = 5;
    public static final int EV_CANCEL = 6;
    public static final int EV_EOU = 7;
    public static final int EV_ERROR = 12;
    public static final int EV_TIMEOUT = 10;
    public static final int EV_UPGRADE_NOT_REQUIRED = 11;

    public static final int NOTI_ID = 1;
    //States
    public static final int ST_IDLE = 100;
    /**
     * ST_IDLE is the only state that accepts EV_START, so a new run can begin only after the
     * previous one reached complete, failed or notRequired.
     */
    public static final int ST_DS_RX = 101;
    public static final int ST_FW_RX = 102;
    public static final int ST_FILE_RX = 103;
    public static final int ST_FILE_PUSH = 104;

    public static final String TAG = "PT";
    protected Handler mHandler = null;
    public int mProgress = 0;
    protected int mState = ST_IDLE;
    /**
     * Files to update in order; mFilePos indexes the one being downloaded or pushed, and
     * mFileContent holds its bytes between download and push.
     */
    ArrayList<Firmware> mFileList = new ArrayList<Firmware>();
    int mFilePos = 0;
    byte[] mFileContent = null;
    /**
     * mIsCanceled suppresses the callbacks in complete, failed and notRequired; both flags are
     * cleared by each init.
     */
    boolean mIsCanceled = false;
    boolean mIsAborted = false;
    BaseResponse mLastStatus = null;
    final TrackerManager mTm;
    /**
     * Chosen by initThrottle from Configuration according to the Android version.
     */
    Integer mThrottleValue = 0;
    /**
     * Transfer bookkeeping counters, zeroed by both init overloads before each run.
     */
    int mSendleft = 0;
    int mIndex = 0;
    int mSeq = 0;
    int mNseq = 0;
    private static final long RFE_WAIT_TO = 15 * 1000;

    TrackerUpdater(TrackerManager tm) {
        super("UpgradeHandlerThread", Process.THREAD_PRIORITY_FOREGROUND);
        // start() must come before getLooper(), which waits for the looper of a started thread;
        // the handler built below therefore runs every event on this thread.
        start();
        TLog.i(TAG, "UHT: Starting ...");
        mTm = tm;
        mProgress = 0;
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                TLog.v(TAG, "ST:" + mState + ",EV:" + msg.what);

                switch (msg.what) {
                    case EV_START:
                        if (mState == ST_IDLE) {
                            getDeviceStatus();
                        } else {
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;

                    case EV_DS_RCVD:
                        if (mState == ST_DS_RX) {
                            getFirmware();
                        } else {
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;

                    case EV_FW_RCVD:
                        if (mState == ST_FW_RX) {
                            // download runs synchronously inside the handler, so later events such
                            // as EV_CANCEL wait until the fetch returns.
                            mState = ST_FILE_RX;
                            if (mFilePos < mFileList.size()) {
                                Firmware firm = mFileList.get(mFilePos);
                                download(firm);
                            }
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;

                    case EV_FILE_RCVD:
                        if (mState == ST_FILE_RX) {
                            mState = ST_FILE_PUSH;
                            Firmware firm = mFileList.get(mFilePos);
                            push(firm, mFileContent);
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;

                    case EV_FILE_PUSH:
                        // Not checked against mState; it hands over whatever mFileContent holds at
                        // that moment.
                        tm.pushContent(mFileContent);
                        break;

                    case EV_FILE_PUSHED:
                        // With two files: after file 0 is pushed, EV_FILE_PUSHED makes mFilePos 1,
                        // switches to ST_FILE_RX and reposts EV_FILE_PUSHED, whose ST_FILE_RX
                        // branch downloads file 1; after that push mFilePos becomes 2 and EV_EOU
                        // follows while the state stays ST_FILE_PUSH.
                        if (mState == ST_FILE_PUSH) {
                            mFilePos++;
                            if (mFilePos < mFileList.size()) {
                                mState = ST_FILE_RX;
                                mHandler.sendEmptyMessage(EV_FILE_PUSHED);
                            } else {
                                mHandler.sendEmptyMessage(EV_EOU);
                            }
                        } else if (mState == ST_FILE_RX) {
                            if (mFilePos < mFileList.size()) {
                                Firmware firm = mFileList.get(mFilePos);
                                download(firm);
                            }
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;

                    case EV_EOU:
                        if (mState == ST_FILE_PUSH) {
                            TLog.i(TAG, "UHT: EOU");
                            complete();
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;

                    // A timeout only matters while waiting for the device to acknowledge a push;
                    // in any other state it is ignored.
                    case EV_TIMEOUT:
                        if (mState == ST_FILE_PUSH) {
                            failed(8, "No file ack from device");
                        }
                        break;

                    // Accepted in any state; because cancel() already set mIsCanceled, complete()
                    // resets without the completed callback.
                    case EV_CANCEL:
                        TLog.i(TAG, "UHT: Cancel, State:" + mState);
                        complete();
                        break;

                    case EV_UPGRADE_NOT_REQUIRED:
                        if (mState == ST_FW_RX) {
                            notRequired();
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;

                    default:
                        TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                        break;
                }
            }
        };

    }

    void getDeviceStatus() {
        TLog.i(TAG, "UHT: Get Device Status ");
        mState = ST_DS_RX;
        // No query is made here; the status step posts its own completion event at once.
        mHandler.sendEmptyMessage(EV_DS_RCVD);
    }

    void getFirmware() {
        TLog.i(TAG, "UHT: Get Firmware ");
        mState = ST_FW_RX;

        TrackerInfo trackerInfo = mTm.mTrackerInfo;
        TLog.i(TAG, "Main Version Info:" + trackerInfo.mvi.text + "," + trackerInfo.mvi.level);
        TLog.i(TAG, "BLE Version Info:" + trackerInfo.bvi.text + "," + trackerInfo.bvi.level);
        PtError err = new PtError();
        List<Firmware> firmList = null;
        String name = mTm.getBluetoothDevice().getName();
        // Devices whose Bluetooth name begins with HOS are looked up through CHFirmwareMgt, all
        // others through FirmwareMgt keyed by the device address; err carries the failure text
        // into failed.
        if (name != null && name.startsWith("HOS")) {
            firmList = CHFirmwareMgt.get(trackerInfo, err);
        } else {
            firmList = FirmwareMgt.get(mTm.getBluetoothDevice().getAddress(), trackerInfo, err);
        }

        // A null list means the lookup failed (error 6); an empty list means the installed
        // versions need no update.
        if (firmList == null) {
            failed(6, err.toString());
            TLog.w(TAG, "PT WS Error: " + err.toString());
        } else if (firmList.isEmpty()) {
            mHandler.sendEmptyMessage(EV_UPGRADE_NOT_REQUIRED);
        } else {
            for (Firmware fw : firmList) {
                TLog.d(TAG, "Model:" + fw.model + "," + fw.versionLabel + "," + fw.versionLevel + "," + fw.url);
                // Appended, not replaced, relying on the reset done at the end of the previous
                // run.
                mFileList.add(fw);
            }
            mHandler.sendEmptyMessage(EV_FW_RCVD);
        }
    }

    void download(Firmware firm) {
        TLog.i(TAG, "UHT: download: " + firm.url);
        String fileName = null;
        PtError err = new PtError();
        if (firm.url.startsWith("ftp")) {
            fileName = Uri.parse(firm.url).getLastPathSegment();
            mFileContent = new FtpClient().getFile(firm.url, err);
        } else {
            Uri url = Uri.parse("http://" + firm.url);
            if (url.isAbsolute()) {
                fileName = url.getLastPathSegment();
            } else {
                failed(6, "Firmware downloaded failed:malformed url");
                return;
            }
            mFileContent = new AwsClient().getFile(firm.url, err);
        }

        // An empty download is treated as a failure, the same as null.
        if (mFileContent == null || mFileContent.length <= 0) {
            failed(6, "Downloaded failed:" + err.toString());
        } else {
            // Skips the started callback and the next event once the thread has quit.
            if (isAlive()) {
                emitStartedNotifications(fileName);
                mHandler.sendEmptyMessage(EV_FILE_RCVD);
            }
        }
    }



    public void push(Firmware firm, byte[] content) {
        TLog.i(TAG, "UHT: push: " + firm.url + " of size: " + content.length);
        TLog.d(TAG, "UHT: push: Thread:" + Thread.currentThread().getName());
        // The name sent in FileTransferStart is the last path segment; for init(filePath, ...) the
        // url is "/" plus filePath, so "a/b.bin" gives "b.bin".
        Uri url = Uri.parse("http://" + firm.url);
        String fileName = url.getLastPathSegment();
        int fileSize = content.length;
        FileTransferStart fileTransferStart = new FileTransferStart(Long.toString(firm.type), fileName, fileSize);
        // The request starts the transfer on the device, and the bytes are left on the
        // TrackerManager for it to send.
        mTm.sendRequest(fileTransferStart, null, null);
        mTm.mFileContent = content;
    }

    /**
     * Starts a full run; mFilePos is not reset here but was zeroed by whichever of complete,
     * failed or notRequired ended the previous run, or by its initial value.
     */
    public void init() {
        mIsAborted = false;
        mIsCanceled = false;
        mProgress = 0;
        mSendleft = 0;
        mIndex = 0;
        mSeq = 0;
        mNseq = 0;
        mHandler.sendEmptyMessage(EV_START);
        initThrottle();
        TLog.v(TAG, "Upgrade initiated ...");
    }

    /**
     * Pushes caller-supplied bytes with no lookup or download: the state is forced to ST_FILE_RX
     * so the posted EV_FILE_RCVD goes straight to push, and type becomes the file type in
     * FileTransferStart.
     */
    public void init(String filePath, Long type, byte[] content) {
        mIsAborted = false;
        mIsCanceled = false;
        mProgress = 0;
        mFilePos = 0;
        mSendleft = 0;
        mIndex = 0;
        mSeq = 0;
        mNseq = 0;
        mFileContent = content;
        Firmware firmware = new Firmware();
        firmware.type = type;
        firmware.url = "/" + filePath;
        mFileList.add(firmware);
        mState = ST_FILE_RX;
        mHandler.sendEmptyMessage(EV_FILE_RCVD);
        initThrottle();
    }

    /**
     * Only sets the flag and queues EV_CANCEL; an event already being handled, such as a download,
     * finishes first.
     */
    public void cancel() {
        mIsCanceled = true;
        if (isAlive()) {
            mHandler.sendEmptyMessage(EV_CANCEL);
        }
        TLog.d(TAG, "UHT: canceled.");
    }

    /**
     * Error codes used in this class: 6 for lookup or download failure, 8 for a missing device
     * ack, -8 for an event in the wrong state.
     */
    void failed(Integer errCode, String cause) {
        if (!mIsCanceled) {
            emitErrorNotification(errCode, cause);
        }
        mState = ST_IDLE;
        mFileList.clear();
        mFilePos = 0;
        mFileContent = null;
        TLog.w(TAG, "UHT: Failed, Error:" + errCode + ", cause:" + cause);
    }

    void complete() {
        if (!mIsCanceled) {
            emitCompletedNotifications();
        }
        mState = ST_IDLE;
        mFileList.clear();
        mFilePos = 0;
        mFileContent = null;
        TLog.i(TAG, "UHT: completed.");
    }

    void notRequired() {
        if (!mIsCanceled) {
            emitNotRequiredNotifications();
        }
        mState = ST_IDLE;
        mFileList.clear();
        mFilePos = 0;
        mFileContent = null;
        TLog.i(TAG, "UHT: Update not required.");
    }

    /**
     * Every callback identifies the device by its Bluetooth address.
     */
    private void emitStartedNotifications(String fileName) {
        String address = mTm.getBluetoothDevice().getAddress();
        mTm.getTrackerManagerCallback().onFileUpdateStarted(address, fileName);
    }

    private void emitCompletedNotifications() {
        String address = mTm.getBluetoothDevice().getAddress();
        mTm.getTrackerManagerCallback().onFileUpdateCompleted(address);
    }

    private void emitNotRequiredNotifications() {
        String address = mTm.getBluetoothDevice().getAddress();
        mTm.getTrackerManagerCallback().onFwUptodate(address);
    }

    protected void emitProgressNotifications(Integer percentProgress) {
        String address = mTm.getBluetoothDevice().getAddress();
        mTm.getTrackerManagerCallback().onFileUpdateProgress(address, percentProgress);
    }

    private void emitErrorNotification(Integer errCode, String cause) {
        String address = mTm.getBluetoothDevice().getAddress();
        mTm.getTrackerManagerCallback().onFileUpdateFailed(address, new TSError(errCode, cause));
    }

    void initThrottle() {
        // API 19 and below read the kk key, API 21 and 22 the lp key; on 20 and 23 or later
        // mThrottleValue keeps its current value.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            mThrottleValue = Configuration.mIntProps.get("uart.kk.throttle");
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            mThrottleValue = Configuration.mIntProps.get("uart.lp.throttle");
        }
        TLog.i(TAG, "UHT: Throttle set for:" + mThrottleValue);
    }

    /**
     * Bit 7 marks the last frame, seqN is shifted up to bit 5, and len fills the low bits, so seqN
     * must be 0 to 3 and len 0 to 31 for the fields to stay apart; last=true, seqN=1, len=20 gives
     * 0x80|0x20|0x14 = 0xB4.
     */
    byte getFrameHdr(boolean last, int seqN, int len) {
        return (byte) ((last ? 0x80 : 0x00) | seqN << 5 | len);
    }

    public byte[] pull(int fileSize) {
        return null;
    }
}
