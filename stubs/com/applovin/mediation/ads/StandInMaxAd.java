// Stand-in for the AppLovin MAX SDK (an ad service: not rebuilt here): the ad a stand-in request fills. Its
// values come from the request: the unit id and format, the network that won (Amazon when an
// Amazon bid was attached, else AppLovin's exchange) and a revenue derived from both.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

final class StandInMaxAd implements MaxAd {
    static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static int sCount = 0;

    private final String mUnitId;
    private final MaxAdFormat mFormat;
    private final String mNetwork;
    private final double mRevenue;
    private final String mCreativeId;

    private StandInMaxAd(String unitId, MaxAdFormat format, Map<String, Object> extras) {
        mUnitId = unitId;
        mFormat = format;
        mNetwork = extras.get("amazon_ad_response") != null ? "Amazon" : "APPLOVIN_EXCHANGE";
        // 0.0010 to 0.0099 USD per impression, fixed for one unit, format and network.
        mRevenue = (Math.floorMod((unitId + format + mNetwork).hashCode(), 90) + 10) / 10000.0;
        mCreativeId = unitId + "-" + (++sCount);
    }

    /**
     * The ad for a request, or null (no fill) when the SDK is not initialized or a test asked for
     * no fill.
     */
    static StandInMaxAd fill(Context context, String unitId, MaxAdFormat format, Map<String, Object> extras) {
        if (AppLovinSdk.noFill || !AppLovinSdk.getInstance(context).isInitialized()) {
            return null;
        }
        return new StandInMaxAd(unitId, format, extras);
    }

    static MaxError error(final String message) {
        return new MaxError() {
            @Override
            public String getMessage() {
                return message;
            }
        };
    }

    @Override
    public String getAdUnitId() {
        return mUnitId;
    }

    @Override
    public MaxAdFormat getFormat() {
        return mFormat;
    }

    @Override
    public String getNetworkName() {
        return mNetwork;
    }

    @Override
    public String getNetworkPlacement() {
        return mUnitId;
    }

    @Override
    public double getRevenue() {
        return mRevenue;
    }

    @Override
    public String getCreativeId() {
        return mCreativeId;
    }
}
