package com.ixnotia.admediation.placement;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdAnchor;

/**
 * A MAX banner in the app's banner layout (the content view given to DGAdUtils). Showing puts the
 * MAX view in the layout, gives the layout the banner size at the top or bottom (or the frame set
 * by setFrame), and loads a new ad on each refresh tick while shown. Each ad reaches the listener
 * as a refresh and an impression, then its revenue; a failed load as a failed refresh. The first
 * load carries an Amazon bid when an Amazon slot is configured (the pad slot on tablets).
 */
public class DGAdBannerPlacement extends DGAdPlacement implements MaxAdListener, MaxAdRevenueListener {

    private final String mUnitId;
    private final String mAmazonUnitId;
    private final String mAmazonPadUnitId;

    private MaxAdView mAdView = null;
    private DGAdInfo mInfo = null;
    private boolean mTop = false;
    private DGAdAnchor mAnchor = DGAdAnchor.Right;
    private Rect mFrame = null;
    private boolean mVisible = false;
    /**
     * Allows one load at a time. It is cleared when the load succeeds or fails.
     */
    private boolean mLoading = false;
    /**
     * Amazon is asked only once per MAX view; cleanAd resets this, so a new view asks again.
     */
    private boolean mBidAsked = false;

    public DGAdBannerPlacement(String placement, String unitId, String amazonUnitId, String amazonPadUnitId, DGAdPlacementListener listener) {
        super(placement, listener);
        mUnitId = unitId;
        mAmazonUnitId = amazonUnitId;
        mAmazonPadUnitId = amazonPadUnitId;
    }

    public void setPosition(boolean top, DGAdAnchor anchor) {
        mTop = top;
        mAnchor = anchor;
        // Choosing a position drops any frame set before.
        mFrame = null;
        layoutBanner();
    }

    /**
     * Places the banner at this frame (pixels) instead of the top or bottom; the frame is applied
     * at once, animated or not.
     */
    public void setFrame(int x, int y, int width, int height, boolean animated) {
        // For example, (10, 20, 320, 50) gives a rect with right 330 and bottom 70.
        mFrame = new Rect(x, y, x + width, y + height);
        layoutBanner();
    }

    /**
     * Shows the banner; immediately asks for a new ad now instead of at the next refresh.
     */
    @Override
    public void showAD(boolean immediately) {
        ViewGroup content = (ViewGroup) DGAdUtils.getContentView();
        // Does nothing while disabled, without a unit id, or before a content view is set.
        if (!isEnabled() || TextUtils.isEmpty(mUnitId) || content == null) {
            return;
        }
        if (mAdView == null) {
            // The MAX view is created once and reused on every later show and hide.
            mAdView = new MaxAdView(mUnitId, content.getContext());
            mAdView.setListener(this);
            mAdView.setRevenueListener(this);
            // Fills the content view, so the banner's size comes from layoutBanner.
            content.addView(mAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mVisible = true;
        mAdView.setVisibility(View.VISIBLE);
        layoutBanner();
        // The first show always loads. Later shows keep the current ad unless immediately is set.
        if (immediately || mInfo == null) {
            loadAd();
        }
        setAutoRefresh(true);
        startRefreshTimer();
    }

    @Override
    public void hideAD() {
        mVisible = false;
        // Refresh runs only while the banner is shown. The view and its ad are kept for the next
        // show.
        setAutoRefresh(false);
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the banner and drops the MAX view and its ad.
     */
    public void cleanAd() {
        hideAD();
        if (mAdView != null) {
            // Taken out of its parent before destroy, so the layout no longer holds a destroyed
            // view.
            if (mAdView.getParent() != null) {
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
            mAdView.destroy();
            mAdView = null;
        }
        // Reset so the next show loads a fresh ad.
        mInfo = null;
        mLoading = false;
        mBidAsked = false;
    }

    @Override
    public void destroy() {
        super.destroy();
        cleanAd();
    }

    @Override
    public void onRefresh(DGAdTimer timer) {
        super.onRefresh(timer);
        // Ticks while hidden load nothing.
        if (mVisible) {
            loadAd();
        }
    }

    private void loadAd() {
        // A tick that comes while a load is pending is dropped.
        if (mLoading) {
            return;
        }
        mLoading = true;
        // Devices 600dp wide or more count as tablets and use the pad slot.
        boolean tablet = DGAdUtils.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
        String slot = tablet ? mAmazonPadUnitId : mAmazonUnitId;
        // Loads after the first one, and loads with no slot configured, go straight to MAX without
        // a bid.
        if (mBidAsked || TextUtils.isEmpty(slot)) {
            mAdView.loadAd();
            return;
        }
        mBidAsked = true;
        DTBAdRequest request = new DTBAdRequest();
        // 728x90 on tablets, 320x50 on phones.
        request.setSizes(tablet ? new DTBAdSize(728, 90, slot) : new DTBAdSize(320, 50, slot));
        request.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull AdError adError) {
                // The bid can answer after cleanAd has dropped the view, and then nothing is
                // loaded.
                if (mAdView != null) {
                    // The failure is passed on too, and MAX still loads without a bid.
                    mAdView.setLocalExtraParameter("amazon_ad_error", adError);
                    mAdView.loadAd();
                }
            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse response) {
                if (mAdView != null) {
                    mAdView.setLocalExtraParameter("amazon_ad_response", response);
                    mAdView.loadAd();
                }
            }
        });
    }

    /**
     * The banner layout gets the banner size (dp) at the top or bottom of its parent, on the
     * anchor's side, or the frame when one is set.
     */
    private void layoutBanner() {
        View content = DGAdUtils.getContentView();
        // Only a RelativeLayout child is moved; any other layout is left as it is.
        if (content == null || !(content.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
        // Old rules are removed first, so switching between top, bottom and frame never leaves two
        // rules in place.
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The frame is applied through the left and top margins; the right and bottom margins are
        // not changed.
        if (mFrame != null) {
            params.width = mFrame.width();
            params.height = mFrame.height();
            params.leftMargin = mFrame.left;
            params.topMargin = mFrame.top;
        } else {
            float density = content.getResources().getDisplayMetrics().density;
            Point size = DGAdBannerView.getBannerSize();
            // For example, a 320x50 dp banner at density 2.0 becomes 640x100 pixels.
            params.width = Math.round(size.x * density);
            params.height = Math.round(size.y * density);
            params.leftMargin = 0;
            params.topMargin = 0;
            params.addRule(mTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Any anchor other than Right keeps the banner on the left edge, which is
            // RelativeLayout's default.
            if (mAnchor == DGAdAnchor.Right) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }
        content.setLayoutParams(params);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        mLoading = false;
        // The info is updated even while hidden, but the listener only hears while the banner is
        // shown.
        mInfo = DGAdInfo.build(ad, 0, null);
        DGAdLog.d("DGAdBannerPlacement %s loaded %s", getPlacement(), ad.getNetworkName());
        if (mVisible && mListener != null) {
            mListener.onBannerDidRefresh(this, ad.getNetworkName());
            mListener.onPlacementImpression(this, mInfo, null);
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        if (mListener != null) {
            // Revenue is reported even when the banner is hidden, with the info of the last loaded
            // ad.
            mListener.onRevenuePaid(this, mInfo, null);
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (mListener != null) {
            mListener.onPlacementClick(this, mInfo, null);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Frees the next tick to try a load again.
        mLoading = false;
        if (mListener != null) {
            mListener.onBannerDidFailToRefresh(this, error.getMessage());
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A display failure is also reported as a failed refresh.
        if (mListener != null) {
            mListener.onBannerDidFailToRefresh(this, error.getMessage());
        }
    }

    /**
     * A banner ad is on screen from its load on; MAX reports no display or hide for it.
     */
    @Override
    public void onAdDisplayed(MaxAd ad) {
        DGAdLog.v("DGAdBannerPlacement onAdDisplayed:%s", ad.getNetworkName());
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        DGAdLog.v("DGAdBannerPlacement onAdHidden:%s", ad.getNetworkName());
    }
}
