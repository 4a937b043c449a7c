package com.ixnotia.admediation;

/**
 * Hears ads that loaded outside the placements' own requests.
 */
public interface DGAdEventListener {

    /**
     * @return true when a placement took the ad
     */
    boolean onAdDidLoadEvent(DGAdEvent event);
}
