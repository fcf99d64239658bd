/*
 * Gates Android logging under one tag by a bitmask of enabled levels set through setLogLevel.
 */
package com.dorrinex.purchasing;

import android.util.Log;

public final class LogUtils {
    private static final String TAG = "PurchasingModule";
    /**
     * Starts at 0, so nothing is logged until setLogLevel is called.
     */
    private static int logLevel;
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Flags combine with OR: setLogLevel(LogWarn | LogError), which is 0x0C, enables w and e while
     * d, i and wtf stay silent.
     */
    static final int LogDebug = 0x01;
    static final int LogInfo = 0x02;
    static final int LogWarn = 0x04;
    static final int LogError = 0x08;
    static final int LogFatal = 0x10;

    public static void d(String message) {
        if ((logLevel & LogDebug) != 0) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        if ((logLevel & LogInfo) != 0) {
            Log.i(TAG, message);
        }
    }

    public static void w(String message) {
        if ((logLevel & LogWarn) != 0) {
            Log.w(TAG, message);
        }
    }

    public static void e(String message) {
        if ((logLevel & LogError) != 0) {
            Log.e(TAG, message);
        }
    }

    public static void wtf(String message) {
        if ((logLevel & LogFatal) != 0) {
            Log.wtf(TAG, message);
        }
    }
}
