package com.netease.nis.basesdk;

import android.util.Log;

/**
 * Log output of the detector. Debug and info lines are written only in debug mode; errors always.
 */
public class Logger {
    private static final String TAG = "AliveDetector";
    /**
     * Off until setDebugMode(true). It is static, so it covers every Logger call in the process.
     */
    private static boolean debugMode;

    public static void setDebugMode(boolean debugMode) {
        Logger.debugMode = debugMode;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debugMode) {
            Log.i(tag, msg);
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        // Errors skip the debugMode check so they always reach the log.
        Log.e(tag, msg);
    }
}
