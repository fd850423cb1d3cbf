/*
 * Sends info and error messages to the Android log under the tag infoc.
 */
package com.cm.base.infoc.util;

public final class Log {

    private static final String TAG = "infoc";

    public static void info(final String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void error(final String msg) {
        android.util.Log.e(TAG, msg);
    }
}
