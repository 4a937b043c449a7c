package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdTimer;

/**
 * What a placement does itself: builds the adapter of a platform, answers its refresh timer, and
 * shows or hides its ad.
 */
public interface DGAdPlacementInterface {

    /**
     * The adapter for a platform key such as "unity_0"; each placement type builds its own.
     */
    DGAdAdapter buildAdapter(String platform);

    /**
     * Called by the placement's refresh timer, whose interval is the refresh_interval option.
     */
    void onRefresh(DGAdTimer timer);

    void showAD(boolean animation);

    /**
     * Shows an ad of the given platforms only (a platform bit mask).
     */
    void showADByPlatforms(long platforms);

    void hideAD();
}
