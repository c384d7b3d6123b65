/*
 * Builds the text commands sent to an ST device: each command is "$" plus a key, then "=value"
 * when a value is given, then CRLF. The key constants name the device settings and actions. For
 * example, createCommand(ODOMETER, "1200") gives "$ODOMETER=1200\r\n", and createCommand(VIN)
 * gives "$VIN\r\n".
 */
package com.norratia.cordova.plugin.eld.st;

class StCommands {
    private static final String PREFIX = "$";
    private static final String CRLF = "\r\n";

    static final String VIN = "VIN";
    static final String VEHICLE_PROTOCOL = "V_PROT";
    static final String RPT_INTERVAL = "RPT_INTERVAL";
    static final String RS232_BAUD_RATE = "RS232_BAUD";
    static final String CAN_BAUD_RATE = "CAN_BAUD";
    static final String ACK_SETTING = "ACK";
    static final String DATE_TIME = "DATETIME";
    static final String MEMORY_RECORDING_SETTING = "SETMEM";
    static final String CLEAR_MEMORY = "CLRMEM";
    static final String REQ_TIME = "REQTIME";
    static final String REQ_FW_VERSION = "REQVER";
    static final String ODOMETER = "ODOMETER";
    static final String RESET_DEVICE = "RESET";
    static final String GO_DOWNLOAD = "GoDLOAD";

    /**
     * A query form: the empty value leaves out the "=" part.
     */
    static String createCommand(String key) {
        return createCommand(key, "");
    }

    static String createCommand(String key, String value) {
        StringBuilder command = new StringBuilder();
        command.append(StCommands.PREFIX);
        command.append(key);

        // An empty value makes the command a query. A null value throws NullPointerException here.
        if (!value.equals("")) {
            command.append("=");
            command.append(value);
        }

        command.append(CRLF);
        return command.toString();
    }
}
