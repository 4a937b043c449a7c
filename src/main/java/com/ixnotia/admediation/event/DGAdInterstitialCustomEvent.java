package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Base of an interstitial network integration, built by name through DGAdInterstitialFactory
 * (e.g. com.ixnotia.admediation.UnityInterstitial) and driven by DGAdInterstitialAdapter.
 */
public abstract class DGAdInterstitialCustomEvent {

    /**
     * How an integration reports one ad's load, show and close back to the adapter that drives it.
     */
    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(DGAdErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialClicked();

        void onLeaveApplication();

        /**
         * Reported once the ad's screen is closed.
         */
        void onInterstitialDismissed();
    }

    /**
     * Loads one ad with the platform's info from the placement config.
     */
    public abstract void loadInterstitial(Context context, Map<String, Object> serverExtras, CustomEventInterstitialListener listener);

    public abstract void showInterstitial();

    /**
     * Releases the ad; no event is reported after this.
     */
    public abstract void onInvalidate();
}
