// Stand-in for the AppLovin MAX SDK (an ad service: not rebuilt here): a loaded ad and its values.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    String getNetworkName();

    String getNetworkPlacement();

    /**
     * Revenue of one impression in USD.
     */
    double getRevenue();

    String getCreativeId();
}
