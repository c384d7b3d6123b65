// Stand-in for the PT tracker library's FtpClient (not available): written from its callers.
package com.pt.ws;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Downloads a firmware file from an ftp:// URL through Java's own URL handler. */
public class FtpClient {
    public byte[] getFile(String url, PtError err) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            err.set(-1, e.toString());
            return null;
        }
    }
}
