/*
 * Sends a caught exception, with its stack trace, to Android's error log under the tag VVPortal.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

public final class ErrorLogger {
    private static final String TAG = "VVPortal";

    private ErrorLogger() {
    }

    public static void log(Exception e) {
        Log.e(TAG, "caught exception", e);
    }
}
