// Stand-in for Google Play Billing (a store billing service: not rebuilt here): the
// answer to a consume call.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
