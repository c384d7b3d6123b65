/*
 * Receives callbacks from the USB connection to the device and turns them into connection-state
 * changes, firmware-update progress and ELD events for EldDeviceHelper. One shared instance holds
 * the connection status, the last event state and a sequence counter. The status moves to
 * CONNECTED on connection or on a report arriving while disconnected, and to SYNCED on the first
 * live report. Connecting starts retry loops that send the date-time and report-interval commands,
 * and syncing starts one that requests the firmware version. Each loop runs on the shared
 * scheduler until the matching $DATETIME, $RPT_INTERVAL or $REQVER reply verifies it, it is
 * canceled, or five attempts pass. All interface callbacks are synchronized on the instance, so
 * the static date formats are used only under that lock.
 */
package com.norratia.cordova.plugin.eld.st;

import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.EldUpdate;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.events.GpsLocationSource;
import com.norratia.cordova.plugin.firmware.FirmwareUpdater;
import com.norratia.cordova.plugin.shared.ScheduledThreadPoolManager;
import com.norratia.cordova.plugin.shared.Util;
import com.norlera.library.Utilities;
import com.norlera.library.infrastructure.communication.ftdi.IUsbConnection;
import com.norlera.library.infrastructure.models.CommandMessage;
import com.norlera.library.infrastructure.models.IStMessage;
import com.norlera.library.infrastructure.models.ReportMessage;
import com.norlera.library.infrastructure.models.UpdateProgressMessage;

import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class StMessageListener implements IUsbConnection.MessageListener {

    private static final String TAG = StMessageListener.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    /**
     * Created at class load; getStMessageListener rebinds its device and scheduler on each call
     * instead of building a new listener, so mSeqNum and mLastEventState carry across devices.
     */
    private static StMessageListener mInstance = new StMessageListener();

    /**
     * Sent to the device by mReportIntervalCommandSender and the only reply value onReportInterval
     * accepts as verification.
     */
    private static final int REPORT_INTERVAL = 3;

    /**
     * Starts empty and is replaced, never mutated here, by setSynced and onFirmwareVersion;
     * getDeviceInfo returns whichever snapshot is current.
     */
    private EldUpdateEvent.EldDeviceInfo mDeviceInfo = EldUpdateEvent.EldDeviceInfo.getEmpty();

    /**
     * Previous report's state, compared in EventState.toEventCode. It is not cleared on
     * disconnect, so the first report after reconnecting is PERIODIC if the state is unchanged.
     */
    private EventState mLastEventState = null;
    /**
     * Stamped on each EldUpdate and post-incremented per converted report; stored reports that are
     * dropped do not consume a number.
     */
    private int mSeqNum = 0;
    /**
     * Set on connect and cleared on disconnect; isLiveMessage treats every report as stored while
     * it is null.
     */
    private Long mConnectionTime = null;

    private StEldDevice mStEldDevice;
    private ScheduledThreadPoolManager.ScheduledThreadPoolWithTimeout mScheduler;

    private ConnectionStatus mConnectionStatus = ConnectionStatus.DISCONNECTED;

    /**
     * Built with the per-event interval multiplied by 1000; only PERIODIC updates pass through it.
     */
    private Util.Pacer mPerEventPacer = new Util.Pacer(EldDeviceHelper.PER_EVENT_UPDATE_INTERVAL * 1000L);

    private StMessageListener() {
    }

    /**
     * Call this before the connection delivers callbacks, because the command senders and
     * onConnectionClosed dereference mStEldDevice and sendCommand schedules on mScheduler.
     */
    static synchronized StMessageListener getStMessageListener(StEldDevice stEldDevice, ScheduledThreadPoolManager.ScheduledThreadPoolWithTimeout scheduler) {
        mInstance.mStEldDevice = stEldDevice;
        mInstance.mScheduler = scheduler;
        return mInstance;
    }

    /*
        IUsbConnection.MessageListener
     */

    @Override
    public synchronized void onBootloaderMessageReceived(String message) {
        log.debug("onBootloaderMessageReceived | message: {}", message);
    }

    @Override
    public synchronized void onConnectionSuccess() {
        log.debug("onConnectionSuccess");
        try {
            setConnected();
        } catch (Throwable t) {
            log.error("onConnectionSuccess | catch", t);
        }
    }

    @Override
    public synchronized void onConnectionFailure() {
        log.debug("onConnectionFailure");
        try {
            setDisconnected(true);
        } catch (Throwable t) {
            log.error("onConnectionFailure | catch", t);
        }
    }

    @Override
    public synchronized void onConnectionClosed(boolean lastCommand) {
        log.debug("onConnectionClosed | clearLastSentCommand: {}", lastCommand);
        try {
            // Closing the device first and passing false makes the helper get processDisconnected
            // rather than processConnectionFailed; any running retry loops are canceled too.
            mStEldDevice.disconnect();
            setDisconnected(false);
        } catch (Throwable t) {
            log.error("onConnectionClosed | catch", t);
        }
    }

    @Override
    public synchronized void onException(Exception exception) {
        // An interrupted read while the device reports itself disconnected stops all three retry
        // loops; while still connected they keep running. Each branch wraps the exception in a new
        // RuntimeException so the log also shows the stack at this callback.
        if (exception instanceof InterruptedIOException) {
            log.debug("onException", new RuntimeException(exception));
            boolean connected = mStEldDevice != null && mStEldDevice.isEldConnected();
            if (!connected) {
                mDateTimeCommandSender.setCanceled();
                mGetFwVersionCommandSender.setCanceled();
                mReportIntervalCommandSender.setCanceled();
            }
        } else if (exception.getMessage() != null && exception.getMessage().contains("check cables")) {
            log.warn("onException", new RuntimeException(exception));
        } else {
            log.error("onException", new RuntimeException(exception));
        }
    }

    @Override
    public synchronized void onFirmwareUpdateProgress(UpdateProgressMessage updateProgressMessage) {
        try {
            String stepDescription = updateProgressMessage.getDescription();
            int stepProgressPercentage = updateProgressMessage.getProgressPercentage();
            FirmwareUpdateStep step = FirmwareUpdateStep.fromDescription(stepDescription);
            int progressPercentage;
            // Maps each step's own 0-100 progress onto a third of the overall bar using integer
            // division, e.g. WRITING at 60% gives 60 / 3 + 34 = 54 and VERIFYING at 100% gives 33
            // + 67 = 100. UNKNOWN passes the step value through unchanged.
            switch (step) {
                case ERASING:
                    // ERASING: 0-33%
                    progressPercentage = stepProgressPercentage / 3;
                    break;
                case WRITING:
                    // WRITING: 34-67%
                    progressPercentage = stepProgressPercentage / 3 + 34/*%*/;
                    break;
                case VERIFYING:
                    // VERIFYING: 67-100%
                    progressPercentage = stepProgressPercentage / 3 + 67/*%*/;
                    break;
                default:
                    progressPercentage = stepProgressPercentage;
            }
            log.debug(String.format(Locale.US, "onFirmwareUpdateProgress | step description: %1$s, step progress: %2$d%%, install progress: %3$d%%",
                    stepDescription,
                    stepProgressPercentage,
                    progressPercentage));
            FirmwareUpdater.onFirmwareUpgradeProgress(progressPercentage);
        } catch (Throwable t) {
            log.error("onFirmwareUpdateProgress | catch", t);
        }
    }

    @Override
    public synchronized void onFirmwareUpgradeStatusChange(int status) {
        try {
            String firmwareUpgradeStatusText = Utilities.getUpdateStatusText(status);
            // Status 2 maps to success and 3 to failure; any other status is only logged.
            FirmwareUpgradeStatusAction action = FirmwareUpgradeStatusAction.fromFirmwareUpgradeStatus(status);
            log.debug("onFirmwareUpgradeStatusChange | status: {}, statusText: {}, action: {}",
                    status,
                    firmwareUpgradeStatusText,
                    action);
            if (action == FirmwareUpgradeStatusAction.SEND_FW_UPGRADE_SUCCESS) {
                FirmwareUpdater.onFirmwareUpdateSuccess();
            } else if (action == FirmwareUpgradeStatusAction.SEND_FW_UPGRADE_FAILED) {
                FirmwareUpdater.onFirmwareUpdateFailed(
                        "StMessageListener.onFirmwareUpgradeStatusChange | upgrade failed",
                        new RuntimeException("status = " + firmwareUpgradeStatusText));
            }
        } catch (Throwable t) {
            log.error("onFirmwareUpgradeStatusChange | catch", t);
        }
    }

    @Override
    public synchronized void onStatusMessageReceived(IStMessage iStMessage) {
        try {
            // A null message is logged and dropped; every other failure during dispatch is caught
            // below, so no exception escapes to the USB connection.
            if (iStMessage == null) {
                log.error("onStatusMessageReceived | message is null", new RuntimeException());
                return;
            }

            log.debug("onStatusMessageReceived | message: {}", iStMessage.toString());

            if (iStMessage instanceof ReportMessage) {
                ReportMessage message = (ReportMessage) iStMessage;
                processReportMessage(message);
            } else if (iStMessage instanceof CommandMessage) {
                CommandMessage message = (CommandMessage) iStMessage;
                processCommandMessage(message);
            } else {
                log.error("Message of unknown type received: " + iStMessage.toString(), new RuntimeException());
            }
        } catch (Throwable t) {
            log.error("onStatusMessageReceived | catch", t);
        }
    }

    @Override
    public synchronized void onReportMessageErrorReceived() {
        log.debug("onReportMessageErrorReceived");
    }

    @Override
    public synchronized void onResendMaximumAttemptExceeded() {
        log.error("onResendMaximumAttemptExceeded", new RuntimeException());
    }

    EldUpdateEvent.EldDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /*
        Internal
     */

    private void processReportMessage(ReportMessage message) {
        log.debug("processReportMessage | message: {}", message.toString());
        try {
            // A report while disconnected counts as a connection, which also sets mConnectionTime
            // before the liveness check below needs it.
            if (mConnectionStatus == ConnectionStatus.DISCONNECTED) {
                setConnected();
            }

            // ST devices provide time in UTC format
            long messageTime = parseTimestamp(ST_REPORT_TIMESTAMP_FORMAT, message.getDate() + ";" + message.getTime());
            boolean isLiveMessage = isLiveMessage(message, messageTime);
            // Stored reports are dropped without syncing or consuming a sequence number, though
            // the finally block still acknowledges them.
            if (!isLiveMessage) {
                log.debug("processReportMessage | ignoring stored event: {}", message.toString());
                return;
            }

            // Only the first live report fills mDeviceInfo from its VIN and device id; later
            // reports skip this.
            if (mConnectionStatus != ConnectionStatus.SYNCED) {
                setSynced(message);
            }

            EldUpdate eldUpdate = reportMessageToEldUpdate(message, messageTime, isLiveMessage);
            // PERIODIC means the event state equals the previous report's, so only repeats are
            // paced; state changes reach the helper immediately.
            if (eldUpdate.eventCode == EldUpdate.EventCode.PERIODIC) {
                mPerEventPacer.run(() -> EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eldUpdate));
            } else {
                EldDeviceHelper.getEldDeviceHelper().processNewEldEvent(eldUpdate);
            }
        } catch (Throwable t) {
            log.error("processReportMessage | catch", t);
        } finally {
            // Runs for every report, including dropped stored ones and ones whose conversion
            // threw.
            mStEldDevice.sendAck(message);
        }
    }

    private void processCommandMessage(CommandMessage message) {
        log.debug("processCommandMessage | message: {}", message.toString());
        String raw = message.getRaw();
        if (raw == null) {
            log.error("processCommandMessage | message.getRaw() == null", new RuntimeException());
            return;
        }
        // Replies look like NAME:VALUE; e.g. '$rpt_interval: 3' becomes name '$RPT_INTERVAL' and
        // value '3'. A value containing another ':' yields more than two parts and is rejected,
        // which the colon-free ST_DATETIME_FORMAT avoids.
        String[] commandParts = raw.trim().toUpperCase().split(":");
        if (commandParts.length != 2) {
            log.error("processCommandMessage | invalid command message format: {}", raw, new RuntimeException());
            return;
        }
        String commandName = commandParts[0].trim();
        String commandValue = commandParts[1].trim();
        log.debug("processCommandMessage | command: {}, value: {}", commandName, commandValue);
        // Unrecognised command names fall through with no action.
        switch (commandName) {
            case "$DATETIME":
                onDateTime(commandValue);
                break;
            case "$RPT_INTERVAL":
                onReportInterval(commandValue);
                break;
            case "$REQVER":
                onFirmwareVersion(commandValue);
                break;
        }
    }

    private EldUpdate reportMessageToEldUpdate(ReportMessage message, long messageTime, boolean isLiveMessage) {
        // Odometer and speed strings are parsed, passed through Util.kmToMi and rounded half-up to
        // four decimals; a null or non-numeric field throws NullPointerException or
        // NumberFormatException, which processReportMessage catches.
        double odometerKm = Double.parseDouble(message.getOdometer());
        double odometerMi = Util.kmToMi(odometerKm);
        BigDecimal totalOdometer = new BigDecimal(odometerMi).setScale(4, BigDecimal.ROUND_HALF_UP);

        double speedKph = Double.parseDouble(message.getSpeed());
        double speedMph = Util.kmToMi(speedKph);
        BigDecimal speed = new BigDecimal(speedMph).setScale(4, BigDecimal.ROUND_HALF_UP);

        // fromId throws for any id other than 0-3. The new state is stored only after computing
        // the code, so the comparison is against the previous report.
        EventState eventState = EventState.fromId(message.getEventState());
        EldUpdate.EventCode eventCode = eventState.toEventCode(mLastEventState);
        mLastEventState = eventState;

        // Engine hours and rpm go straight from their raw strings into BigDecimal, so a malformed
        // value throws here as well.
        return new EldUpdate(
                null,
                null,
                null,
                new BigDecimal(message.getEngineHours()), // engHours
                eventCode,
                GpsLocationSource.E,
                false,
                null,
                null,
                isLiveMessage,
                null,
                null,
                totalOdometer,
                new BigDecimal(message.getRpm()), // rpm
                new BigDecimal(mSeqNum++),
                EldDeviceHelper.ELD_UPDATE_TIMESTAMP_FORMAT.format(messageTime),
                speed,
                null);
    }

    /*
        Device state
     */

    private void setConnected() {
        // Records the connect time used by isLiveMessage, notifies the helper, then starts the
        // date-time and interval loops. The date-time argument is captured once, so each retry
        // resends the same millisecond value; the fifth send comes 800 ms after the first, well
        // inside the tolerance onDateTime allows.
        mConnectionStatus = ConnectionStatus.CONNECTED;
        mConnectionTime = System.currentTimeMillis();
        EldDeviceHelper.getEldDeviceHelper().processConnected();
        mDateTimeCommandSender.sendCommand(System.currentTimeMillis());
        mReportIntervalCommandSender.sendCommand(null /*not used*/);
    }

    /**
     * Clearing the connect time makes later reports count as stored until reconnection; the helper
     * callback is picked by cause before the retry loops are canceled.
     */
    private void setDisconnected(boolean connectionFailed) {
        mConnectionTime = null;
        mConnectionStatus = ConnectionStatus.DISCONNECTED;
        if (connectionFailed) {
            EldDeviceHelper.getEldDeviceHelper().processConnectionFailed();
        } else {
            EldDeviceHelper.getEldDeviceHelper().processDisconnected();
        }
        mDateTimeCommandSender.setCanceled();
        mReportIntervalCommandSender.setCanceled();
        mGetFwVersionCommandSender.setCanceled();
    }

    private void setSynced(ReportMessage message) {
        log.debug("setSynced | processSynced");

        // VIN is trimmed and upper-cased, null becomes empty, and the one specific value below is
        // also treated as empty; an empty VIN sets the fourth EldDeviceInfo argument to false.
        String vin = message.getVin() == null ? "" : message.getVin().trim().toUpperCase();

        if ("VG6M112B5FB020210".equals(vin)) {
            vin = "";
        }

        if (TextUtils.isEmpty(vin) || TextUtils.isEmpty(message.getDeviceId())) {
            log.warn("setSynced | report message VIN or device id is null or empty: {}", message.toString());
            // Do not break, this is not critical
        }

        // The device id fills three fields; version data is added later by onFirmwareVersion.
        mDeviceInfo = new EldUpdateEvent.EldDeviceInfo(
                message.getDeviceId(),
                message.getDeviceId(),
                vin,
                !TextUtils.isEmpty(vin),
                message.getDeviceId(),
                "",
                null,
                null);
        // Status becomes SYNCED before the firmware-version loop starts, and processSynced runs
        // after that loop is scheduled.
        mConnectionStatus = ConnectionStatus.SYNCED;

        // Firmware version
        mGetFwVersionCommandSender.sendCommand(null /*not used*/);

        EldDeviceHelper.getEldDeviceHelper().processSynced();
    }

    /*
        Helpers
     */

    private long parseTimestamp(SimpleDateFormat format, String string) {
        // Turns both ParseException and a null result into RuntimeException so callers handle them
        // in their Throwable catch blocks. SimpleDateFormat keeps parse state, and the shared
        // formats are reached only from synchronized callbacks.
        try {
            Date date = format.parse(string);
            if (date == null) {
                throw new RuntimeException("Unable to parse timestamp '" + string + "', format.parse() returned null");
            }
            return date.getTime();
        } catch (ParseException e) {
            throw new RuntimeException("Unable to parse timestamp '" + string + "'", e);
        }
    }

    private void onFirmwareVersion(String version) {
        // A version reply rejected by hasSyncData leaves the loop unverified, so it keeps
        // resending until attempts run out.
        if (!mDeviceInfo.hasSyncData()) {
            log.error("onFirmwareVersion | mDeviceInfo is missing required data", new RuntimeException());
            return;
        }

        mDeviceInfo = mDeviceInfo.withVersion(version, null /*not used*/);

        mGetFwVersionCommandSender.setVerified();

        EldDeviceHelper.getEldDeviceHelper().processDeviceInfoUpdate(mDeviceInfo);
    }

    private void onDateTime(String dateTimeStr) {
        log.debug("onDateTime | dateTimeStr = {}", dateTimeStr);
        long current = System.currentTimeMillis();
        // Device time is parsed as UTC and compared with now in either direction; a gap of at most
        // MILLIS_IN_MINUTE verifies the loop, otherwise the reply is only logged and resending
        // continues.
        long diff = Math.abs(current - parseTimestamp(ST_DATETIME_FORMAT, dateTimeStr));
        if (diff <= Util.MILLIS_IN_MINUTE) { // maximum difference between timestamps < 1 minute
            mDateTimeCommandSender.setVerified();
        } else {
            log.warn(String.format("onDateTime | incorrect date/time received | expected close to: %s, received: %s",
                    ST_DATETIME_FORMAT.format(current),
                    dateTimeStr));
        }

    }

    private void onReportInterval(String intervalStr) {
        log.debug("onReportInterval | interval = {}", intervalStr);
        // A non-numeric reply throws NumberFormatException, caught in onStatusMessageReceived, and
        // leaves the loop unverified.
        int interval = Integer.parseInt(intervalStr);
        if (interval == REPORT_INTERVAL) {
            mReportIntervalCommandSender.setVerified();
        } else {
            log.warn(String.format("onReportInterval | incorrect report interval received | expected: %d, received: %s",
                    REPORT_INTERVAL,
                    intervalStr));
        }

    }

    private boolean isLiveMessage(ReportMessage message, long timestamp) {
        // Live needs message type 1 and a timestamp no earlier than one MILLIS_IN_MINUTE before
        // connecting; e.g. connected at T, a type-1 report stamped T minus 30 s is live, while one
        // stamped T minus 2 min is logged and dropped. Nothing is live while connectionTime is
        // null.
        Long connectionTime = mConnectionTime;
        boolean isLiveType = message.getMessageType() == 1;
        boolean isRecent = connectionTime != null && timestamp >= (connectionTime - Util.MILLIS_IN_MINUTE);
        if (isLiveType && connectionTime != null && !isRecent) {
            log.debug(String.format(Locale.US, "Message with old timestamp reported as live | connectionTime: %s, messageTime: %s",
                    EldDeviceHelper.ELD_UPDATE_TIMESTAMP_FORMAT.format(connectionTime),
                    EldDeviceHelper.ELD_UPDATE_TIMESTAMP_FORMAT.format(timestamp)));
        }
        return isLiveType && isRecent;
    }

    /*
        Constants
     */

    private static SimpleDateFormat ST_REPORT_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd;HH:mm:ss", Locale.US);

    static {
        // Report times carry colons; both formats are pinned to UTC because the device reports in
        // UTC.
        ST_REPORT_TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Date-time replies have no colons in the time, which lets them survive the ':' split in
     * processCommandMessage.
     */
    private static SimpleDateFormat ST_DATETIME_FORMAT = new SimpleDateFormat("yyyyMMdd;HHmmss", Locale.US);

    static {
        ST_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Each lambda reads mStEldDevice when it fires, so it targets whichever device
     * getStMessageListener bound last. These instance fields are initialized while the shared
     * instance is constructed, before any callback can use them.
     */
    private StDeviceCommandSender mDateTimeCommandSender = new StDeviceCommandSender("DATE_TIME",
            (arg) -> mStEldDevice.sendCommandSetDateTime((Long) arg));

    /**
     * The argument is ignored; REPORT_INTERVAL is what gets sent.
     */
    private StDeviceCommandSender mReportIntervalCommandSender = new StDeviceCommandSender("RPT_INTERVAL",
            (arg) -> mStEldDevice.sendCommandSetReportInterval(REPORT_INTERVAL));

    private StDeviceCommandSender mGetFwVersionCommandSender = new StDeviceCommandSender("REQ_FW_VERSION",
            (arg) -> mStEldDevice.sendCommandGetFwVersion());

    /*
        Types
     */

    class StDeviceCommandSender {

        /**
         * First send after 100 ms, then every 200 ms: with five attempts, sends happen at 100,
         * 300, 500, 700 and 900 ms and the tick at 1100 ms stops the loop.
         */
        private static final int INITIAL_SEND_DELAY = 100/*msec*/;
        private static final int RESEND_INTERVAL = 200/*msec*/;
        private static final int MAX_COMMAND_SEND_ATTEMPTS = 5;

        private final String tag;
        /**
         * Performs the send, receiving the argument given to sendCommand on every attempt.
         */
        private final Consumer<? super Object> action;
        /**
         * Written by callback threads and read by the scheduler task, hence volatile; both flags
         * are raised only while a loop runs, so a late reply cannot affect the next sendCommand.
         */
        private volatile boolean isCanceled = false;
        private volatile boolean isVerified = false;
        /**
         * Sends made by the current loop; stopAttempts resets it for reuse.
         */
        private AtomicInteger attemptCount = new AtomicInteger(0);
        /**
         * Future of the current loop; null until the first sendCommand.
         */
        private ScheduledFuture<?> future;

        StDeviceCommandSender(
                String tag,
                Consumer<? super Object> action) {
            this.tag = tag;
            this.action = action;
        }

        boolean isRunning() {
            return future != null && !future.isDone();
        }

        /**
         * No effect when idle; otherwise the next tick sees the flag and stops the loop.
         */
        void setCanceled() {
            if (isRunning()) {
                isCanceled = true;
            }
        }

        void setVerified() {
            if (isRunning()) {
                isVerified = true;
            }
        }

        /**
         * Starting a new loop first stops any unfinished one, resetting its flags and count. If
         * the device reports itself disconnected the counters are reset, but scheduling still
         * follows.
         */
        void sendCommand(Object arg) {
            if (future != null && !future.isDone()) {
                stopAttempts("sendCommand | method called before previous attempt was done");
            }

            if (!mStEldDevice.isEldConnected()) {
                stopAttempts("sendCommand | device is no longer connected");
            }

            // The task checks verified, then canceled, then the count, so a reply arriving
            // together with a cancel ends as verified. Exceptions from a send are logged and the
            // loop continues at the next tick.
            future = mScheduler.scheduleAtFixedRate(
                    () -> {
                        try {
                            if (isVerified) {
                                stopAttempts("sendCommand | verified property was set");
                            } else if (isCanceled) {
                                stopAttempts("sendCommand | property set canceled");
                            } else if (attemptCount.get() >= MAX_COMMAND_SEND_ATTEMPTS) {
                                stopAttempts("sendCommand | max attempts reached");
                            } else {
                                log.debug("StDeviceCommandSender.sendCommand | {} | property not set, trying to set now (attempt # {})", tag, attemptCount.getAndIncrement());
                                action.accept(arg);
                            }
                        } catch (Throwable t) {
                            log.error("StDeviceCommandSender.sendCommand | catch", t);
                        }
                    },
                    INITIAL_SEND_DELAY,
                    RESEND_INTERVAL,
                    TimeUnit.MILLISECONDS);
        }

        /**
         * Resets state for reuse and cancels without interrupting; when called from inside the
         * task it cancels the task's own periodic future, so no further ticks run.
         */
        private void stopAttempts(String reason) {
            log.debug("StDeviceCommandSender.stopAttempts | {} | {}", tag, reason);
            isCanceled = false;
            isVerified = false;
            attemptCount.set(0);
            if (isRunning()) {
                future.cancel(false);
            }
        }
    }

    /**
     * setDisconnected returns to DISCONNECTED from any state; SYNCED is reached only through a
     * live report.
     */
    enum ConnectionStatus {
        DISCONNECTED,
        CONNECTED,
        SYNCED
    }

    enum FirmwareUpgradeStatusAction {
        SEND_FW_UPGRADE_SUCCESS,
        SEND_FW_UPGRADE_FAILED,
        DO_NOTHING;

        static FirmwareUpgradeStatusAction fromFirmwareUpgradeStatus(int firmwareUpgradeStatus) {
            switch (firmwareUpgradeStatus) {
                case 3:
                    return SEND_FW_UPGRADE_FAILED;
                case 2:
                    return SEND_FW_UPGRADE_SUCCESS;
                default:
                    return DO_NOTHING;
            }
        }
    }

    enum FirmwareUpdateStep {
        // Actual returned description values here are "Erasing sector", "Writing", "Verifying"
        ERASING("Erasing sector"),
        WRITING("Writing"),
        VERIFYING("Verifying"),
        UNKNOWN("");

        private final String description;

        /**
         * Matching ignores case; an empty description matches UNKNOWN without logging, while null
         * or other text is logged and also yields UNKNOWN.
         */
        static FirmwareUpdateStep fromDescription(String description) {
            for (FirmwareUpdateStep step : FirmwareUpdateStep.values()) {
                if (step.description.equalsIgnoreCase(description)) {
                    return step;
                }
            }
            log.error("FirmwareUpdateStep.fromDescription | invalid description: " + description);
            return UNKNOWN;
        }

        FirmwareUpdateStep(String description) {
            this.description = description;
        }
    }

    enum EventState {
        IGN_OFF(0),
        IGN_ON(1),
        MOVING_IGN_ON(2),
        STOPPED_IGN_ON(3);

        public final int id;

        /**
         * Linear search over the four states; any other id throws, which aborts conversion of that
         * report.
         */
        public static EventState fromId(int id) {
            for (EventState value : EventState.values()) {
                if (value.id == id) {
                    return value;
                }
            }
            throw new IllegalArgumentException("EventState.fromId | invalid event state id: " + id);
        }

        EventState(final int id) {
            this.id = id;
        }

        /**
         * A repeated state yields PERIODIC; otherwise each state maps to its transition code, e.g.
         * IGN_ON followed by MOVING_IGN_ON gives TRIP_START, and a second MOVING_IGN_ON gives
         * PERIODIC. A null previous state yields the transition code.
         */
        EldUpdate.EventCode toEventCode(EventState last) {
            if (Objects.equals(last, this)) return EldUpdate.EventCode.PERIODIC;
            switch (this) {
                case IGN_OFF:
                    return EldUpdate.EventCode.ENG_OFF;
                case IGN_ON:
                    return EldUpdate.EventCode.ENG_ON;
                case MOVING_IGN_ON:
                    return EldUpdate.EventCode.TRIP_START;
                case STOPPED_IGN_ON:
                    return EldUpdate.EventCode.TRIP_STOP;
                default:
                    throw new IllegalStateException("EventState.fromId | unhandled state: " + this);
            }
        }
    }

}
