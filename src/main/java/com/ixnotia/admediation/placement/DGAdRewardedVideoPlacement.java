/*
 * Runs one rewarded-video placement on top of DGAdPlacement in the same way as the interstitial
 * placement. Per-platform DGAdRewardedVideoAdapter instances from buildAdapter report loads to the
 * cache manager, and an optional DGAdMaxRewardedVideo pushes its loaded ad into the shared
 * DGAdCacheDataBase. showAD and showADByPlatforms pop a cached adapter, mark it current and show
 * it; a close, a playback error or a MAX display failure clears the current adapter. Beyond the
 * interstitial events, the listener also hears about failed and finished playback, which for MAX
 * ads is signalled by the user reward callback.
 */
package com.ixnotia.admediation.placement;

import android.text.TextUtils;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.max.DGAdMaxAd;
import com.ixnotia.admediation.max.DGAdMaxAdAdapter;
import com.ixnotia.admediation.max.DGAdMaxRewardedVideo;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdRewardedVideoPlacement extends DGAdPlacement implements
        DGAdRewardedVideoAdapter.Listener,
        DGAdMaxRewardedVideo.Listener {

    /**
     * Reset in showAdapter before each show and set when the shown adapter reports a click.
     */
    private boolean mClicked = false;

    public DGAdRewardedVideoPlacement(String placementId,
                                      String maxAdUnitId,
                                      String amazonUnitId,
                                      DGAdPlacementListener listener) {
        super(placementId, listener);
        // The MAX ad is only created when a MAX ad unit id is given; unlike the interstitial, no
        // isVideoFormat flag is passed.
        if (!TextUtils.isEmpty(maxAdUnitId)) {
            // The subscription discount is read from the placement options, which is only possible
            // once super() has run.
            double subsDiscount = getPlacementData().getOption().getSubsDiscount();
            maxAd = new DGAdMaxRewardedVideo(maxAdUnitId, amazonUnitId, subsDiscount, this);
        }
    }

    private void showAdapter(final DGAdAdapter adapter) {
        // A null or invalidated adapter is logged via DGAdSetting.recordException, with its
        // platform where there is one, and the show is dropped without touching the current
        // adapter.
        if (adapter == null || adapter.isInvalidated()) {
            if (adapter == null) {
                DGAdSetting.recordException("DGAdRewardedVideoPlacement showAdapter:null");
            } else {
                DGAdSetting.recordException("DGAdRewardedVideoPlacement showAdapter:" + adapter.getPlatform());
            }
            return;
        }
        DGAdLog.d("DGAdRewardedVideoPlacement showAdapter:%s", adapter.getPlatformId());
        mClicked = false;
        setCurrentAdapter(adapter);
        adapter.showAd();
    }

    @Override
    public void showAD(boolean bidFloorLow) {
        // bidFloorLow is ignored and false is passed up; a null from popCache ends in
        // showAdapter's recordException path.
        super.showAD(false);
        showAdapter(popCache());
    }

    @Override
    public void showADByPlatforms(long platforms) {
        super.showADByPlatforms(platforms);
        // When no cached adapter matches the platform mask, only an error log is written and no
        // show happens.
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
        // An invalidated adapter is fed back as a load failure with ADAPTER_NOT_FOUND, which hands
        // it to the cache manager, and the caller gets null.
        if (adapter != null && adapter.isInvalidated()) {
            onRewardedVideoLoadFailure((DGAdRewardedVideoAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> platformInfo = getPlatformInfo(platformId);
        return new DGAdRewardedVideoAdapter(platformId, platformInfo, getAdtype(), DGAdRewardedVideoPlacement.this);
    }

    @Override
    public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoLoadSuccess:%s", adapter.getPlatformId());
        // The cache manager is updated before the listener is called, so the fill report follows
        // the cache update.
        getCacheMgr().onAdLoaded(adapter);
        if (mListener != null) {
            mListener.onPlacementFilled(DGAdRewardedVideoPlacement.this, adapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode error) {
        DGAdLog.v("onRewardedVideoLoadFailure:%s error:%s", adapter.getPlatformId(), error);
        getCacheMgr().onAdFailedToLoad(adapter, error);
    }

    @Override
    public void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoStarted:%s", adapter.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementImpression(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode error) {
        DGAdLog.v("onRewardedVideoPlaybackError:%s error:%s", adapter.getPlatformId(), error);
        // A playback error ends the show the way a close does: subscription ads trigger the cache
        // refresh, the listener hears onRewardedAdDidFailToPlay rather than a dismissal, and the
        // current adapter is cleared.
        if (adapter.isSubs()) {
            // 订阅广告播放失败后刷新插屏和激励视频的缓存。
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }
        if (mListener != null) {
            mListener.onRewardedAdDidFailToPlay(this, adapter.getAdInfo());
        }
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoClicked:%s", adapter.getPlatformId());
        mClicked = true;
        if (mListener != null) {
            mListener.onPlacementClick(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoClosed:%s", adapter.getPlatformId());
        if (adapter.isSubs()) {
            // 订阅广告关闭后刷新插屏和激励视频的缓存。
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }
        if (mListener != null) {
            mListener.onPlacementDismissed(this, adapter.getAdInfo());
        }
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoCompleted:%s", adapter.getPlatformId());
        if (mListener != null) {
            // Completion of an adapter ad is reported through onRewardedAdPlayCompleted; for MAX
            // ads the same event comes from onUserRewarded.
            mListener.onRewardedAdPlayCompleted(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoExpired:%s", adapter.getPlatformId());
        // Expired adapter ads go to the cache manager, the same object that received the load
        // result.
        getCacheMgr().onCacheExpired(adapter);
    }

    @Override
    public void onRevenuePaid(DGAdRewardedVideoAdapter adapter) {
        if (mListener != null) {
            mListener.onRevenuePaid(DGAdRewardedVideoPlacement.this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onAdLoaded(DGAdMaxAd ad) {
        DGAdMaxAdAdapter adapter = ad.getAdapter();
        // Loaded MAX ads go into the shared DGAdCacheDataBase rather than the placement's cache
        // manager.
        DGAdCacheDataBase.getInstance().pushCache(adapter);
        if (mListener != null) {
            mListener.onPlacementFilled(DGAdRewardedVideoPlacement.this, adapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoStarted(DGAdMaxAd ad) {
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
        // A MAX display failure reports onRewardedAdDidFailToPlay and clears the current adapter,
        // without the subscription cache refresh that adapter playback errors get.
        if (mListener != null) {
            DGAdMaxAdAdapter adapter = ad.getAdapter();
            mListener.onRewardedAdDidFailToPlay(this, adapter.getAdInfo());
        }
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoCompleted(DGAdMaxAd ad) {

    }

    @Override
    public void onRevenuePaid(DGAdMaxAd ad) {
        if (mListener != null) {
            DGAdMaxAdAdapter adapter = ad.getAdapter();
            mListener.onRevenuePaid(DGAdRewardedVideoPlacement.this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onUserRewarded(DGAdMaxAd ad, MaxReward reward) {
        // The MAX reward callback stands in for completion: only the ad info is passed on with
        // onRewardedAdPlayCompleted, and the MaxReward itself is not forwarded.
        if (mListener != null) {
            DGAdMaxAdAdapter adapter = ad.getAdapter();
            mListener.onRewardedAdPlayCompleted(this, adapter.getAdInfo());
        }
    }
}
