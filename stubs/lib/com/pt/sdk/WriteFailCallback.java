// Stand-in for the PT tracker library's WriteFailCallback (not available): written from its callers.
package com.pt.sdk;

import no.nordicsemi.android.ble.callback.FailCallback;

/** Told when a BLE write fails; a failed USB serial write throws IOException instead. */
public interface WriteFailCallback extends FailCallback {
}
