package com.ixnotia.admediation.common;

import android.util.Log;

import java.util.Locale;

/**
 * Mediation log, tag "DGAd". The message is a printf format only when args are given, so raw text
 * with a '%' is written as is.
 */
public class DGAdLog {
    private static final String TAG = "DGAd";

    public static void v(String fmt, Object... args) {
        Log.v(TAG, format(fmt, args));
    }

    public static void d(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void w(String fmt, Object... args) {
        Log.w(TAG, format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    static String format(String fmt, Object... args) {
        // With no args a null message is written as "null", and a '%' in the text stays as it is.
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        // Locale.US gives the same digits and decimal point whatever the device locale is.
        return String.format(Locale.US, fmt, args);
    }
}
