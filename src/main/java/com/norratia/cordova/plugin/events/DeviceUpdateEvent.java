/*
 * Device status event carrying a DeviceUpdateType and an optional text message, serialized as
 * updateType plus message.
 */
package com.norratia.cordova.plugin.events;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUpdateEvent extends CallbackEvent {

    private final DeviceUpdateType updateType;
    private final String message;

    public DeviceUpdateEvent(final DeviceUpdateType updateType,
                             final String message) {
        super(CallbackEventType.DEVICE_UPDATE);
        this.updateType = updateType;
        this.message = message;
    }

    /**
     * Leaves message null, so toJSON writes no message key.
     */
    public DeviceUpdateEvent(final DeviceUpdateType updateType) {
        this(updateType, null);
    }

    @Override
    JSONObject toJSON() throws JSONException {
        final JSONObject json = super.toJSON();
        // A null updateType throws NullPointerException here, at serialization rather than at
        // construction.
        json.put("updateType", updateType.name());
        if (message != null) json.put("message", message);
        return json;
    }

}
