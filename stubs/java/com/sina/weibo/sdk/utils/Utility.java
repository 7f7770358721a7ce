/*
 * Stand-in for the Sina Weibo share SDK, which no package registry serves. Not the vendor's code:
 * written from this app's callers, with only the members they use.
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public final class Utility {

    private Utility() {
    }

    /** A fresh random id. */
    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
