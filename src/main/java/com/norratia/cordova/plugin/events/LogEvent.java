/*
 * Log line forwarded as a callback event, carrying a channel name and message text under eventType
 * LOG_MESSAGE.
 */
package com.norratia.cordova.plugin.events;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent  extends CallbackEvent {

    private final String channel;
    private final String message;

    public LogEvent(final String channel, final String message) {
        super(CallbackEventType.LOG_MESSAGE);
        this.channel = channel;
        this.message = message;
    }

    @Override
    JSONObject toJSON() throws JSONException {
        final JSONObject json = super.toJSON();
        // Both values are put with no null check, unlike DeviceUpdateEvent's optional message.
        json.put("channel", channel);
        json.put("message", message);
        return json;
    }

}
