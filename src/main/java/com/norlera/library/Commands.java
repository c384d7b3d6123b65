/*
 * Builds the text commands sent to the device, each shaped as "$NAME\r\n" or "$NAME=value\r\n".
 * Every public method passes a fixed name to createCommand, along with the caller's value for
 * setters, and gets back the finished string. A getter and setter for the same setting use the
 * same name and differ only in the appended value. No state is kept between calls.
 */
package com.norlera.library;

/**
 * Utility class that contains the commands names.
 * They should append '\r\n' at the end.
 */
public class Commands {
	private static final String PREFIX = "$";
	private static final String CARRIAGE_RETURN = "\r\n";

	private static final String GET_VERSION = "REQVER";
	public static final String GET_DATE_TIME = "DATETIME";
	public static final String DATE_TIME_NEEDED = "REQTIME";
	private static final String GET_VEHICLE_PROTOCOL = "V_PROT";
	private static final String GET_CAN_BAUD_RATE = "CAN_BAUD";
	private static final String GET_RS232_BAUD_RATE = "RS232_BAUD";
	public static final String GET_VIN = "";
	private static final String RESET = "RESET";

	private static final String CLEAR_MEMORY = "CLRMEM";
	private static final String ACK_SETTING = "";
	private static final String MEMORY_RECORDING_SETTING = "SETMEM";
	private static final String ODOMETER = "ODOMETER";

	private static final String GO_DOWNLOAD = "GoDLOAD";

	public static String getVersionCommand() {
		return createCommand(GET_VERSION);
	}

	public static String getGoDownloadCommand() {
		return createCommand(GO_DOWNLOAD);
	}

	public static String getGetRs232BaudRateCommand() {
		return createCommand(GET_RS232_BAUD_RATE);
	}

	/**
	 * The setter reuses the getter's name and adds only the value, so "9600" gives
	 * "$RS232_BAUD=9600\r\n".
	 */
	public static String getSetRs232BaudRateCommand(String baudRate) {
		return createCommand(GET_RS232_BAUD_RATE, baudRate);
	}

	public static String getGetCanBaudRateCommand() {
		return createCommand(GET_CAN_BAUD_RATE);
	}

	public static String getSetCanBaudRateCommand(String baudRate) {
		return createCommand(GET_CAN_BAUD_RATE, baudRate);
	}

	public static String getGetVehicleProtocolCommand() {
		return createCommand(GET_VEHICLE_PROTOCOL);
	}

	public static String getSetVehicleProtocolCommand(String protocol) {
		return createCommand(GET_VEHICLE_PROTOCOL, protocol);
	}

	public static String getGetResetCommand() {
		return createCommand(RESET);
	}

	public static String getGetVinCommand() {
		return createCommand(GET_VIN);
	}

	public static String getSetVinCommand(String value){
		// The null check keeps toUpperCase from throwing. A null value still reaches
		// createCommand, which leaves out the "=" part.
		if(value!=null){
			value = value.toUpperCase();
		}
		return createCommand(GET_VIN, value);
	}

	public static String getClearMemoryCommand() {
		return createCommand(CLEAR_MEMORY);
	}

	public static String getGetAckSettingCommand() {
		return createCommand(ACK_SETTING);
	}

	public static String getSetAckSettingCommand(String value) {
		return createCommand(ACK_SETTING, value);
	}

	public static String getGetMemoryRecordingSettingCommand() {
		return createCommand(MEMORY_RECORDING_SETTING);
	}

	public static String getSetMemoryRecordingSettingCommand(String value) {
		return createCommand(MEMORY_RECORDING_SETTING, value);
	}

	public static String getGetOdometerCommand(){
		return  createCommand(ODOMETER);
	}

	public static String getSetOdometerCommand(String value){
		return createCommand(ODOMETER, value);
	}

	public static String getGetDateTimeCommand() {
		return createCommand(GET_DATE_TIME);
	}

	/**
	 * The value is upper-cased before use, so "abc" is sent as "$DATETIME=ABC\r\n".
	 */
	public static String getSetDateTimeCommand(String value){
		if(value!=null){
			value = value.toUpperCase();
		}
		return createCommand(GET_DATE_TIME, value);
	}


	/**
	 * Builds the prefix, then the name, then an optional "=value", and always ends with
	 * CARRIAGE_RETURN.
	 */
	private static String createCommand(String command, String value) {
		StringBuilder builder = new StringBuilder();
		builder.append(PREFIX);
		builder.append(command);

		// A null or empty value skips "=value", so a setter given "" or null returns the same
		// string as its getter.
		if (value != null && !value.equals("")) {
			builder.append("=");
			builder.append(value);
		}


		builder.append(CARRIAGE_RETURN);
		return builder.toString();
	}

	/**
	 * Passing "" makes the value branch be skipped, so "REQVER" becomes "$REQVER\r\n".
	 */
	private static String createCommand(String command){
		return createCommand(command, "");
	}
}
