// Stand-in for the AppLovin MAX SDK (an ad service: not rebuilt here): a MAX banner view. Each loadAd fills on
// the next main-looper turn (loaded, then its revenue); a tap on the view is the ad's click.
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String mUnitId;
    private final Map<String, Object> mExtras = new HashMap<>();
    private MaxAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private StandInMaxAd mAd;
    private boolean mDestroyed = false;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        mUnitId = adUnitId;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAd != null && mListener != null) {
                    mListener.onAdClicked(mAd);
                }
            }
        });
    }

    public void setListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        mExtras.put(key, value);
    }

    /**
     * Each call fills once. Unlike MAX banners, which refresh on their own by default, this view
     * never reloads unless loadAd() is called again.
     */
    public void loadAd() {
        StandInMaxAd.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                StandInMaxAd ad = StandInMaxAd.fill(getContext(), mUnitId, MaxAdFormat.BANNER, mExtras);
                if (ad == null) {
                    mListener.onAdLoadFailed(mUnitId, StandInMaxAd.error("No Fill"));
                    return;
                }
                mAd = ad;
                // A filled banner shows as a plain blue-grey strip.
                setBackgroundColor(0xFF607D8B);
                mListener.onAdLoaded(ad);
                if (mRevenueListener != null) {
                    mRevenueListener.onAdRevenuePaid(ad);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mAd = null;
    }
}
