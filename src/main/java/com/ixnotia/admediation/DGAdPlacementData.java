package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One parameter set of a placement (its main object, or its "subs" object): the platforms with
 * their info, the country's priority list, the bidding list and the options.
 */
public class DGAdPlacementData {

    /**
     * Key of a platform's configured eCPM in its info object.
     */
    public static final String PLATFORM_PRICE = "price";

    /**
     * The placement's "options"; a key that is missing gives the default noted at its getter.
     */
    public static class Option {
        private final JSONObject mJson;

        Option(JSONObject json) {
            // A missing options object becomes empty, so every getter gives its default.
            mJson = json != null ? json : new JSONObject();
        }

        /**
         * "subs_discount": factor on the price of the placement's MAX ads when ads are ranked; 1.
         */
        public double getSubsDiscount() {
            return mJson.optDouble("subs_discount", 1.0);
        }

        /**
         * "subs_limit_secs": length of a subs quota window in seconds; 0.
         */
        public long getSubsLimitSecs() {
            return mJson.optLong("subs_limit_secs", 0);
        }

        /**
         * "subs_max_presents": subs ads preferred per window; 0, which turns the quota off.
         */
        public int getSubsMaxPresents() {
            return mJson.optInt("subs_max_presents", 0);
        }

        /**
         * "refresh_interval": refresh timer interval in ms; 0, no timer.
         */
        public long getRefreshInterval() {
            return mJson.optLong("refresh_interval", 0);
        }

        /**
         * "launch_delay": ms before the placement's first request; 0.
         */
        public long getLaunchDelay() {
            return mJson.optLong("launch_delay", 0);
        }

        /**
         * "schedual_interval": ms between the end of one request and the start of the next; 0.
         */
        public long getSchedualInterval() {
            return mJson.optLong("schedual_interval", 0);
        }
    }

    private final boolean mSubs;
    private final Option mOption;
    private final JSONObject mPlatforms;
    private final DGAdPriority[] mPriorities;
    private final DGAdPriority[] mBids;

    private DGAdPlacementData(JSONObject json, DGAdType adType, boolean isSubs) {
        mSubs = isSubs;
        mOption = new Option(json.optJSONObject(DGAdConfig.PLACEMENT_OPTIONS));
        JSONObject platforms = json.optJSONObject(DGAdConfig.PLACEMENT_PLATFORMS);
        // Never null, so listedOnly and the lookups need no null check.
        mPlatforms = platforms != null ? platforms : new JSONObject();
        // Country keys are lower case, as in the ecpm URL.
        JSONArray countryList = json.has(DGAdConfig.PLACEMENT_COUNTRIES)
                ? DGAdConfig.getCountryPlatforms(json, DGAdUtils.getCountryCode().toLowerCase(Locale.US))
                : null;
        // Without a countries key the list passed on is null. Entries are kept only when their
        // platform is listed in this set.
        mPriorities = listedOnly(DGAdConfig.toPriorities(countryList, adType));
        // The "bidding" list goes through the same filter.
        mBids = listedOnly(DGAdConfig.toPriorities(json.optJSONArray(DGAdConfig.PLACEMENT_BIDDING), adType));
    }

    /**
     * Builds the set from a placement object (isSubs false) or its "subs" object (true). The
     * priorities are those of the current country, minus the platforms the factories cannot serve.
     */
    public static DGAdPlacementData build(JSONObject json, DGAdType adType, boolean isSubs) {
        return new DGAdPlacementData(json, adType, isSubs);
    }

    /**
     * Drops entries whose platform this set does not list, e.g. a "versions" platform that the app
     * version did not match.
     */
    private DGAdPriority[] listedOnly(DGAdPriority[] priorities) {
        ArrayList<DGAdPriority> list = new ArrayList<>();
        for (DGAdPriority priority : priorities) {
            // has() checks the key only: a platform listed with a non-object value passes here,
            // yet getPlatformInfo returns null for it.
            if (mPlatforms.has(priority.getPlatformId())) {
                list.add(priority);
            }
        }
        return list.toArray(new DGAdPriority[0]);
    }

    public boolean isSubs() {
        return mSubs;
    }

    public Option getOption() {
        return mOption;
    }

    public JSONObject getPlatforms() {
        return mPlatforms;
    }

    /**
     * The platform's info object as a map, or null when the set does not list the platform.
     */
    public Map<String, Object> getPlatformInfo(String platformId) {
        JSONObject info = mPlatforms.optJSONObject(platformId);
        if (info == null) {
            return null;
        }
        // A new map on every call; values stay raw JSON values, so a nested object stays a
        // JSONObject and a JSON null is JSONObject.NULL.
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> it = info.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, info.opt(key));
        }
        return map;
    }

    public DGAdPriority[] getPriorities() {
        return mPriorities;
    }

    /**
     * The "bids" list, requested through the bid request manager.
     */
    public DGAdPriority[] getBids() {
        return mBids;
    }

    public boolean hasBidding() {
        return mBids.length > 0;
    }

    /**
     * The platform key whose network placement id (the platform's SDK key, e.g. platform_id for
     * AdMob) is the given one, or null.
     */
    public String getPlatformId(String networkPlacementId) {
        // When several platforms carry the same id, the first one the iteration yields is
        // returned.
        for (Iterator<String> it = mPlatforms.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject info = mPlatforms.optJSONObject(key);
            String sdkKey = DGAdConfig.getSdkPlacmentKey(DGAdConfig.getAdPlatform(key));
            // A null networkPlacementId never matches.
            if (info != null && networkPlacementId != null && networkPlacementId.equals(info.optString(sdkKey))) {
                return key;
            }
        }
        return null;
    }

    /**
     * The platform's configured eCPM, 0 when none.
     */
    public double getPrice(String platformId) {
        JSONObject info = mPlatforms.optJSONObject(platformId);
        // optDouble also parses a numeric string, so "1.5" gives 1.5 here, unlike
        // DGAdAdapter.getPrice.
        return info != null ? info.optDouble(PLATFORM_PRICE, 0) : 0;
    }

    /**
     * The lowest eCPM of a grade, from options "floor_price": {"high": .., "middle": .., "low": ..};
     * 0 when not set.
     */
    public double getFloorPrice(DGAdCacheGroupGrade grade) {
        JSONObject floors = mOption.mJson.optJSONObject("floor_price");
        // The key is the grade's enum name in lower case, e.g. a grade named HIGH reads "high"; a
        // missing floor gives 0.
        return floors != null ? floors.optDouble(grade.name().toLowerCase(Locale.US), 0) : 0;
    }
}
