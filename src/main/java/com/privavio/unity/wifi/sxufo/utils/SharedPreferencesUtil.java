/*
 * Static key/value access over one SharedPreferences file. getInstance opens the file and replaces
 * the shared sp, so it must be called before putData or getData, and every later call works on the
 * most recently opened file.
 */
package com.privavio.unity.wifi.sxufo.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置文件读写，值的类型由默认值或存入的值决定
 */
public class SharedPreferencesUtil {

    private static SharedPreferencesUtil util;
    private static SharedPreferences sp;

    private SharedPreferencesUtil(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstance(Context context, String name) {
        util = new SharedPreferencesUtil(context, name);
        return util;
    }

    public static void putData(String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        // Booleans and Integers keep their type; anything else is stored as its String.valueOf
        // text, so a Long 5L becomes "5".
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * The type of defaultValue picks the getter, so callers must pass the same type they stored;
     * an Integer default returns an Integer, which callers cast with (int).
     */
    public static Object getData(String key, Object defaultValue) {
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        }
        return sp.getString(key, String.valueOf(defaultValue));
    }
}
