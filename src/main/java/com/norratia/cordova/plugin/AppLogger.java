/*
 * Sets up logback the first time a logger is asked for, then hands out SLF4J loggers from the same
 * context. The setup wipes any earlier configuration and puts two appenders on the root logger.
 * One writes INFO and above to hourly rolling, zipped files under the app's files directory. The
 * other is a CustomLogAppender that writes every event to logcat and also fires WARN and above as
 * error events.
 */
package com.norratia.cordova.plugin;

import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.android.AndroidContextUtil;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.SubstituteLogger;

public class AppLogger {

    private static final String LOG_DIR = "logs";
    private static final String TAG = "AppLogger";

    public static Logger getLogger(String name) {

        Log.v(TAG, "getLogger: " + name);

        // Configure logback once, on the first logger request.
        if(isInitialized.compareAndSet(false, true)) {
            configureLogger();
        }

        return LoggerFactory.getLogger(name);
    }

    private static AtomicBoolean isInitialized = new AtomicBoolean(false);

    private static void configureLogger() {

        Log.v(TAG, "configureLogger");

        // reset the logger context to delete existing configuration
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Without the reset, appenders from a default or earlier configuration would stay attached
        // and every event would be written twice.
        context.reset();

        // setup logcat log appender
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(context);
        logcatEncoder.setPattern("%-5level : %msg%n");
        logcatEncoder.start();

        // WARN is the remote threshold, so WARN and ERROR events also go out as error events,
        // while every level still reaches logcat.
        LogcatAppender logcatAppender = new CustomLogAppender(Level.WARN);
        logcatAppender.setName("LOGCAT");
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        // Lets INFO, WARN and ERROR through to the file and drops DEBUG and TRACE.
        ThresholdFilter rollingLogFileFilter = new ThresholdFilter();
        rollingLogFileFilter.setContext(context);
        rollingLogFileFilter.setLevel(Level.INFO.toString());
        rollingLogFileFilter.start();

        // setup logfile log appender
        PatternLayoutEncoder logfileEncoder = new PatternLayoutEncoder();
        logfileEncoder.setContext(context);
        logfileEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} : %-5level : %logger{0} | %msg%n");
        logfileEncoder.start();

        // setup rolling log file appender
        RollingFileAppender<ILoggingEvent> rollingLogFileAppender = new RollingFileAppender<>();
        rollingLogFileAppender.setContext(context);
        rollingLogFileAppender.setName("logFile");
        rollingLogFileAppender.setEncoder(logfileEncoder);
        // Appending keeps what is already in the active file when the app restarts, instead of
        // truncating it.
        rollingLogFileAppender.setAppend(true);

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(context);
        // The parent link lets the policy work with the appender's file when it rolls over.
        rollingPolicy.setParent(rollingLogFileAppender);
        // The pattern is in the "logs" directory of the app's files directory and rolls hourly
        // because the date format ends in _HH. The .zip suffix makes logback compress each closed file.
        rollingPolicy.setFileNamePattern(pathCombine(pathCombine(new AndroidContextUtil().getFilesDirectoryPath(), LOG_DIR), "logfile-%d{yyyy-MM-dd_HH}.log.zip"));
        // maxHistory counts rollover periods, which are hours here, so about seven hourly archives
        // are kept before older ones are deleted.
        rollingPolicy.setMaxHistory(7);
        rollingPolicy.start();

        // The policy is started and attached before the appender starts, because the appender
        // needs a policy to begin writing.
        rollingLogFileAppender.setRollingPolicy(rollingPolicy);

        rollingLogFileAppender.addFilter(rollingLogFileFilter);

        // Started last, after the encoder, policy and filter are attached, so no event is handled
        // by a half-configured appender.
        rollingLogFileAppender.start();

        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // TRACE on the root lets every event through to the appenders, so each appender's own
        // threshold decides what it keeps.
        root.setLevel(Level.TRACE);

        root.addAppender(rollingLogFileAppender);
        root.addAppender(logcatAppender);


        // Prints logback's internal status messages, such as configuration errors, so a broken
        // setup is visible.
        StatusPrinter.print(context);
    }

    /**
     * Lets File insert the separator, e.g. "/files" and "logs" give "/files/logs", whether or not
     * s1 ends with a slash.
     */
    private static String pathCombine(String s1, String s2) {
        File file1 = new File(s1);
        File file2 = new File(file1, s2);
        return file2.getPath();
    }


    /**
     * Wraps an existing logger and sends the String-first debug calls out at INFO, so they pass
     * the file appender's INFO threshold.
     */
    static class LevelBumpLogger extends SubstituteLogger {

        LevelBumpLogger(Logger sourceLogger) {
            super(sourceLogger.getName(), null, true);
            // Every call the subclass does not override is forwarded unchanged to the source
            // logger.
            this.setDelegate(sourceLogger);
        }

        @Override
        public void debug(String msg) {
            super.info(msg);
        }

        @Override
        public void debug(String format, Object arg) {
            super.info(format, arg);
        }

        @Override
        public void debug(String format, Object arg1, Object arg2) {
            super.info(format, arg1, arg2);
        }

        @Override
        public void debug(String format, Object... arguments) {
            super.info(format, arguments);
        }

        @Override
        public void debug(String msg, Throwable t) {
            super.info(msg, t);
        }
    }
}
