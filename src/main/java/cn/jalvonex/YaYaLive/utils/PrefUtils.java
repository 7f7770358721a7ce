/*
 * Reads and writes boolean values in the private "config" preferences file; GuideActivity stores
 * its seen flag here.
 */
package cn.jalvonex.YaYaLive.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置（SharedPreferences 文件 "config"），如是否已经看过引导页
 */
public class PrefUtils {

    private static final String PREF_NAME = "config";

    /**
     * Returns defValue when the key has never been written.
     */
    public static boolean getBoolean(String key, boolean defValue, Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value, Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread and returns only after the write.
        sp.edit().putBoolean(key, value).commit();
    }
}
