/*
 * Reports a device as rooted when Build.TAGS contains "test-keys" or when executing su starts a
 * process.
 */
package com.beldevio.android.appexe.core;

import android.os.Build;

public class RootDetector {
    /**
     * True when exec returns a process, whatever its exit result; the process is destroyed at once
     * and any exception gives false.
     */
    private boolean tryExec(final String command) {
        boolean status = false;
        try {
            Process process = Runtime.getRuntime().exec(command);
            status = true;
            process.destroy();
        } catch (Exception localException) {

        }
        return status;
    }

    private boolean hasSuBinary() {
        return this.tryExec("su");
    }

    private boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    public boolean isRooted() {
        return this.hasTestKeys() || this.hasSuBinary() || this.hasTestKeys();
    }
}
