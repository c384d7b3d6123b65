/*
 * Declares the events TrackerManager reports to the app, alongside the base BLE connection
 * callbacks. Each event is keyed by a device string: the BLE address, or over USB the USB device
 * name. onRequest overloads carry frames the tracker starts, onResponse overloads carry replies to
 * commands, and the onFw and onFileUpdate methods report firmware update outcomes.
 */
package com.pt.sdk;

import com.pt.sdk.request.inbound.SPNEventRequest;
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.sdk.response.ClearDiagTroubleCodesResponse;
import com.pt.sdk.response.ClearStoredEventsResponse;
import com.pt.sdk.response.ConfigureSPNEventResponse;
import com.pt.sdk.response.GetDiagTroubleCodesResponse;
import com.pt.sdk.response.GetStoredEventsCountResponse;
import com.pt.sdk.response.GetSystemVarResponse;
import com.pt.sdk.response.GetTrackerInfoResponse;
import com.pt.sdk.response.GetVehicleInfoResponse;
import com.pt.sdk.response.RetrieveStoredEventsResponse;
import com.pt.sdk.response.SetSystemVarResponse;
import com.pt.ws.TrackerInfo;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface TrackerManagerCallbacks extends BleManagerCallbacks {
    /**
     * Called when device has been updated.
     */
    void onFwUpdated(final String deviceAddress, TrackerInfo ti);

    /**
     * Called when device has firmware up-to-date.
     */
    void onFwUptodate(final String deviceAddress);

    /**
     * Report a file update's start with its file name, its progress, and its completion or its
     * failure with a TSError.
     */
    void onFileUpdateStarted(final String deviceAddress, String fileName);
    void onFileUpdateFailed(final String deviceAddress, TSError err);
    void onFileUpdateProgress(final String deviceAddress, int progress);
    void onFileUpdateCompleted(final String deviceAddress);


    /**
     * Invoked for tracker-initiated EVENT, STORED_EVENTS and SPN_DATA_EVENT frames. For EVENT, the
     * manager has already stored the event as its latest before this call.
     */
    void onRequest(final String deviceAddress, TelemetryEventRequest req);
    void onRequest(final String deviceAddress, StoredTelemetryEventRequest req);
    void onRequest(final String deviceAddress, SPNEventRequest req);

    /**
     * One overload per reply type. GetTrackerInfoResponse arrives after the manager has stored the
     * tracker info and, following an update, after onFwUpdated.
     */
    void onResponse(final String deviceAddress, GetTrackerInfoResponse resp);
    void onResponse(final String deviceAddress, GetDiagTroubleCodesResponse resp);
    void onResponse(final String deviceAddress, ClearStoredEventsResponse resp);
    void onResponse(final String deviceAddress, GetStoredEventsCountResponse resp);
    void onResponse(final String deviceAddress, RetrieveStoredEventsResponse resp);
    void onResponse(final String deviceAddress, ClearDiagTroubleCodesResponse resp);
    void onResponse(final String deviceAddress, GetSystemVarResponse resp);
    void onResponse(final String deviceAddress, SetSystemVarResponse resp);
    void onResponse(final String deviceAddress, GetVehicleInfoResponse resp);
    void onResponse(final String deviceAddress, ConfigureSPNEventResponse resp);
}
