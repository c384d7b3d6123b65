// Stand-in for the PT tracker library's TLog (not available): written from its callers.
package com.pt;

import android.util.Log;

/** The tracker library's log: one line per call, written to Android's log under the caller's tag. */
public class TLog {
    public static void v(String tag, String msg) { Log.v(tag, msg); }
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
}
