// Stand-in for the PT tracker library's TrackerInfo (not available): written from its callers.
package com.pt.ws;

/** What a tracker says about itself in its SIF frame: serial number, product and firmware versions. */
public class TrackerInfo {
    public String SN;
    public String product;
    /** Main (tracker) firmware version. */
    public VersionInfo mvi;
    /** BLE module firmware version. */
    public VersionInfo bvi;

    public static class VersionInfo {
        /** Version as shown, e.g. "2.4.1". */
        public String text;
        /** Version as a number that grows with every release (the firmware service compares it). */
        public int level;

        public VersionInfo(String text, int level) {
            this.text = text;
            this.level = level;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
