// Stand-in for the PT tracker library's CHFirmwareMgt (not available): written from its callers.
package com.pt.ws;

import java.util.List;

/** Firmware lookup for trackers named HOS...: by tracker info alone, on the service's "ch" list. */
public class CHFirmwareMgt {
    public static List<Firmware> get(TrackerInfo ti, PtError err) {
        return FirmwareMgt.list(FirmwareMgt.url("ch/firmware"), ti, err);
    }
}
