package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdType;

/**
 * An ad that loaded outside the placements' own requests; DGAdMediationManager offers it to the
 * placements of its ad type.
 */
public abstract class DGAdEvent {

    /**
     * The ad type decides which placements are offered the event.
     */
    public abstract DGAdType getAdType();
}
