// Stand-in for the PT tracker library's Uart (not available): written from its callers.
package com.pt.sdk;

import java.util.UUID;

/** The tracker's BLE UART service: text frames on RX (written) and TX (notified); binary file data on RX_BIN/TX_BIN. */
public class Uart {
    public static final UUID RX_SERVICE_UUID = UUID.fromString("7a1f0001-3c4e-4b8a-9d2e-5f6a7b8c9d0e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("7a1f0002-3c4e-4b8a-9d2e-5f6a7b8c9d0e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("7a1f0003-3c4e-4b8a-9d2e-5f6a7b8c9d0e");
    public static final UUID RX_BIN_CHAR_UUID = UUID.fromString("7a1f0004-3c4e-4b8a-9d2e-5f6a7b8c9d0e");
    public static final UUID TX_BIN_CHAR_UUID = UUID.fromString("7a1f0005-3c4e-4b8a-9d2e-5f6a7b8c9d0e");
}
