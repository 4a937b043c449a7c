package com.ixnotia.admediation;

import org.json.JSONObject;

/**
 * One entry of a placement's country list, e.g. {"platform": "unity_0"}: the platform key to
 * request, in list order.
 */
public class DGAdPriority {

    /**
     * Empty when the entry was null or had no platform key.
     */
    private final String mPlatformId;

    private DGAdPriority(String platformId) {
        mPlatformId = platformId;
    }

    /**
     * A null entry gives an empty platform id, which no factory supports, so it is dropped.
     */
    public static DGAdPriority build(JSONObject entry) {
        // optString gives "" for a missing key, so an entry without one also gets an empty id.
        return new DGAdPriority(entry != null ? entry.optString(DGAdConfig.PLACEMENT_COUNTRY_PLATFORM) : "");
    }

    public String getPlatformId() {
        return mPlatformId;
    }
}
