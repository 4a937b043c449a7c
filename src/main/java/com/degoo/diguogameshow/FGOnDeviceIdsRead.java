package com.degoo.diguogameshow;

/**
 * Passed to FGHelper.getGoogleAdId, which calls it once per request.
 */
public interface FGOnDeviceIdsRead {
    /**
     * Called on the main looper; adId is null when it could not be read.
     */
    void onGoogleAdIdRead(String adId);
}
