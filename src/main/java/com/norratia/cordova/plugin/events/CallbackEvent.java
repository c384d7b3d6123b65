/*
 * Base for callback payloads: each subclass fixes its category in the constructor and extends
 * toJSON, and callers serialize through toJsonString.
 */
package com.norratia.cordova.plugin.events;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CallbackEvent {

    private final CallbackEventType eventType;

    CallbackEvent(final CallbackEventType eventType) {
        this.eventType = eventType;
    }

    public CallbackEventType getEventType() {
        return eventType;
    }

    /**
     * Subclasses call this first and add their own keys to the returned object, so every event's
     * JSON carries eventType.
     */
    JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("eventType", eventType.name());
        return json;
    }

    public String toJsonString() throws JSONException {
        return toJSON().toString();
    }

}
