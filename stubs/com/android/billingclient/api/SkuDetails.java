// Stand-in for Google Play Billing (a store billing service: not rebuilt here): a
// SKU's store details. The stand-in has no price list: the n-th SKU of a request (from 0) costs
// n + 0.99 US dollars, shown as "$n.99" (see BillingClient.querySkuDetailsAsync).
package com.android.billingclient.api;

import java.util.Locale;

public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final int mIndex;

    SkuDetails(String sku, String type, int index) {
        mSku = sku;
        mType = type;
        mIndex = index;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return String.format(Locale.US, "$%d.99", mIndex);
    }

    public long getPriceAmountMicros() {
        return mIndex * 1000000L + 990000L;
    }

    public String getPriceCurrencyCode() {
        return "USD";
    }
}
