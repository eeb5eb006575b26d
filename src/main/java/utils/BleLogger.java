/*
 * Sends the BLE library's messages to the Android log under one tag, at debug, info or error
 * level.
 */
package utils;

import android.util.Log;

/** The BLE library's log. */
public final class BleLogger {
    private static final String TAG = "BleLogger";

    private BleLogger() {}

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
