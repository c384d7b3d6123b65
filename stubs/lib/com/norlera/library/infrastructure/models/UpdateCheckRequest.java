// Stand-in for the ST20 library's UpdateCheckRequest (not available): written from its caller in StConnection.
package com.norlera.library.infrastructure.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the update service is told when asked whether newer firmware exists for a device.
 */
public class UpdateCheckRequest {
	private final String mEsn;
	private final String mImei;
	private final int mCurrentFirmwareVersion;
	private final long mLastUpdatedTimestamp;
	private final String mVin;
	private final long mTimestamp;
	private final String mEldAppCompany;
	private final String mEldAppVersion;
	private final String mStApiVersion;

	public UpdateCheckRequest(String esn, String imei, int currentFirmwareVersion, long lastUpdatedTimestamp, String vin,
							  long timestamp, String eldAppCompany, String eldAppVersion, String stApiVersion) {
		mEsn = esn;
		mImei = imei;
		mCurrentFirmwareVersion = currentFirmwareVersion;
		mLastUpdatedTimestamp = lastUpdatedTimestamp;
		mVin = vin;
		mTimestamp = timestamp;
		mEldAppCompany = eldAppCompany;
		mEldAppVersion = eldAppVersion;
		mStApiVersion = stApiVersion;
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject()
				.put("esn", mEsn)
				.put("imei", mImei)
				.put("currentFirmwareVersion", mCurrentFirmwareVersion)
				.put("lastUpdatedTimestamp", mLastUpdatedTimestamp)
				.put("vin", mVin)
				.put("timestamp", mTimestamp)
				.put("eldAppCompany", mEldAppCompany)
				.put("eldAppVersion", mEldAppVersion)
				.put("stApiVersion", mStApiVersion);
	}
}
