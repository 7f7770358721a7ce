/*
 * touch reads the static weak reference, if set, and discards the result.
 */
package com.le.util;

import java.lang.ref.WeakReference;

public final class ReferenceHolder {
    private static WeakReference ref = null;

    public static void touch() {
        if (ref != null)
            ref.get();
    }
}
