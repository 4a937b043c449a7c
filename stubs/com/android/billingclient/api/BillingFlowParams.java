// Stand-in for Google Play Billing (a store billing service: not rebuilt here): what
// a purchase flow buys: the SKU's details and, for a subscription update, the SKU it replaces
// with that purchase's token.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails mSkuDetails;
    String mOldSku;
    String mOldPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            mParams.mOldSku = oldSku;
            mParams.mOldPurchaseToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
