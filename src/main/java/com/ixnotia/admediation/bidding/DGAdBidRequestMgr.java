package com.ixnotia.admediation.bidding;

import com.ixnotia.admediation.DGAdRequestMgr;

/**
 * The one request manager of all placements' "bids" lists, apart from their waterfalls.
 */
public class DGAdBidRequestMgr extends DGAdRequestMgr {

    /**
     * Kept apart from DGAdRequestMgr.getInstance(), so bids get their own queue and timing.
     */
    private static DGAdBidRequestMgr sInstance = null;

    /**
     * Private constructor: only getInstance() builds one.
     */
    private DGAdBidRequestMgr() {
    }

    public static synchronized DGAdBidRequestMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdBidRequestMgr();
        }
        return sInstance;
    }
}
