// Stand-in for the PT tracker library's TelemetryEvent (not available): written from its callers.
package com.pt.sdk;

/** A telemetry event as the tracker reports it (live in REV, stored in RSE frames). */
public class TelemetryEvent {
    public final EventParam mEvent;
    public final Integer mSeq;
    public final DateTimeParam mDateTime;
    public final GeolocParam mGeoloc;
    /** km */
    public final String mOdometer;
    /** km/h */
    public final String mVelocity;
    public final String mRpm;
    public final String mEngineHours;

    public TelemetryEvent(BaseRequest req) {
        mEvent = EventParam.fromCode(req.getValue(BaseRequest.Key.EVENT));
        mSeq = Integer.valueOf(req.getValue(BaseRequest.Key.SEQ));
        mDateTime = new DateTimeParam(req);
        mGeoloc = new GeolocParam(req);
        mOdometer = req.getValue(BaseRequest.Key.ODO);
        mVelocity = req.getValue(BaseRequest.Key.VELO);
        mRpm = req.getValue(BaseRequest.Key.RPM);
        mEngineHours = req.getValue(BaseRequest.Key.ENG_HOURS);
    }
}
