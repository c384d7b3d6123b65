// Stand-in for the ST20 library's ScutiWebProvider (not available): written from its callers in StConnection.
package com.norlera.library.infrastructure.communication.web;

import android.util.Log;

import com.norlera.library.infrastructure.models.DeviceInfo;
import com.norlera.library.infrastructure.models.UpdateCheckRequest;
import com.norlera.library.infrastructure.models.UpdateCheckResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the update service: asks whether newer firmware exists, fetches its file and reports how an update went.
 * The service's base address for each environment is the setting (system property) "st.update.url.ENVIRONMENT",
 * e.g. st.update.url.2=https://updates.example/api/
 */
public class ScutiWebProvider {
	public static final String URL_SETTING = "st.update.url.";
	private static final String TAG = ScutiWebProvider.class.getSimpleName();
	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
	private static final OkHttpClient sClient = new OkHttpClient();

	private final int mEnvironment;
	private final HttpUrl mBaseUrl;

	public ScutiWebProvider(int environment) {
		mEnvironment = environment;
		mBaseUrl = HttpUrl.parse(System.getProperty(URL_SETTING + environment, ""));
	}

	/**
	 * @return the service's answer, or null when it could not be asked or did not answer
	 */
	public UpdateCheckResponse checkForUpdate(UpdateCheckRequest updateCheckRequest) {
		try (Response response = post("firmware/check", updateCheckRequest.toJson())) {
			if (!response.isSuccessful()) {
				Log.e(TAG, "checkForUpdate | response: " + response.code());
				return null;
			}
			return new UpdateCheckResponse(new JSONObject(response.body().string()));
		} catch (IOException | JSONException e) {
			Log.e(TAG, "checkForUpdate | error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @param fileUrl the file's address as the update check gave it (absolute, or relative to the service)
	 * @return the file's content, or null when the service did not give it
	 */
	public byte[] downloadUpdateFile(String fileUrl) throws IOException {
		try (Response response = sClient.newCall(new Request.Builder().url(url(fileUrl)).build()).execute()) {
			if (!response.isSuccessful()) {
				Log.e(TAG, "downloadUpdateFile | response: " + response.code());
				return null;
			}
			return response.body().bytes();
		}
	}

	public Response sendUpdateResult(int updateResult, DeviceInfo deviceInfo, String message) throws IOException {
		try {
			Response response = post("firmware/result", new JSONObject()
					.put("esn", deviceInfo.getEsn())
					.put("imei", deviceInfo.getImei())
					.put("vin", deviceInfo.getVin())
					.put("firmwareVersion", deviceInfo.getCurrentFirmwareVersion())
					.put("eldAppCompany", deviceInfo.getEldAppCompany())
					.put("eldAppVersion", deviceInfo.getEldAppVersion())
					.put("stApiVersion", deviceInfo.getStApiVersion())
					.put("updateResult", updateResult)
					.put("message", message)
					.put("timestamp", System.currentTimeMillis()));
			response.close();
			return response;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private Response post(String path, JSONObject body) throws IOException {
		return sClient.newCall(new Request.Builder().url(url(path)).post(RequestBody.create(body.toString(), JSON)).build()).execute();
	}

	private HttpUrl url(String path) throws IOException {
		HttpUrl url = mBaseUrl == null ? null : mBaseUrl.resolve(path);
		if (url == null)
			throw new IOException("no update service address for environment " + mEnvironment + " (" + URL_SETTING + mEnvironment + ")");
		return url;
	}
}
