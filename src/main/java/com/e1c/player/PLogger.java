/*
 * Writes each message to logcat at debug level under one tag.
 */
package com.e1c.player;

import android.util.Log;

public class PLogger {

    private static final String TAG = "piodevice";

    public static void write(String message) {
        Log.d(TAG, message);
    }
}
