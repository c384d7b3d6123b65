// Stand-in for the ST20 library's DeviceInfo (not available): written from its callers.
package com.norlera.library.infrastructure.models;

/**
 * What the update service is told about the connected ST20 and the app that drives it.
 */
public class DeviceInfo {

	private String mEsn;
	private String mVin;
	private String mImei;
	private int mCurrentFirmwareVersion;
	private String mEldAppCompany;
	private String mEldAppVersion;
	private String mStApiVersion;

	public String getEsn() {
		return mEsn;
	}

	public void setEsn(String esn) {
		mEsn = esn;
	}

	public String getVin() {
		return mVin;
	}

	public void setVin(String vin) {
		mVin = vin;
	}

	public String getImei() {
		return mImei;
	}

	public void setImei(String imei) {
		mImei = imei;
	}

	public int getCurrentFirmwareVersion() {
		return mCurrentFirmwareVersion;
	}

	public void setCurrentFirmwareVersion(int currentFirmwareVersion) {
		mCurrentFirmwareVersion = currentFirmwareVersion;
	}

	public String getEldAppCompany() {
		return mEldAppCompany;
	}

	public void setEldAppCompany(String eldAppCompany) {
		mEldAppCompany = eldAppCompany;
	}

	public String getEldAppVersion() {
		return mEldAppVersion;
	}

	public void setEldAppVersion(String eldAppVersion) {
		mEldAppVersion = eldAppVersion;
	}

	public String getStApiVersion() {
		return mStApiVersion;
	}

	public void setStApiVersion(String stApiVersion) {
		mStApiVersion = stApiVersion;
	}

	/**
	 * Forgets what was learnt from the device; the app's own details stay.
	 */
	public void clear() {
		mEsn = null;
		mVin = null;
		mCurrentFirmwareVersion = 0;
	}
}
