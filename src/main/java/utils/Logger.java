/*
 * Writes the scan receiver's errors to the Android log under one fixed tag.
 */
package utils;

import android.util.Log;

/** The scan receiver's log. */
public final class Logger {
    private static final String TAG = "BleScan";

    private Logger() {}

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
