package com.velbevik.tools;

/**
 * Error lines of the download code in the device log.
 */
public final class Log {

    private static final String TAG = "Velbevik";

    private Log() {
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
