package com.zenbevio.melteno;

import android.content.Context;
import android.content.SharedPreferences;

import com.cocos2d.melteno.template.Utils;

import java.util.Calendar;

/**
 * Static key/value store over one SharedPreferences file of the application context. A daily key
 * keeps its value for the current local day only: on a later day it reads as the default.
 */
public class UserPrefs {
    /**
     * Renaming this file orphans every value already stored.
     */
    private static final String PREFS_NAME = "UserPrefs";
    // A daily key stores the local day it was written on under the key plus this suffix.
    private static final String kDaySuffix = ".day";

    private static SharedPreferences prefs() {
        return Utils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True for any stored value, including a stored false.
     */
    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        // apply() persists asynchronously; the new value is readable at once.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        // A key stored as another type throws ClassCastException here.
        return prefs().getInt(key, defaultValue);
    }

    public static void setIntegerForKey(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLongForKey(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void setLongForKey(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * Doubles are stored as their long bits, so every value reads back exactly.
     */
    public static double getDoubleForKey(String key, double defaultValue) {
        // The default goes through the same bit conversion, so it reads back unchanged. A double
        // key must not be read with getIntegerForKey.
        return Double.longBitsToDouble(prefs().getLong(key, Double.doubleToRawLongBits(defaultValue)));
    }

    public static void setDoubleForKey(String key, double value) {
        prefs().edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    // The local calendar day, e.g. 2024045 for 14 February 2024.
    private static int today() {
        Calendar c = Calendar.getInstance();
        // The day of year is at most 366, so values increase across years: 31 December 2023 gives
        // 2023365, below 2024001.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isToday(String key) {
        // A key never marked reads 0, which today() never returns, so it counts as not today.
        return prefs().getInt(key + kDaySuffix, 0) == today();
    }

    // An editor that marks the daily key as written today.
    private static SharedPreferences.Editor editDaily(String key) {
        // The day mark and the value go in one editor, so one apply writes both.
        return prefs().edit().putInt(key + kDaySuffix, today());
    }

    public static int getIntegerForKeyDaily(String key, int defaultValue) {
        // Yesterday's value stays stored and contains(key) is still true, but it reads as the
        // default.
        return isToday(key) ? prefs().getInt(key, defaultValue) : defaultValue;
    }

    /**
     * Adds to today's value; the first add of a day starts from 0.
     */
    public static void addIntegerForKeyDaily(String key, int value) {
        // For example, 3 yesterday plus an add of 1 today stores 1.
        editDaily(key).putInt(key, getIntegerForKeyDaily(key, 0) + value).apply();
    }

    public static boolean getBoolForKeyDaily(String key, boolean defaultValue) {
        return isToday(key) ? prefs().getBoolean(key, defaultValue) : defaultValue;
    }

    public static void setBoolForKeyDaily(String key, boolean value) {
        editDaily(key).putBoolean(key, value).apply();
    }
}
