// Stand-in for the ST20 library's ReportMessage (not available): written from its callers.
package com.norlera.library.infrastructure.models;

/**
 * One report line of the ST20, fields separated by ';':
 * HEADER;DEVICE_ID;yyyyMMdd;HH:mm:ss;ODOMETER_KM;SPEED_KMH;EVENT_STATE;ENGINE_HOURS;RPM;VIN;MESSAGE_TYPE
 * e.g. "AELD;ST0001;20240102;03:04:05;1234.5;88.0;2;512.3;1500;1FTFW1ET5DFC10312;1" (message type 1 is live,
 * 0 is stored).
 */
public class ReportMessage implements IStMessage {

	private final String mRaw;
	private final String mHeader;
	private final String mDeviceId;
	private final String mDate;
	private final String mTime;
	private final String mOdometer;
	private final String mSpeed;
	private final int mEventState;
	private final String mEngineHours;
	private final String mRpm;
	private final String mVin;
	private final int mMessageType;

	/**
	 * @throws IllegalArgumentException when the line does not have the report's fields
	 */
	public ReportMessage(String raw) {
		String[] fields = raw.trim().split(";", -1);
		if (fields.length != 11) {
			throw new IllegalArgumentException("ReportMessage | fields: " + fields.length);
		}
		mRaw = raw.trim();
		mHeader = fields[0];
		mDeviceId = fields[1];
		mDate = fields[2];
		mTime = fields[3];
		mOdometer = fields[4];
		mSpeed = fields[5];
		mEventState = Integer.parseInt(fields[6]);
		mEngineHours = fields[7];
		mRpm = fields[8];
		mVin = fields[9];
		mMessageType = Integer.parseInt(fields[10]);
	}

	public String getHeader() {
		return mHeader;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getDate() {
		return mDate;
	}

	public String getTime() {
		return mTime;
	}

	public String getOdometer() {
		return mOdometer;
	}

	public String getSpeed() {
		return mSpeed;
	}

	public int getEventState() {
		return mEventState;
	}

	public String getEngineHours() {
		return mEngineHours;
	}

	public String getRpm() {
		return mRpm;
	}

	public String getVin() {
		return mVin;
	}

	public int getMessageType() {
		return mMessageType;
	}

	@Override
	public String toString() {
		return mRaw;
	}
}
