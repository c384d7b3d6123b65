package com.norratia.cordova.plugin.shared;

import com.norratia.cordova.plugin.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class ScheduledThreadPoolManager {

    private static final String TAG = ScheduledThreadPoolManager.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    /**
     * Runs one command and arms a watchdog on the shared monitor executor that interrupts the
     * command if it is still running after the timeout.
     */
    private static class ThreadTask implements Runnable {
        private final ScheduledExecutorService mSchedulerMonitor;
        private final Runnable mCommand;
        private final int mTimeoutInMillis;

        private ScheduledFuture mTaskFuture;
        private ScheduledFuture mCancelFuture;

        private ThreadTask(ScheduledExecutorService schedulerMonitor, Runnable command, int timeoutInMillis) {
            mSchedulerMonitor = schedulerMonitor;
            mCommand = command;
            mTimeoutInMillis = timeoutInMillis;
        }

        @Override
        public void run() {
            try {
                // The watchdog is armed before the command runs so that a command which hangs is
                // still interrupted; it is cancelled once the command returns.
                mCancelFuture = mSchedulerMonitor.schedule(this::onTimedOut, mTimeoutInMillis, TimeUnit.MILLISECONDS);
                runCommand(mCommand);
                mCancelFuture.cancel(false);
            } catch (Throwable t) {
                log.warn("ThreadTask.run | catch", t);
            }
        }

        private ScheduledFuture setTaskFuture(ScheduledFuture taskFuture) {
            mTaskFuture = taskFuture;
            return mTaskFuture;
        }

        private void onTimedOut() {
            // mTaskFuture is set only after the pool's schedule() returns, so a task with zero
            // delay and a very short timeout can time out before it is set.
            ScheduledFuture taskFuture = mTaskFuture;
            if (taskFuture != null) {
                // cancel(true) interrupts the pool thread; a command that ignores interrupts keeps
                // running.
                taskFuture.cancel(true);
            } else {
                log.error("ThreadTask.onTimedOut | mTaskFuture not found", new RuntimeException());
            }
        }

        private void runCommand(Runnable command) {
            try {
                command.run();
            } catch (Throwable t) {
                log.warn("ThreadTask.runCommand | catch", t);
            }
        }
    }

    public static class ScheduledThreadPoolWithTimeout {
        private final ScheduledExecutorService mSchedulerMonitor;
        private final ScheduledExecutorService mScheduler;
        private final int mDefaultTimeout;

        private ScheduledThreadPoolWithTimeout(
                ScheduledExecutorService schedulerMonitor,
                ScheduledExecutorService scheduler,
                Integer defaultTimeout) {
            mSchedulerMonitor = schedulerMonitor;
            mScheduler = scheduler;
            // A null timeout becomes Integer.MAX_VALUE milliseconds, about 24.8 days, which in
            // practice means no timeout.
            mDefaultTimeout = defaultTimeout == null ? Integer.MAX_VALUE : defaultTimeout;
        }

        /**
         * Creates and executes a ScheduledFuture that becomes enabled after the given delay
         *
         * @param command       a task to be executed
         * @param delay         delay before task is to be executed
         * @param unit          time unit of the delay parameter
         * @param timeoutInMillis timeout in milliseconds to interrupt the long running task and also the
         *                      instigating thread to reuse it
         * @return a ScheduledFuture representing pending completion of the task and whose get() method will return null upon completion
         */
        public Future<?> schedule(Runnable command, long delay, TimeUnit unit, int timeoutInMillis) {
            ThreadTask task = new ThreadTask(mSchedulerMonitor, command, timeoutInMillis);
            // The returned future is the wrapper's own future, so cancelling it stops the task and
            // interrupts it if it is running.
            return task.setTaskFuture(mScheduler.schedule(task, delay, unit));
        }

        /**
         * Creates and executes a periodic action that becomes enabled first after the given initial delay,
         * and subsequently with the given period
         * <p>
         * The task will only terminate through cancellation or termination of the executor.
         * <p>
         *
         * @param command         a task to be executed
         * @param initialDelay    delay before the first execution
         * @param period          the period between successive executions
         * @param unit            the time unit of the initialDelay and period parameters
         * @param timeoutInMillis timeout in milliseconds to interrupt the long running task and also each
         *                        iteration to reuse the instigating thread
         * @return a ScheduledFuture representing pending completion of the series of repeated tasks.
         * The Future's cancel() method will stop the serial re-execution of the task
         */
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period,
                                                      TimeUnit unit, int timeoutInMillis) {
            // each iteration goes through schedule() so that the timeout applies to every run

            Runnable originalCommand = command;
            // Each tick only submits a separate timed task, so the tick returns at once; runs are
            // never skipped for lateness and can overlap when the pool has more than one thread.
            command = () -> schedule(originalCommand, 0, TimeUnit.MILLISECONDS, timeoutInMillis);

            // The returned future controls only the repeating tick; cancelling it does not stop a
            // run that has already been submitted.
            return mScheduler.scheduleAtFixedRate(command, initialDelay, period, unit);
        }

        /**
         * Creates and executes a periodic action that becomes enabled first after the given initial delay,
         * and subsequently with the given delay between the termination of one execution and the
         * commencement of the next.
         * <p>
         * The task will only terminate through cancellation or termination of the executor.
         * <p>
         *
         * @param command         a task to be executed
         * @param initialDelay    delay before the first execution
         * @param delay           the delay between one execution terminates and the next execution commences
         * @param unit            the time unit of the initialDelay and delay parameters
         * @param timeoutInMillis timeout in milliseconds to interrupt the long running task and also each
         *                        iteration to reuse the instigating thread
         * @return a ScheduledFuture representing pending completion of the series of repeated tasks.
         * The Future's cancel() method will stop the serial re-execution of the task
         */
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
                                                         TimeUnit unit, int timeoutInMillis) {

            Runnable originalCommand = command;
            // Because the tick returns as soon as it submits the run, the delay is measured from
            // the submission, not from the end of the command.
            command = () -> schedule(originalCommand, 0, TimeUnit.MILLISECONDS, timeoutInMillis);

            return mScheduler.scheduleWithFixedDelay(command, initialDelay, delay, unit);
        }

        /**
         * Creates and executes a ScheduledFuture that becomes enabled after the given delay
         *
         * @param command a task to be executed
         * @param delay   delay before task is to be executed
         * @param unit    time unit of the delay parameter
         * @return a ScheduledFuture representing pending completion of the task and whose get()
         * method will return null upon completion
         */
        public Future<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return schedule(command, delay, unit, mDefaultTimeout);
        }

        /**
         * Creates and executes a periodic action that becomes enabled first after the given initial delay,
         * and subsequently with the given period
         * <p>
         * The task will only terminate through cancellation or termination of the executor.
         * <p>
         * The default timeout will be used to interrupt the long running task and also each iteration
         * to reuse the instigating thread
         *
         * @param command         a task to be executed
         * @param initialDelay    delay before the first execution
         * @param period          the period between successive executions
         * @param unit            the time unit of the initialDelay and period parameters
         * @return a ScheduledFuture representing pending completion of the series of repeated tasks.
         * The Future's cancel() method will stop the serial re-execution of the task
         */
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period,
                                                      TimeUnit unit) {
            return scheduleAtFixedRate(command, initialDelay, period, unit, mDefaultTimeout);
        }

        /**
         * Creates and executes a periodic action that becomes enabled first after the given initial delay,
         * and subsequently with the given delay between the termination of one execution and the
         * commencement of the next.
         * <p>
         * The task will only terminate through cancellation or termination of the executor.
         * <p>
         * The default timeout will be used to interrupt the long running task and also each iteration
         * to reuse the instigating thread
         *
         * @param command         a task to be executed
         * @param initialDelay    delay before the first execution
         * @param delay           the delay between one execution terminates and the next execution commences
         * @param unit            the time unit of the initialDelay and delay parameters
         * @return a ScheduledFuture representing pending completion of the series of repeated tasks.
         * The Future's cancel() method will stop the serial re-execution of the task
         */
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
                                                         TimeUnit unit) {
            return scheduleWithFixedDelay(command, initialDelay, delay, unit, mDefaultTimeout);
        }

        void shutdownNow() {
            try {
                mScheduler.shutdownNow();
            } catch (Throwable e) {
                log.error("ScheduledThreadPoolWithTimeout.shutdownNow | catch", e);
            }
        }
    }

    /**
     * One monitor thread is shared by all pools for their timeouts, so its callbacks must stay
     * short.
     */
    private final ScheduledThreadPoolExecutor mSchedulerMonitor = new ScheduledThreadPoolExecutor(1);

    {
        // A cancelled watchdog leaves the queue at once instead of waiting out its timeout.
        mSchedulerMonitor.setRemoveOnCancelPolicy(true);
    }

    private final List<ScheduledThreadPoolWithTimeout> mScheduledThreadPools =
            Collections.synchronizedList(new ArrayList<>());

    public ScheduledThreadPoolWithTimeout newScheduledThreadPool(int corePoolSize, Integer defaultTimeout) {
        ScheduledThreadPoolWithTimeout scheduledThreadPool = new ScheduledThreadPoolWithTimeout(
                mSchedulerMonitor, Executors.newScheduledThreadPool(corePoolSize), defaultTimeout);
        mScheduledThreadPools.add(scheduledThreadPool);
        return scheduledThreadPool;
    }

    /**
     * Attempts to stop execution of ALL active and queued tasks on ALL pools.
     *
     * <p>There are no guarantees beyond best-effort attempts to stop processing actively
     * executing tasks.
     */
    public void shutdownNow() {
        // Locks the synchronizedList, so a concurrent newScheduledThreadPool waits for the
        // iteration. After shutdown, later schedule() calls are rejected.
        synchronized (mScheduledThreadPools) {
            mSchedulerMonitor.shutdownNow();

            for (ScheduledThreadPoolWithTimeout scheduledThreadPool : mScheduledThreadPools) {
                scheduledThreadPool.shutdownNow();
            }
        }
    }
}
