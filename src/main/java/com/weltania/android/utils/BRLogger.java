/*
 * Writes Android log lines under one fixed tag; d builds its message with String.format, and e and
 * w attach the throwable's stack trace.
 */
package com.weltania.android.utils;

import android.util.Log;

/**
 * 日志
 */
public final class BRLogger {
    private static final String TAG = "Weltania";

    private BRLogger() {
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void e(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    public static void w(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
