package com.beldevio.android.appexe.utils;

import android.util.Log;

/**
 * Static logging helpers that write to {@link android.util.Log}. Each (tag, message) method writes one
 * line at its level; each Throwable method writes the throwable's message and stack trace under the
 * tag {@link #TAG}. A null message is written as "null".
 */
public final class Logger {

    /** Tag of the lines written by the Throwable methods. */
    public static final String TAG = "appexe";

    private Logger() {
    }

    private static String text(String msg) {
        return String.valueOf(msg);
    }

    private static String message(Throwable t) {
        return t == null ? "null" : String.valueOf(t.getMessage());
    }

    /** Writes a debug line. */
    public static void debug(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    /** Writes a debug line. */
    public static void log(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    /** Writes an info line. */
    public static void info(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    /** Writes an error line. */
    public static void error(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    /** Writes a warning line. */
    public static void warn(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    /** Writes a verbose line. */
    public static void verbose(String tag, String msg) {
        Log.v(tag, text(msg));
    }

    /** Writes a verbose line. */
    public static void trace(String tag, String msg) {
        Log.v(tag, text(msg));
    }

    /** Writes a debug line. */
    public static void f(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    /** Writes a debug line. */
    public static void logDebug(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    /** Writes an info line. */
    public static void logInfo(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    /** Writes a warning line. */
    public static void logWarning(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    /** Writes an error line. */
    public static void logError(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    /** Writes the throwable and its stack trace as an error. */
    public static void logException(Throwable t) {
        Log.e(TAG, message(t), t);
    }

    /** Writes the throwable and its stack trace as an error. */
    public static void error(Throwable t) {
        Log.e(TAG, message(t), t);
    }

    /** Writes the throwable and its stack trace as an error. */
    public static void e(Throwable t) {
        Log.e(TAG, message(t), t);
    }

    /** Writes the throwable and its stack trace as an error. */
    public static void logError(Throwable t) {
        Log.e(TAG, message(t), t);
    }

    /** Writes the throwable and its stack trace as a warning. */
    public static void warn(Throwable t) {
        Log.w(TAG, message(t), t);
    }

    /** Writes the throwable and its stack trace as a debug line. */
    public static void debug(Throwable t) {
        Log.d(TAG, message(t), t);
    }
}
