package com.ixnotia.admediation;

import com.ixnotia.admediation.bidding.DGAdBidRequestMgr;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.max.DGAdMaxAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one placement's platforms loaded into DGAdCacheDataBase. launch() requests the main set's
 * priorities in order through the request manager (and its bids through the bid manager); once
 * each has been tried, the "subs" set is requested the same way and the listener hears
 * subsDidLaunch. A platform whose ad left the cache (shown, expired) is requested again; a failed
 * one after the retry interval of its failure count (the MAX_intervals seconds).
 */
public class DGAdCacheMgr {

    public interface Listener {
        boolean shouldCache(String platform);

        /**
         * The adapter to load, or null when there is none (the load failure is then reported).
         */
        DGAdAdapter adapterForPlatform(String platform);

        /**
         * The subs set was launched; the placement loads its MAX ad.
         */
        void subsDidLaunch();
    }

    /**
     * One platform of one set, requested again whenever its ad is gone.
     */
    private class Slot implements DGAdRequestMgr.Request {
        final String platformId;
        final boolean subs;
        final DGAdRequestMgr requestMgr;
        DGAdAdapter adapter = null;
        boolean loading = false;
        /**
         * Set once the platform was declined, failed, or its ad reached the cache; checkSubs waits
         * for this on main-set slots.
         */
        boolean tried = false;
        /**
         * The start came while paused; resume requests the slot again.
         */
        boolean deferred = false;
        int failures = 0;

        Slot(String platformId, boolean subs, DGAdRequestMgr requestMgr) {
            this.platformId = platformId;
            this.subs = subs;
            this.requestMgr = requestMgr;
        }

        @Override
        public String getPlacement() {
            return mPlacement;
        }

        @Override
        public void start() {
            // Paused: the queue slot is freed and the start is remembered for resume. Destroyed:
            // it is only freed.
            if (mDestroyed || mPaused) {
                deferred = !mDestroyed;
                requestMgr.finish(this);
                return;
            }
            // A declined platform counts as tried so it cannot hold back the subs set, and it is
            // not requested again.
            if (!mListener.shouldCache(platformId)) {
                tried = true;
                requestMgr.finish(this);
                checkSubs();
                return;
            }
            loading = true;
            // An adapter that is invalid from the start is reported failed during this call.
            mBuilding = this;
            DGAdAdapter built = mListener.adapterForPlatform(platformId);
            mBuilding = null;
            // When the build already reported a failure through mBuilding, loading is false and
            // the failure is not reported twice.
            if (built == null) {
                if (loading) {
                    failed(this, DGAdErrorCode.ADAPTER_NOT_FOUND);
                }
                return;
            }
            // Stored only after the build returns, so slotOf cannot find the adapter during
            // adapterForPlatform; mBuilding covers that window.
            adapter = built;
            built.setSubs(subs);
            DGAdLog.d("DGAdCacheMgr %s load %s%s", mPlacement, platformId, subs ? " (subs)" : "");
            built.loadAd();
        }
    }

    private final String mPlacement;
    private final DGAdPlacementData mData;
    private final DGAdPlacementData mDataSubs;
    private final DGAdRequestMgr mRequestMgr;
    private final DGAdBidRequestMgr mBidRequestMgr;
    private final ArrayList<Slot> mSlots = new ArrayList<>();
    private Listener mListener = null;
    private Slot mBuilding = null;
    private boolean mLaunched = false;
    private boolean mSubsLaunched = false;
    private boolean mPaused = false;
    private boolean mDestroyed = false;

    public DGAdCacheMgr(String placement, DGAdPlacementData data, DGAdPlacementData dataSubs,
                        DGAdRequestMgr requestMgr, DGAdBidRequestMgr bidRequestMgr) {
        mPlacement = placement;
        mData = data;
        mDataSubs = dataSubs;
        mRequestMgr = requestMgr;
        mBidRequestMgr = bidRequestMgr;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void launch() {
        if (mLaunched || mDestroyed) {
            return;
        }
        mLaunched = true;
        addSlots(mData, mData.getPriorities(), mRequestMgr);
        if (mBidRequestMgr != null) {
            addSlots(mData, mData.getBids(), mBidRequestMgr);
            // Started after all bid slots are queued.
            mBidRequestMgr.launch();
        }
    }

    private void addSlots(DGAdPlacementData data, DGAdPriority[] priorities, DGAdRequestMgr requestMgr) {
        for (DGAdPriority priority : priorities) {
            Slot slot = new Slot(priority.getPlatformId(), data.isSubs(), requestMgr);
            mSlots.add(slot);
            requestMgr.request(slot);
        }
    }

    /**
     * Launches the subs set once every main-set platform has been tried.
     */
    private void checkSubs() {
        if (mSubsLaunched || mDestroyed) {
            return;
        }
        for (Slot slot : mSlots) {
            // Subs slots are ignored; only the main set holds back the subs launch.
            if (!slot.subs && !slot.tried) {
                return;
            }
        }
        // Set before the subs slots are added, so the subs set launches once; subsDidLaunch is
        // called even without subs data.
        mSubsLaunched = true;
        if (mDataSubs != null) {
            addSlots(mDataSubs, mDataSubs.getPriorities(), mRequestMgr);
        }
        mListener.subsDidLaunch();
    }

    private Slot slotOf(DGAdAdapter adapter) {
        for (Slot slot : mSlots) {
            // Identity comparison: only the adapter object this slot built matches.
            if (slot.adapter == adapter) {
                return slot;
            }
        }
        return null;
    }

    public void onAdLoaded(DGAdAdapter adapter) {
        Slot slot = slotOf(adapter);
        // Events for unknown adapters or slots not loading are ignored, e.g. everything after
        // destroy cleared the slots.
        if (slot == null || !slot.loading) {
            return;
        }
        slot.loading = false;
        slot.failures = 0;
        slot.requestMgr.finish(slot);
        DGAdCacheDataBase.getInstance().pushCache(adapter);
        // The cache drops an adapter without a network unit id: a config fault, not retried.
        if (adapter.isInvalidated()) {
            failed(slot, DGAdErrorCode.ADAPTER_NOT_FOUND);
        }
    }

    public void onAdFailedToLoad(DGAdAdapter adapter, DGAdErrorCode error) {
        Slot slot = slotOf(adapter);
        // During adapterForPlatform the slot has no adapter yet, so a failure reported then is
        // matched by platform id.
        if (slot == null && mBuilding != null && mBuilding.platformId.equals(adapter.getPlatformId())) {
            slot = mBuilding;
        }
        if (slot == null || !slot.loading) {
            return;
        }
        DGAdLog.d("DGAdCacheMgr %s failed %s: %s", mPlacement, slot.platformId, error);
        // Invalidated so the failed adapter reports nothing more.
        adapter.invalidate();
        failed(slot, error);
    }

    private void failed(final Slot slot, DGAdErrorCode error) {
        slot.loading = false;
        slot.adapter = null;
        slot.tried = true;
        slot.requestMgr.finish(slot);
        // A platform without a custom event never loads, so it is not retried.
        if (error != DGAdErrorCode.ADAPTER_NOT_FOUND) {
            // Counts consecutive failures; a successful load resets it to 0.
            slot.failures++;
            DGAdUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // A retry timer that fires after destroy does nothing.
                    if (!mDestroyed) {
                        slot.requestMgr.request(slot);
                    }
                }
            }, TimeUnit.SECONDS.toMillis(retrySecs(slot.failures)));
        }
        // A failure counts as tried, so a failing main-set platform does not hold back the subs
        // set.
        checkSubs();
    }

    /**
     * The n-th retry waits MAX_intervals[n-1] seconds (the last one for later retries); without
     * intervals max(6, 2^n) up to 64 s, as the MAX ads do.
     */
    private static long retrySecs(int failures) {
        // failures is at least 1 here, as failed increments it first; 0 would index -1.
        int[] intervals = DGAdMaxAd.getIntervals();
        if (intervals.length > 0) {
            // With intervals [5,10,30]: failure 1 waits 5 s, 2 waits 10 s, 3 and later wait 30 s.
            return intervals[Math.min(failures, intervals.length) - 1];
        }
        // 1 and 2 failures wait 6 s, 3 waits 8, 4 waits 16, 5 waits 32, 6 and later wait 64.
        return (long) Math.max(6.0, Math.pow(2.0, Math.min(6, failures)));
    }

    /**
     * An adapter of this ad type entered the cache; for one of ours that ends its platform's try.
     */
    public void onAdapterCached(DGAdAdapter adapter) {
        Slot slot = slotOf(adapter);
        if (slot != null) {
            slot.tried = true;
            checkSubs();
        }
    }

    /**
     * An adapter of this ad type left the cache; one of ours is requested again.
     */
    public void onCacheRemove(DGAdAdapter adapter) {
        Slot slot = slotOf(adapter);
        // A slot still loading keeps its current load and is not requested again.
        if (slot != null && !slot.loading) {
            slot.adapter = null;
            slot.requestMgr.request(slot);
        }
    }

    /**
     * Taking the expired ad out of the cache leads to onCacheRemove, which requests it again.
     */
    public void onCacheExpired(DGAdAdapter adapter) {
        DGAdCacheDataBase.getInstance().invalidate(adapter);
    }

    public void pause() {
        // Loads already running go on; only starts that come while paused are deferred.
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        for (Slot slot : mSlots) {
            if (slot.deferred) {
                slot.deferred = false;
                slot.requestMgr.request(slot);
            }
        }
    }

    /**
     * Drops the queued requests and the loads still running; cached ads stay in the cache.
     */
    public void destroy() {
        mDestroyed = true;
        for (Slot slot : mSlots) {
            // Frees each slot in its request manager, and clearing the list makes later callbacks
            // no-ops.
            slot.requestMgr.finish(slot);
            if (slot.loading && slot.adapter != null) {
                slot.adapter.invalidate();
            }
        }
        mSlots.clear();
    }
}
