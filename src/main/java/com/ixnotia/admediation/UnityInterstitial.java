/*
 * Adapts Unity Ads to the interstitial custom event. loadInterstitial starts the shared SDK when
 * needed and then loads the zone, and this instance receives Unity's load and show callbacks and
 * turns them into calls on the stored listener. That listener field is the only gate: onInvalidate
 * clears it, so any later Unity callback is dropped, including a pending initialization result.
 * The rewarded video event reuses the static initialize and valueOf helpers.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

/**
 * Unity Ads interstitial: the platform info's platform_app_id is the Unity game id and
 * platform_zone_id the Unity placement. A click opens the advertised app, so it also counts as
 * leaving the app; a show that fails ends like a dismissed ad.
 */
public class UnityInterstitial extends DGAdInterstitialCustomEvent
        implements IUnityAdsLoadListener, IUnityAdsShowListener {

    private CustomEventInterstitialListener mListener = null;
    private String mZoneId = null;

    @Override
    public void loadInterstitial(Context context, Map<String, Object> serverExtras, CustomEventInterstitialListener listener) {
        // Stored before initializing, because the initialization callback runs at once, inside
        // this call, when the SDK is already up.
        mListener = listener;
        mZoneId = valueOf(serverExtras, DGAdConfig.PLACEMENT_ID_UNITY);
        initialize(context, serverExtras, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                // Skips the load when the event was invalidated while the SDK was starting.
                if (mListener != null) {
                    UnityAds.load(mZoneId, UnityInterstitial.this);
                }
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                DGAdLog.w("Unity Ads init failed: %s %s", error, message);
                if (mListener != null) {
                    mListener.onInterstitialFailed(DGAdErrorCode.UNSPECIFIED);
                }
            }
        });
    }

    /**
     * Starts Unity Ads with the platform info's game id, unless it runs already.
     */
    static void initialize(Context context, Map<String, Object> serverExtras, IUnityAdsInitializationListener listener) {
        if (UnityAds.isInitialized()) {
            // Answers synchronously on the caller's thread, so the caller gets the result before
            // initialize returns.
            listener.onInitializationComplete();
        } else {
            UnityAds.initialize(context, valueOf(serverExtras, DGAdConfig.PLATFORM_APP_ID), DGAdSetting.isTestAdModel(), listener);
        }
    }

    static String valueOf(Map<String, Object> serverExtras, String key) {
        // A null map or a missing key gives null, and other values are turned into text, so an
        // Integer 123 becomes "123".
        Object value = serverExtras != null ? serverExtras.get(key) : null;
        return value != null ? String.valueOf(value) : null;
    }

    @Override
    public void showInterstitial() {
        // Shows on the current activity from DGAdUtils, with the zone remembered at load; this
        // instance receives the show callbacks.
        UnityAds.show(DGAdUtils.getActivity(), mZoneId, this);
    }

    @Override
    public void onInvalidate() {
        mListener = null;
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        if (mListener != null) {
            mListener.onInterstitialLoaded();
        }
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        if (mListener != null) {
            // Only NO_FILL keeps its meaning; every other Unity load error is reported as
            // UNSPECIFIED.
            mListener.onInterstitialFailed(error == UnityAds.UnityAdsLoadError.NO_FILL ? DGAdErrorCode.NO_FILL : DGAdErrorCode.UNSPECIFIED);
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        DGAdLog.w("UnityInterstitial show failed: %s %s", error, message);
        if (mListener != null) {
            mListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        if (mListener != null) {
            mListener.onInterstitialShown();
        }
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        if (mListener != null) {
            mListener.onInterstitialClicked();
            mListener.onLeaveApplication();
        }
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        if (mListener != null) {
            // Reported as dismissed for every completion state, skipped and completed alike.
            mListener.onInterstitialDismissed();
        }
    }
}
