// Stand-in for Google Play Billing (a store billing service: not rebuilt here): the
// answer to an acknowledge call.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
