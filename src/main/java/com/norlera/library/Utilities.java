package com.norlera.library;

import android.content.Context;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for common tasks.
 */
public class Utilities {
	/**
	 * Used to set brightness at once (For both current window and the global value).
	 */
	public static void setBrightness(Context context, Window window, int brightness) {
		changeCurrentWindowBrightness(window, brightness);
		changeBrightnessValueGlobally(context, brightness);
	}

	/**
	 * Used to set brightness for the current window. Since it works on the current window, there is no need to check whether it has system permission or not.
	 */
	public static void changeCurrentWindowBrightness(Window window, int brightness) {
		if (window != null) {
			// Here, brightness value can be between 0 (black) to 255 (full brightness)
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.screenBrightness = (float) brightness / 255;
			window.setAttributes(layoutParams);
		}
	}

	/**
	 * Changes the brightness value of the phone globally.
	 */
	private static void changeBrightnessValueGlobally(Context context, int brightness) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
	}

	/**
	 * Used to get the current brightness level.
	 * @return between 0 and 255, if value is something else, it means there is an issue. (0 for black image, 255 for full-bright image)
	 */
	public static int getCurrentBrightnessLevel(Context context) {
		int currentbrightness = 0;
		try {
			currentbrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return currentbrightness;
	}

	/**
	 * Used as (semi) decent way to clean ByteBuffer (if needed to do it)
	 */
	@SuppressWarnings("all")
	public static void resetBuffer(ByteBuffer buffer) {
		buffer.clear();
		// zero the backing array so no stale bytes remain
		Arrays.fill(buffer.array(), (byte) 0);
		buffer.clear();
	}

	/**
	 * Used to clear StringBuffer
	 */
	public static void resetBuffer(StringBuffer buffer){
		buffer.delete(0, buffer.length());
	}

	/***
	 * This function is used to get the checksum to be appended at the end of the packets or used to be checked at the end so that we can ensure data is correctly received.
	 * XOR is used to calculate the value.
	 */
	public static byte createChecksum(byte[] payload) {
		return createChecksum(payload, 0);
	}

	public static byte[] removeFirstByte(byte[] payload){
		byte[] result = new byte[payload.length-1];
		System.arraycopy(payload, 1, result, 0, payload.length-1);
		return result;
	}

	public static byte createChecksum(byte[] payload, int seed) {
		byte result = (byte) seed;

		for (byte b : payload) {
			result = (byte) (result ^ b);
		}

		return result;
	}


	/**
	 * Returns timestamp string in UTC.
	 */
	public static String getTimeStamp() {
		return getFormattedDateTime("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/**
	 * Returns the current date time in UTC.
	 */
	public static String getFormattedDatetime() {
		return getFormattedDateTime("yyyyMMdd;HHmmss");
	}

	/***
	 * Returns the current date time in UTC, formatted with the given pattern.
	 */
	private static String getFormattedDateTime(String dateTimeFormat) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat, Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Date date = new Date(calendar.getTimeInMillis());
		return dateFormat.format(date);
	}

	public static int[] byteArray2IntArray(byte[] data) {
		int[] result = new int[data.length];
		int i = 0;

		for (byte k : data) {
			result[i++] = k & 0xFF;
		}

		return result;
	}

	/**
	 *
	 * @param updateResult Update result code. (UPDATE_STARTED=1, UPDATE_SUCCESS=2, UPDATE_FAILED=3, CHECKING_FOR_UPDATE=4, UPDATE_AVAILABLE=5, NOT_NECESSARY=6, DOWNLOAD_SUCCESSFUL=7, DOWNLOAD_FAILED=8, DOWNLOAD_IN_PROGRESS=9, UPDATE_CHECK_FAILED=10, RESULT_SENT=11, RESULT_FAILED=12)
	 * @return Update result text to show developers when the library log is turned on
	 */
	public static String getUpdateStatusText(int updateResult){
		String updateResultText;

		switch (updateResult){
			case 1:
				updateResultText = "STARTED";
				break;
			case 2:
				updateResultText = "SUCCESS";
				break;
			case 3:
				updateResultText = "FAILED";
				break;
			case 4:
				updateResultText = "CHECKING";
				break;
			case 5:
				updateResultText = "AVAILABLE";
				break;
			case 6:
				updateResultText = "NOT_NECESSARY";
				break;
			case 7:
				updateResultText = "DOWNLOAD_SUCCESSFUL";
				break;
			case 8:
				updateResultText = "DOWNLOAD_FAILED";
				break;
			case 9:
				updateResultText = "DOWNLOAD_IN_PROGRESS";
				break;
			case 10:
				updateResultText = "CHECK_FAILED";
				break;
			case 11:
				updateResultText = "RESULT_SENT";
				break;
			case 12:
				updateResultText = "RESULT_FAILED";
				break;
			default:
				updateResultText = "UNKNOWN";
				break;
		}

		return updateResultText;
	}
}
