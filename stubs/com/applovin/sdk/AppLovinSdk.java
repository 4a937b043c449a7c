// Stand-in for the AppLovin MAX SDK (an ad service: not rebuilt here): SDK setup. Ads load only after
// initializeSdk(). The public static switches let a test make every MAX ad answer no-fill, fail
// its show, or be clicked by the user while it shows (default: fill, show, no click).
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    public static boolean noFill = false;
    public static boolean failShow = false;
    public static boolean clickOnShow = false;

    private static AppLovinSdk sInstance;

    private final AppLovinSdkSettings mSettings = new AppLovinSdkSettings();
    private boolean mInitialized = false;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public AppLovinSdkSettings getSettings() {
        return mSettings;
    }

    /**
     * This completes at once, within the call. The real SDK finishes initializing asynchronously.
     */
    public void initializeSdk() {
        mInitialized = true;
        Log.i("AppLovinSdk", "initialized, settings " + mSettings.getExtraParameters());
    }

    public boolean isInitialized() {
        return mInitialized;
    }
}
