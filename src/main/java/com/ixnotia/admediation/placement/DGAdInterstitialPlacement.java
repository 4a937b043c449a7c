/*
 * Runs one interstitial placement on top of DGAdPlacement, taking ads from two sources:
 * per-platform DGAdInterstitialAdapter instances made by buildAdapter, and an optional
 * DGAdMaxInterstitial built only when a MAX ad unit id is given. Adapter load results go to the
 * placement's cache manager, while a loaded MAX ad is pushed into the shared DGAdCacheDataBase
 * singleton; both paths then report a fill to the placement listener. A show pops a cached
 * adapter, marks it current and shows it, and a dismissal or a MAX display failure clears the
 * current adapter again. Callbacks from both sources become the same listener events.
 */
package com.ixnotia.admediation.placement;

import android.text.TextUtils;

import com.applovin.mediation.MaxError;
import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.max.DGAdMaxAd;
import com.ixnotia.admediation.max.DGAdMaxAdAdapter;
import com.ixnotia.admediation.max.DGAdMaxInterstitial;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdInterstitialPlacement extends DGAdPlacement implements
        DGAdInterstitialAdapter.Listener,
        DGAdMaxAd.Listener {

    /**
     * Set when the shown ad reports a click and reset by showAdapter, so onLeaveApplication can
     * tell whether a click was already sent for the current show.
     */
    private boolean mClicked = false;

    public DGAdInterstitialPlacement(String placementId,
                                     String maxAdUnitId,
                                     String amazonUnitId,
                                     boolean isVideoFormat,
                                     DGAdPlacementListener listener) {
        super(placementId, listener);
        // This runs after super() so that getPlacementData() can be read; the subscription
        // discount from the placement options goes into the MAX ad, and with a null or empty unit
        // id maxAd is not assigned here.
        if (!TextUtils.isEmpty(maxAdUnitId)) {
            double subsDiscount = getPlacementData().getOption().getSubsDiscount();
            maxAd = new DGAdMaxInterstitial(maxAdUnitId, amazonUnitId, isVideoFormat, subsDiscount, this);
        }
    }

    private void showAdapter(final DGAdAdapter adapter) {
        // A missing or invalidated adapter is recorded via DGAdSetting.recordException and nothing
        // is shown, so the current adapter and mClicked keep their old values.
        if (adapter == null || adapter.isInvalidated()) {
            if (adapter == null) {
                DGAdSetting.recordException("DGAdInterstitialPlacement showAdapter:null");
            } else {
                DGAdSetting.recordException("DGAdInterstitialPlacement showAdapter:" + adapter.getPlatform());
            }
            return;
        }
        DGAdLog.d("DGAdInterstitialPlacement showAdapter:%s", adapter.getPlatformId());
        // The click flag is reset before showing so a click from a previous show does not suppress
        // the leave-application click for this one.
        mClicked = false;
        setCurrentAdapter(adapter);
        adapter.showAd();
    }

    @Override
    public void showAD(boolean bidFloorLow) {
        // The bidFloorLow argument is not used: the superclass always gets false, and the ad comes
        // from popCache with no platform filter.
        super.showAD(false);
        showAdapter(popCache());
    }

    @Override
    public void showADByPlatforms(long platforms) {
        super.showADByPlatforms(platforms);
        // Unlike showAD, an empty cache for the requested platforms is only logged and no
        // exception is recorded, because showAdapter is never reached.
        DGAdAdapter adapter = popCache(platforms);
        if (adapter != null) {
            showAdapter(adapter);
        } else {
            DGAdLog.e("showADByPlatforms no cache!");
        }
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An invalidated adapter is reported as a load failure with ADAPTER_NOT_FOUND so the cache
        // manager hears of it, and null is returned in its place.
        if (adapter != null && adapter.isInvalidated()) {
            onInterstitialFailed((DGAdInterstitialAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> platformInfo = getPlatformInfo(platformId);
        return new DGAdInterstitialAdapter(platformId, platformInfo, getAdtype(), this);
    }

    @Override
    public void onInterstitialLoaded(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialLoaded:%s", adapter.getPlatformId());
        getCacheMgr().onAdLoaded(adapter);
        if (mListener != null) {
            mListener.onPlacementFilled(DGAdInterstitialPlacement.this, adapter.getAdInfo());
        }
    }

    @Override
    public void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode error) {
        DGAdLog.v("onInterstitialFailed:%s", adapter.getPlatformId());
        getCacheMgr().onAdFailedToLoad(adapter, error);
    }

    @Override
    public void onInterstitialShown(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialShown:%s", adapter.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementImpression(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onInterstitialClicked(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialClicked:%s", adapter.getPlatformId());
        mClicked = true;
        if (mListener != null) {
            mListener.onPlacementClick(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onLeaveApplication(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onLeaveApplication:%s", adapter.getPlatformId());
        // Example: showAdapter resets mClicked, a click sends onPlacementClick and sets it, and
        // leaving the app then sends nothing more; leaving without a click sends the single click
        // event.
        if (!mClicked) {
            if (mListener != null) {
                mListener.onPlacementClick(this, adapter.getAdInfo(), null);
            }
        }
    }

    @Override
    public void onInterstitialDismissed(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialDismissed:%s", adapter.getPlatformId());
        if (adapter.isSubs()) {
            // 订阅广告关闭后刷新插屏和激励视频的缓存。
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }
        if (mListener != null) {
            mListener.onPlacementDismissed(this, adapter.getAdInfo());
        }
        // Clearing the current adapter after the listener call ends the show started by
        // showAdapter.
        setCurrentAdapter(null);
    }

    @Override
    public void onInterstitialExpired(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialExpired:%s", adapter.getPlatformId());
        getCacheMgr().onCacheExpired(adapter);
    }

    @Override
    public void onRevenuePaid(DGAdInterstitialAdapter adapter) {
        if (mListener != null) {
            mListener.onRevenuePaid(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onAdLoaded(DGAdMaxAd ad) {
        DGAdMaxAdAdapter adapter = ad.getAdapter();
        // MAX ads skip the cache manager used by the adapter callbacks and go into the shared
        // DGAdCacheDataBase.
        DGAdCacheDataBase.getInstance().pushCache(adapter);
        if (mListener != null) {
            mListener.onPlacementFilled(DGAdInterstitialPlacement.this, adapter.getAdInfo());
        }
    }

    @Override
    public void onAdDisplayed(DGAdMaxAd ad) {
        if (mListener != null) {
            DGAdMaxAdAdapter adapter = ad.getAdapter();
            mListener.onPlacementImpression(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onAdHidden(DGAdMaxAd ad) {
        if (mListener != null) {
            DGAdMaxAdAdapter adapter = ad.getAdapter();
            mListener.onPlacementDismissed(this, adapter.getAdInfo());
        }
        setCurrentAdapter(null);
    }

    @Override
    public void onAdClicked(DGAdMaxAd ad) {
        if (mListener != null) {
            DGAdMaxAdAdapter adapter = ad.getAdapter();
            mListener.onPlacementClick(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {

    }

    @Override
    public void onAdDisplayFailed(DGAdMaxAd ad, MaxError error) {
        // A MAX ad that fails to display is handled as a dismissal, so the listener gets
        // onPlacementDismissed and the current adapter is cleared.
        onAdHidden(ad);
    }

    @Override
    public void onRevenuePaid(DGAdMaxAd ad) {
        if (mListener != null) {
            DGAdMaxAdAdapter adapter = ad.getAdapter();
            mListener.onRevenuePaid(DGAdInterstitialPlacement.this, adapter.getAdInfo(), null);
        }
    }
}
