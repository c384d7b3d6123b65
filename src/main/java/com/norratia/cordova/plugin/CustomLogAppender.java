/*
 * Extends the logcat appender so that, while started, any event at or above a threshold set at
 * construction is formatted with the appender's own layout and fired as a generic error event
 * before being written to logcat as usual.
 */
package com.norratia.cordova.plugin;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.norratia.cordova.plugin.events.ErrorEvent;
import com.norratia.cordova.plugin.events.ErrorType;
import com.norratia.cordova.plugin.shared.Util;

public class CustomLogAppender extends LogcatAppender {

    private final int remoteLogErrorLevelInt;

    CustomLogAppender(Level remoteLogErrorLevel) {
        // Kept as an int so each event's level can be compared numerically; logback gives higher
        // levels larger values.
        remoteLogErrorLevelInt = remoteLogErrorLevel.levelInt;
    }

    @Override
    public void append(ILoggingEvent eventObject) {

        if(!isStarted()) {
            return;
        }

        //Send messages at or above the remote threshold level to remote logging.
        if(eventObject.getLevel().levelInt >= remoteLogErrorLevelInt) {
            logRemotely(eventObject);
        }

        //send local log
        super.append(eventObject);
    }

    private void logRemotely(ILoggingEvent eventObject) {

        // Uses the same encoder layout as logcat, so the remote message matches the logcat line,
        // e.g. "WARN  : text".
        String remoteMessage = getEncoder().getLayout().doLayout(eventObject);

        Util.fireEvent(new ErrorEvent(ErrorType.GENERIC, remoteMessage));
    }
}
