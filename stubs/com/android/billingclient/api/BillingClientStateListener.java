// Stand-in for Google Play Billing (a store billing service: not rebuilt here): the
// answer to BillingClient.startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
}
