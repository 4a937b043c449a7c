// Stand-in for the AppLovin MAX SDK (an ad service: not rebuilt here): what the interstitial and the rewarded
// ad share. A load fills on the next main-looper turn; a show plays the ad through on the next
// turn: displayed, revenue, a click when a test asked for one, the reward for a rewarded ad, hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

abstract class MaxFullscreenAd {
    private final String mUnitId;
    private final MaxAdFormat mFormat;
    private final Activity mActivity;
    private final Map<String, Object> mExtras = new HashMap<>();
    MaxAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private StandInMaxAd mAd;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format, Activity activity) {
        mUnitId = adUnitId;
        mFormat = format;
        mActivity = activity;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        mExtras.put(key, value);
    }

    public boolean isReady() {
        return mAd != null;
    }

    public void loadAd() {
        StandInMaxAd.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                mAd = StandInMaxAd.fill(mActivity, mUnitId, mFormat, mExtras);
                if (mAd != null) {
                    mListener.onAdLoaded(mAd);
                } else {
                    mListener.onAdLoadFailed(mUnitId, StandInMaxAd.error("No Fill"));
                }
            }
        });
    }

    public void showAd() {
        final StandInMaxAd ad = mAd;
        mAd = null;
        StandInMaxAd.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (ad == null || AppLovinSdk.failShow) {
                    mListener.onAdDisplayFailed(ad, StandInMaxAd.error("Display failed"));
                    return;
                }
                mListener.onAdDisplayed(ad);
                MaxRewardedAdListener rewarded = mListener instanceof MaxRewardedAdListener ? (MaxRewardedAdListener) mListener : null;
                if (rewarded != null) {
                    rewarded.onRewardedVideoStarted(ad);
                }
                if (mRevenueListener != null) {
                    mRevenueListener.onAdRevenuePaid(ad);
                }
                if (AppLovinSdk.clickOnShow) {
                    mListener.onAdClicked(ad);
                }
                if (rewarded != null) {
                    rewarded.onRewardedVideoCompleted(ad);
                    rewarded.onUserRewarded(ad, new MaxReward() {
                    });
                }
                // Unlike the real SDK, which reports hidden only once the user closes the ad, this
                // stub reports every event from displayed through hidden in the same main-looper
                // turn, and nothing appears on screen.
                mListener.onAdHidden(ad);
            }
        });
    }
}
