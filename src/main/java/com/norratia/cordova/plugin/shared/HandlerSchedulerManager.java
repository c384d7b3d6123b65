package com.norratia.cordova.plugin.shared;

import android.os.Handler;
import android.os.HandlerThread;

import com.norratia.cordova.plugin.AppLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Owns every HandlerScheduler it creates so that shutdownNow can clear all of their queues at
 * once.
 */
public class HandlerSchedulerManager {

    private static final String TAG = HandlerSchedulerManager.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    public static class HandlerThreadTask implements Runnable {

        private volatile boolean isCanceled = false;
        private final WeakReference<Handler> mHandler;
        private final Runnable mCommand;
        private volatile Long mPeriod;
        private String mTag;

        private HandlerThreadTask(Handler handler, Runnable command, Long period) {
            // Held weakly so a repeating task does not by itself keep the Handler reachable; once
            // it is collected the task stops rescheduling.
            mHandler = new WeakReference<>(handler);
            mCommand = command;
            mPeriod = period;
        }

        @Override
        public void run() {
            if (isCanceled) {
                // task was canceled, prevent it from running
                // this is unfortunately necessary as enqueued tasks have no way to be
                // unenqueued once they have been posted to the Handler,
                // sometimes creating a situation where canceled tasks run at least once
                return;
            }

            try {
                mCommand.run();
            } catch (Throwable t) {
                // unexpected exceptions would otherwise stop repeatable tasks, catching it here
                // to ensure the task will run again
                log.error("HandlerThreadTask.run | catch" +
                        (mTag != null ? " (" + mTag + ")" : ""), t);
            }

            // A null period marks a one-shot task; cancel() also nulls it so a run already in
            // progress does not post itself again. It is read once, as cancel() may run meanwhile.
            Long period = mPeriod;
            if (period == null) {
                // it was a one time task, return
                return;
            }

            Handler handler = mHandler.get();
            if (handler != null) {
                // Reposting after the command ends means the period is counted from the end of
                // each run, so runs drift by the command's duration.
                handler.postDelayed(this, period);
            }
        }

        public String getTag() {
            return mTag;
        }

        /**
         * Sets a custom tag to this task that will be shown in log messages
         *
         * @param tag the custom tag
         * @return the same HandlerThreadTask object with the tag set
         */
        public HandlerThreadTask setTag(String tag) {
            mTag = tag;
            return this;
        }

        /**
         * Note: it is unfortunately necessary because enqueued tasks have no way to be unenqueued once
         * they have been posted to the Handler
         */
        public void cancel() {
            // Both fields are volatile, so a run under way on the handler thread sees a cancel
            // from another thread.
            isCanceled = true;
            mPeriod = null;
        }
    }

    public static class HandlerScheduler {

        private final Handler mHandler;

        /**
         * Each scheduler starts its own HandlerThread, and all of its tasks run one at a time on
         * that thread; shutdownNow never quits the thread.
         */
        private HandlerScheduler(String newThreadName) {
            if (newThreadName == null) {
                throw new IllegalArgumentException("newThreadName is null");
            }

            HandlerThread handlerThread = new HandlerThread(newThreadName);
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }

        /**
         * Schedules a single execution of the specified task
         *
         * @param tag     optional custom task tag
         * @param command a task to be executed
         * @return a HandlerThreadTask object to control the task.
         */
        public HandlerThreadTask schedule(String tag, Runnable command) {
            HandlerThreadTask handlerThreadTask = new HandlerThreadTask(mHandler, command, null);
            mHandler.post(handlerThreadTask);
            // The tag is set after posting, so a task that runs at once may log without it.
            return handlerThreadTask.setTag(tag);
        }

        /**
         * Schedules a single execution of the specified task after the given delay
         *
         * @param tag     optional custom task tag
         * @param command a task to be executed
         * @param delay   delay in milliseconds before task is to be executed
         * @return a HandlerThreadTask object to control the task.
         */
        public HandlerThreadTask schedule(String tag, Runnable command, long delay) {
            HandlerThreadTask handlerThreadTask = new HandlerThreadTask(mHandler, command, null);
            mHandler.postDelayed(handlerThreadTask, delay);
            return handlerThreadTask.setTag(tag);
        }

        /**
         * Creates and executes a periodic action that becomes enabled first after the given initial delay,
         * and subsequently with the given period
         * <p>
         * Exceptions thrown by the task are logged and do not stop subsequent executions.
         * The task will only terminate through cancellation or shutdown
         *
         * @param tag             optional custom task tag
         * @param command         a task to be executed
         * @param initialDelay    delay in milliseconds before the first execution
         * @param periodInMillis  the period in milliseconds between successive executions
         * @return a HandlerThreadTask object to control the task.
         */
        public HandlerThreadTask scheduleAtFixedRate(String tag, Runnable command, long initialDelay,
                                                     long periodInMillis) {
            HandlerThreadTask handlerThreadTask = new HandlerThreadTask(mHandler, command, periodInMillis);
            mHandler.postDelayed(handlerThreadTask, initialDelay);
            return handlerThreadTask.setTag(tag);
        }

        void shutdownNow() {
            try {
                // A null token removes every pending callback and message on this handler; a task
                // that is already running still finishes, and one that reposts afterwards stays
                // queued.
                mHandler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                log.error("HandlerScheduler.shutdownNow | catch", e);
            }
        }
    }

    private final List<HandlerScheduler> mHandlerSchedulers = Collections.synchronizedList(new ArrayList<>());

    public HandlerScheduler newHandlerScheduler(String newThreadName) {
        HandlerScheduler scheduler = new HandlerScheduler(newThreadName);
        mHandlerSchedulers.add(scheduler);
        return scheduler;
    }

    /**
     * Attempts to stop execution of ALL active and queued tasks.
     *
     * <p>There are no guarantees beyond best-effort attempts to stop processing actively
     * executing tasks.
     */
    public void shutdownNow() {
        // Iterating a synchronizedList must hold its lock, or a concurrent newHandlerScheduler
        // could throw ConcurrentModificationException.
        synchronized (mHandlerSchedulers) {
            for (HandlerScheduler handlerScheduler : mHandlerSchedulers) {
                handlerScheduler.shutdownNow();
            }
        }
    }
}
