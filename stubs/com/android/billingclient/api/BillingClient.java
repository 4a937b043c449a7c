// Stand-in for Google Play Billing (a store billing service: not rebuilt here): the
// billing client, playing an unpaid user on a device with Play. Setup succeeds, nothing is owned,
// every SKU asked has details (priced by its place in the request, see SkuDetails) and a purchase
// flow ends USER_CANCELED. Only a test's own call to setGrantPurchasesForTest(true) makes a flow
// grant its SKU: an unacknowledged purchase (purchaseState written as PurchaseState.PURCHASED),
// owned until consumed. Every answer comes on the next main-looper turn.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static boolean sGrantPurchases = false;

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Owned purchases by SKU type. */
    private final Map<String, List<Purchase>> mOwned = new HashMap<>();
    private boolean mReady = false;
    private int mOrders = 0;

    /** For tests only: true makes purchase flows grant their SKU; false (the default) cancels them. */
    public static void setGrantPurchasesForTest(boolean grant) {
        sGrantPurchases = grant;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void startConnection(BillingClientStateListener listener) {
        mHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    /** The features our code asks about (subscriptions) are supported while connected. */
    public BillingResult isFeatureSupported(String feature) {
        return mReady ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        mHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(owned(skuType))));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (int i = 0; i < params.mSkus.size(); i++) {
            details.add(new SkuDetails(params.mSkus.get(i), params.mType, i));
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /** Only in-app purchases are consumed; the purchase is no longer owned after it. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        mHandler.post(() -> {
            boolean consumed = owned(SkuType.INAPP).removeIf(p -> p.getPurchaseToken().equals(params.mPurchaseToken));
            listener.onConsumeResponse(consumed ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "Nothing owned to consume."), params.mPurchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mHandler.post(() -> {
            boolean found = false;
            for (List<Purchase> owned : mOwned.values()) {
                for (int i = 0; i < owned.size(); i++) {
                    if (owned.get(i).getPurchaseToken().equals(params.mPurchaseToken)) {
                        owned.set(i, acknowledged(owned.get(i)));
                        found = true;
                    }
                }
            }
            listener.onAcknowledgePurchaseResponse(found ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "Nothing owned to acknowledge."));
        });
    }

    /**
     * An update must name an owned SKU to replace; the flow's answer then goes to the listener:
     * USER_CANCELED, or with the test switch on a new purchase that replaces the old SKU.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String type = params.mSkuDetails.getType();
        if ((params.mOldSku != null) && owned(type).stream().noneMatch(p -> p.getPurchaseToken().equals(params.mOldPurchaseToken))) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "The SKU to replace is not owned.");
        }
        mHandler.post(() -> {
            if (!sGrantPurchases) {
                mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
                return;
            }
            Purchase purchase = grant(params.mSkuDetails);
            owned(type).removeIf(p -> p.getPurchaseToken().equals(params.mOldPurchaseToken));
            owned(type).add(purchase);
            mListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        });
        return result(BillingResponseCode.OK, "");
    }

    private List<Purchase> owned(String type) {
        return mOwned.computeIfAbsent(type, t -> new ArrayList<>());
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    /** A new purchased, unacknowledged order for the SKU, as Play writes its JSON. */
    private Purchase grant(SkuDetails details) {
        mOrders++;
        try {
            return new Purchase(new JSONObject()
                    .put("orderId", "GPA.standin-" + mOrders)
                    .put("packageName", mContext.getPackageName())
                    .put("productId", details.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", "standin-token-" + mOrders)
                    .put("autoRenewing", SkuType.SUBS.equals(details.getType()))
                    .put("acknowledged", false).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e); // the stand-in's own JSON always parses
        }
    }

    private static Purchase acknowledged(Purchase purchase) {
        try {
            return new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
