// Stand-in for the AppLovin MAX SDK (an ad service: not rebuilt here): impression revenue.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
