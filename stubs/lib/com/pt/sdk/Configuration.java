// Stand-in for the PT tracker library's Configuration (not available): written from its callers.
package com.pt.sdk;

import java.util.HashMap;
import java.util.Map;

/** Tunable integer properties of the library, by name (e.g. "uart.kk.throttle"); unset names read null. */
public class Configuration {
    public static final Map<String, Integer> mIntProps = new HashMap<>();
}
