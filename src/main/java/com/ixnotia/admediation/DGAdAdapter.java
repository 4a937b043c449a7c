package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * One ad of one platform, from load to show. Its values come from the platform's info in the
 * placement config: the network unit id under the platform's SDK key (e.g. platform_zone_id for
 * Unity) and the eCPM under "price". The cache ranks adapters by price times discount.
 */
public abstract class DGAdAdapter {

    /**
     * A loaded ad left unused this long is expired (one hour).
     */
    private static final long EXPIRE_MILLIS = 60 * 60 * 1000L;

    private final String mPlatformId;
    private final Map<String, Object> mPlatformInfo;
    private final DGAdType mAdType;
    private boolean mSubs = false;
    private boolean mInUse = false;
    private boolean mInvalidated = false;
    /**
     * 0 until onLoaded runs; while 0, isExpired is false.
     */
    private long mLoadedAt = 0;
    /**
     * Built on the first getAdInfo and kept for the adapter's life.
     */
    private DGAdInfo mInfo = null;

    protected DGAdAdapter(String platformId, Map<String, Object> platformInfo, DGAdType adType) {
        mPlatformId = platformId;
        mPlatformInfo = platformInfo;
        mAdType = adType;
    }

    /**
     * An adapter in use (being shown) does not expire.
     */
    public static void setIsInUse(DGAdAdapter adapter, boolean inUse) {
        adapter.mInUse = inUse;
    }

    /**
     * Set by the cache manager: the adapter was requested for the placement's "subs" set.
     */
    void setSubs(boolean subs) {
        mSubs = subs;
    }

    public abstract void loadAd();

    public abstract void showAd();

    /**
     * Releases the ad; an invalidated adapter is never shown and reports nothing more.
     */
    public void invalidate() {
        mInvalidated = true;
    }

    public boolean isInvalidated() {
        return mInvalidated;
    }

    public boolean isSubs() {
        return mSubs;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    protected Map<String, Object> getPlatformInfo() {
        return mPlatformInfo;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public DGAdPlatform getPlatform() {
        return DGAdConfig.getAdPlatform(mPlatformId);
    }

    public String getNetworkUnitId() {
        // Null without info or without an entry under the SDK key; a numeric id becomes its
        // decimal string.
        Object id = mPlatformInfo != null ? mPlatformInfo.get(DGAdConfig.getSdkPlacmentKey(getPlatform())) : null;
        return id != null ? String.valueOf(id) : null;
    }

    public double getPrice() {
        Object price = mPlatformInfo != null ? mPlatformInfo.get(DGAdPlacementData.PLATFORM_PRICE) : null;
        // Only a JSON number counts; a price stored as a string such as "1.5" gives 0 here.
        return price instanceof Number ? ((Number) price).doubleValue() : 0;
    }

    public double getDiscount() {
        // 1 by default, so ranking uses the price alone unless a subclass overrides this.
        return 1.0;
    }

    public String getCurrency() {
        return "USD";
    }

    public DGAdCacheGroupGrade getGrade() {
        return Supports.getGrade(getAdType(), getPrice());
    }

    public boolean isExpired() {
        // Looks at load time only; the in-use and invalidated checks are made when the onLoaded
        // timer fires.
        return mLoadedAt > 0 && System.currentTimeMillis() - mLoadedAt >= EXPIRE_MILLIS;
    }

    /**
     * The same info object for every event of this ad, so its transaction id stays the same.
     */
    public DGAdInfo getAdInfo() {
        if (mInfo == null) {
            mInfo = DGAdInfo.build(this);
        }
        return mInfo;
    }

    /**
     * Marks the ad loaded now; onExpired runs once the ad has stayed unused past its lifetime.
     */
    protected void onLoaded(final Runnable onExpired) {
        mLoadedAt = System.currentTimeMillis();
        // Every call schedules its own one-hour callback and none is cancelled; each checks the
        // flags only when it fires.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!mInvalidated && !mInUse) {
                    onExpired.run();
                }
            }
        }, EXPIRE_MILLIS);
    }
}
