// Stand-in for the ST20 library's UpdateCheckResponse (not available): written from its caller in StConnection.
package com.norlera.library.infrastructure.models;

import org.json.JSONObject;

/**
 * The update service's answer: the date of the newer firmware (0 when there is none) and where to fetch its file.
 */
public class UpdateCheckResponse {
	private final long mFirmwareUpdatedDate;
	private final String mFirmwareFileUrl;

	public UpdateCheckResponse(JSONObject json) {
		mFirmwareUpdatedDate = json.optLong("firmwareUpdatedDate", 0);
		mFirmwareFileUrl = json.optString("firmwareFileUrl", null);
	}

	public long getFirmwareUpdatedDate() {
		return mFirmwareUpdatedDate;
	}

	public String getFirmwareFileUrl() {
		return mFirmwareFileUrl;
	}
}
