/*
 * Fits a DGAdMaxAd to the generic adapter interface. The DGAdInfo is built once, from the MaxAd
 * the ad holds at construction, and returned for the adapter's whole life. Loading and showing go
 * back to the wrapped DGAdMaxAd.
 */
package com.ixnotia.admediation.max;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;

/**
 * The loaded ad of a DGAdMaxAd in the cache. Its values are those of the MaxAd (see
 * DGAdInfo.build), ranked with the placement's subs discount; it is invalid once the DGAdMaxAd
 * has dropped that ad.
 */
public class DGAdMaxAdAdapter extends DGAdAdapter {

    private final DGAdMaxAd mAd;
    private final double mDiscount;
    private final DGAdInfo mInfo;

    public DGAdMaxAdAdapter(DGAdMaxAd ad, double discount) {
        // The info is built before delegating so the private constructor can hand its platform id
        // and ad type to the super constructor, which must run before any field is set.
        this(ad, discount, DGAdInfo.build(ad.getMaxAd(), 0, null));
    }

    private DGAdMaxAdAdapter(DGAdMaxAd ad, double discount, DGAdInfo info) {
        super(info.getPlatformId(), null, info.getAdType());
        mAd = ad;
        mDiscount = discount;
        mInfo = info;
    }

    @Override
    public void loadAd() {
        mAd.loadAd(DGAdUtils.getActivity());
    }

    @Override
    public void showAd() {
        mAd.showAd();
    }

    @Override
    public boolean isInvalidated() {
        // Identity check: once the DGAdMaxAd holds a different adapter or none, this one counts as
        // invalid even if it was never invalidated itself.
        return super.isInvalidated() || mAd.getAdapter() != this;
    }

    @Override
    public boolean isSubs() {
        return mInfo.getIsSubs();
    }

    @Override
    public DGAdPlatform getPlatform() {
        return mInfo.getPlatform();
    }

    @Override
    public String getNetworkUnitId() {
        return mInfo.getNetworkPlacementId();
    }

    @Override
    public double getPrice() {
        return mInfo.getPrice();
    }

    @Override
    public double getDiscount() {
        return mDiscount;
    }

    @Override
    public String getCurrency() {
        return mInfo.getCurrency();
    }

    @Override
    public DGAdCacheGroupGrade getGrade() {
        return mInfo.getGrade();
    }

    @Override
    public DGAdInfo getAdInfo() {
        return mInfo;
    }
}
