// Stand-in for the Unity Ads SDK (an ad service: not rebuilt here). Init, load and show answer on the next
// main-looper turn: init needs a game id, a load fills its placement, a show plays a loaded
// placement through (start, a click when a test asked for one, complete). The public static
// switches let a test make loads answer no-fill or shows fail (default: fill, show, no click).
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum UnityAdsInitializationError { INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, NO_FILL }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { COMPLETED }

    public static boolean noFill = false;
    public static boolean failShow = false;
    public static boolean clickOnShow = false;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Set<String> sLoaded = new HashSet<>();
    private static String sGameId;

    public static boolean isInitialized() {
        return sGameId != null;
    }

    /**
     * testMode is only logged here. Unity Ads serves test ads in test mode.
     */
    public static void initialize(Context context, final String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
        Log.d("UnityAds", "initialize " + gameId + (testMode ? " (test mode)" : ""));
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (gameId == null || gameId.isEmpty()) {
                    listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "no game id");
                } else {
                    sGameId = gameId;
                    listener.onInitializationComplete();
                }
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!isInitialized()) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
                } else if (noFill || placementId == null || placementId.isEmpty()) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill");
                } else {
                    sLoaded.add(placementId);
                    listener.onUnityAdsAdLoaded(placementId);
                }
            }
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (failShow || !sLoaded.remove(placementId)) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not ready");
                    return;
                }
                listener.onUnityAdsShowStart(placementId);
                if (clickOnShow) {
                    listener.onUnityAdsShowClick(placementId);
                }
                // This is always COMPLETED. Unity Ads also reports SKIPPED when the user skips.
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }
}
