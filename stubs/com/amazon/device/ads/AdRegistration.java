// Stand-in for Amazon Publisher Services (DTB; an ad service: not rebuilt here): the app's registration with
// its Amazon app key; bids are answered only once it is registered.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration sInstance;

    private final String mAppKey;

    private AdRegistration(String appKey) {
        mAppKey = appKey;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (sInstance == null || !sInstance.mAppKey.equals(appKey)) {
            sInstance = new AdRegistration(appKey);
        }
        return sInstance;
    }

    public static boolean isInitialized() {
        return sInstance != null && !sInstance.mAppKey.isEmpty();
    }
}
