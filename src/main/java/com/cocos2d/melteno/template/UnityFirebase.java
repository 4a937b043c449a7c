/*
 * Static calls forward analytics events to the FirebaseAnalytics instance for the app context, and
 * crash keys and caught exceptions to the FirebaseCrashlytics singleton; nothing is stored here.
 */
package com.cocos2d.melteno.template;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

/**
 * Static bridge to Firebase Analytics and Crashlytics.
 */
public class UnityFirebase {

    /**
     * Params may be null for an event without parameters.
     */
    public static void logEvent(String name, Bundle params) {
        // Needs Utils.setContext to have run first, as getContext returns null until then.
        FirebaseAnalytics.getInstance(Utils.getContext()).logEvent(name, params);
    }

    public static void setCrashlyticsCustomKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setCrashlyticsCustomKeys(Map<String, String> keys) {
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            // Each entry becomes its own key through the single-key call, so an empty map sets
            // nothing.
            setCrashlyticsCustomKey(entry.getKey(), entry.getValue());
        }
    }

    public static void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
