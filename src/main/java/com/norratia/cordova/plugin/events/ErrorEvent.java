/*
 * Error event pairing an ErrorType with a message, serialized as errorType and errorMsg alongside
 * eventType ERROR.
 */
package com.norratia.cordova.plugin.events;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorEvent extends CallbackEvent {

    private final ErrorType errorType;
    private final String errorMsg;

    public ErrorEvent(final ErrorType errorType,
                             final String errorMsg) {
        super(CallbackEventType.ERROR);
        this.errorType = errorType;
        this.errorMsg = errorMsg;
    }

    @Override
    JSONObject toJSON() throws JSONException {
        final JSONObject json = super.toJSON();
        // Unlike DeviceUpdateEvent's message, errorMsg is put with no null check; a null errorType
        // throws NullPointerException here.
        json.put("errorType", errorType.name());
        json.put("errorMsg", errorMsg);
        return json;
    }

}
