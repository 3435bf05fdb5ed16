/*
 * Sends debug, warning and error lines to android.util.Log under the tag "AdSdk".
 */
package com.veltatra.client.ads.internals.utils;

import android.util.Log;

/**
 * Logs under one tag.
 */
public class AdLog {
    private static final String TAG = "AdSdk";

    public static void debug(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg, Throwable throwable) {
        Log.e(TAG, String.valueOf(msg), throwable);
    }
}
