/*
 * Logcat helper: every line names the tag, the method it comes from and the message.
 */
package com.lannodex.commons;

import android.util.Log;

public class KBMLog {

    public static void d(String tag, String where, String message) {
        Log.d(tag, where + ": " + message);
    }

    public static void i(String tag, String where, String message) {
        Log.i(tag, where + ": " + message);
    }

    public static void w(String tag, String where, String message) {
        Log.w(tag, where + ": " + message);
    }

    public static void e(String tag, String where, String message) {
        Log.e(tag, where + ": " + message);
    }
}
