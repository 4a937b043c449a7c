/*
 * Adapts Unity Ads to the rewarded video custom event the same way the interstitial does, and
 * reuses its static initialize and valueOf helpers, so both share one Unity SDK start. Load and
 * show callbacks from Unity arrive on this instance. They are forwarded to the stored listener
 * until onInvalidate clears it; after that they are dropped.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

/**
 * Unity Ads rewarded video: the platform info's platform_app_id is the Unity game id and
 * platform_zone_id the Unity placement. The reward is earned when the video completes.
 */
public class UnityRewardedVideo extends DGAdRewardedVideoCustomEvent
        implements IUnityAdsLoadListener, IUnityAdsShowListener {

    private CustomEventRewardedVideoListener mListener = null;
    private String mZoneId = null;

    @Override
    public void loadRewardedVideo(Context context, Map<String, Object> serverExtras, CustomEventRewardedVideoListener listener) {
        // Set before initialize because, with the SDK already running, the load can start within
        // this call.
        mListener = listener;
        mZoneId = UnityInterstitial.valueOf(serverExtras, DGAdConfig.PLACEMENT_ID_UNITY);
        UnityInterstitial.initialize(context, serverExtras, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                // No load starts if the event was invalidated during SDK startup.
                if (mListener != null) {
                    UnityAds.load(mZoneId, UnityRewardedVideo.this);
                }
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                DGAdLog.w("Unity Ads init failed: %s %s", error, message);
                if (mListener != null) {
                    mListener.onRewardedVideoLoadFailure(DGAdErrorCode.UNSPECIFIED);
                }
            }
        });
    }

    @Override
    public void showVideo() {
        UnityAds.show(DGAdUtils.getActivity(), mZoneId, this);
    }

    @Override
    public void onInvalidate() {
        mListener = null;
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        if (mListener != null) {
            mListener.onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        if (mListener != null) {
            // NO_FILL is passed through; any other load error becomes UNSPECIFIED.
            mListener.onRewardedVideoLoadFailure(error == UnityAds.UnityAdsLoadError.NO_FILL ? DGAdErrorCode.NO_FILL : DGAdErrorCode.UNSPECIFIED);
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        DGAdLog.w("UnityRewardedVideo show failed: %s %s", error, message);
        if (mListener != null) {
            // Every show error is reported with the single VIDEO_PLAYBACK_ERROR code; this
            // callback sends no close.
            mListener.onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        if (mListener != null) {
            mListener.onRewardedVideoStarted();
        }
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        if (mListener != null) {
            mListener.onRewardedVideoClicked();
        }
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        if (mListener != null) {
            // A skipped or otherwise unfinished show reaches only the close below, so no reward is
            // reported for it.
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                mListener.onRewardedVideoCompleted();
            }
            // The close comes after completion, so the listener already knows of the reward when
            // the video closes.
            mListener.onRewardedVideoClosed();
        }
    }
}
