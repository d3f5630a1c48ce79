package com.beldevio.android.appexe.config;

/**
 * Process-wide debug switch. Off unless set.
 */
public final class DebugConfig {

    /** Remote-server records are filled from the page values before they are sent. */
    public static boolean debugEnabled;

    private DebugConfig() {
    }
}
