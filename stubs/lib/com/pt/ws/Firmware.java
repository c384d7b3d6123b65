// Stand-in for the PT tracker library's Firmware (not available): written from its callers.
package com.pt.ws;

/** One entry of the firmware service's list: a file to push to a tracker. */
public class Firmware {
    public String model;
    public String versionLabel;
    public int versionLevel;
    /** host/path of the file (read as http), or a full ftp:// URL. */
    public String url;
    /** File type sent with the transfer start (TrackerManager.FT_CTRL or FT_BLE). */
    public long type;
}
