/*
 * Holds one process-wide boolean switch, false until setEnabled changes it.
 */
package com.le.util;

public final class DebugFlag {
    private static boolean enabled = false;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
