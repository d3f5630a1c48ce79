package com.beldevio.android.appexe.config;

/**
 * Process-wide switches read by actions and controls. All are off unless set.
 */
public final class AppSettings {

    /** Map scopes are shown and removed without a network connection. */
    public static boolean offlineMode;

    /** A map location holding a placeholder is resolved against the page data before it is geocoded. */
    public static boolean directVariableResolution;

    /** An image URL holding a placeholder is resolved against the current page data. */
    public static boolean resolveRelativeUrls;

    private AppSettings() {
    }
}
