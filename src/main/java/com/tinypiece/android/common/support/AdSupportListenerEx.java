package com.tinypiece.android.common.support;

/**
 * Ad events with the ad's details, for analytics. The string is the placement's token.
 */
public interface AdSupportListenerEx {
    void onAdImpression(String adType, ADSupport.AdInfo adInfo);

    /**
     * The only event here keyed by placement rather than ad type.
     */
    void onAdRewarded(String placement, ADSupport.AdInfo adInfo);

    void onAdDidClick(String adType, ADSupport.AdInfo adInfo);

    void onAdDidDismiss(String adType, ADSupport.AdInfo adInfo);

    /**
     * Carries the ad's details only, with no string.
     */
    void onRevenuePaid(ADSupport.AdInfo adInfo);
}
