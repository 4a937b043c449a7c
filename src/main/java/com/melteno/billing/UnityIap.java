/*
 * Connects a game's in-app billing calls to the DDIap singleton and sends the results back through
 * UnityMessenger. setup reads a key and comma-separated product lists from context meta-data. It
 * then calls onCreate, which marks the bridge initialized and registers a callback that dismisses
 * progress, records statistics and forwards purchase, validation and subscription results. Most
 * static entry points queue their work on Utils.getHandler() and either do nothing or report
 * failure until mInited is true, while getSubscriptions, userManagerSubscription and the support
 * checks answer at once. Shared state is the singleton's mInited and mSubsInited flags, which the
 * lifecycle methods also check.
 */
package com.melteno.billing;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.cocos2d.melteno.template.DDJni;
import com.cocos2d.melteno.template.PubShareService;
import com.cocos2d.melteno.template.Utils;
import com.fenrezo.UnityMessenger;
import com.ixnotia.admediation.common.DGAdUtils;
import com.zenbevio.melteno.UnitySta;
import com.zenbevio.melteno.iap.IUnitySkuDetails;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import puzzle.tap.merge.bgames.R;

public class UnityIap {

    /**
     * Created lazily by getInstance; the static methods reach the two flags through it.
     */
    private static UnityIap INSTANCE;

    private UnityIap() {}

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized UnityIap getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UnityIap();
        }
        return INSTANCE;
    }

    /**
     * These meta-data names are read by setup. The key is required, the skus entries hold
     * comma-separated product ids, and the noad entry holds a number that DDIapType.parse turns
     * into an auto no-ad type.
     */
    static final String kIabMetaData_Key = "com.melteno.iab.key";
    static final String kIabMetaData_Skus_InApp = "com.melteno.iab.skus.inapp";
    static final String kIabMetaData_Skus_Subs = "com.melteno.iab.skus.subs";
    static final String kIabMetaData_Skus_Non_Consumable = "com.melteno.iab.skus.non_consumable";
    static final String kIabMetaData_Skus_Noad = "com.melteno.iab.skus.noad";
    static final String kIabMetaData_Noad = "com.melteno.iab.noad";

    /**
     * Asks DDIap directly without checking mInited, unlike isIAPSupported below.
     */
    public static boolean isIAPNoAD() {
        return DDIap.getInstance().isNoAD();
    }

    public static boolean isIAPSupported() {
        if (!getInstance().mInited) {
            return false;
        }
        return DDIap.getInstance().isBillingSupported();
    }

    /**
     * Becomes true only after setup has run and the callback's onSubscriptions has fired at least
     * once.
     */
    public static boolean isSubscriptionInited() {
        if (!getInstance().mInited) {
            return false;
        }
        return getInstance().mSubsInited;
    }

    /**
     * Runs on the calling thread. Each purchase's original JSON is parsed into a JSONObject, so
     * the result is an array of objects rather than quoted strings. A purchase whose JSON fails to
     * parse is dropped silently. The method returns "[]" before setup or when DDIap returns null
     * or an empty array.
     */
    public static String getSubscriptions() {
        if (!getInstance().mInited) {
            return "[]";
        }
        Purchase[] purchases = DDIap.getInstance().getSubscriptions();
        if (purchases != null && purchases.length > 0) {
            JSONArray purchaserArray = new JSONArray();
            for (int i = 0; i < purchases.length; i++) {
                Purchase purchase = purchases[i];
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    purchaserArray.put(json);
                } catch (JSONException e) {}
            }
            return purchaserArray.toString();
        }
        return "[]";
    }

    /**
     * If billing is not initialized, the failure message is still sent so the caller gets a reply
     * for this sku. Otherwise the start is logged with whatever details DDIap holds, which may be
     * null, and a waiting dialog is shown; the callback's finished or failed handler dismisses it.
     */
    public static void purchase(final String sku) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    UnityMessenger.onProductPurchaseFailed(sku);
                    return;
                }

                IUnitySkuDetails skuDetails = DDIap.getInstance().getSkuDetails(sku);
                UnitySta.onIapStartPurchase(sku, skuDetails);

                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().purchase(Utils.getActivity(), sku);
            }
        });
    }

    public static void subscription(final String sku) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    UnityMessenger.onProductPurchaseFailed(sku);
                    return;
                }

                IUnitySkuDetails skuDetails = DDIap.getInstance().getSkuDetails(sku);
                UnitySta.onIapStartPurchase(sku, skuDetails);

                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().subscription(Utils.getActivity(), sku);
            }
        });
    }

    /**
     * Failure and statistics are reported under newSku, the product being bought; oldSku is passed
     * only to DDIap.updateSubscription.
     */
    public static void updateSubscription(final String oldSku, final String newSku) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    UnityMessenger.onProductPurchaseFailed(newSku);
                    return;
                }

                IUnitySkuDetails skuDetails = DDIap.getInstance().getSkuDetails(newSku);
                UnitySta.onIapStartPurchase(newSku, skuDetails);

                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().updateSubscription(Utils.getActivity(), oldSku, newSku);
            }
        });
    }

    /**
     * Returns "" before setup, and otherwise DDIap's string unchanged.
     */
    public static String userManagerSubscription() {
        if (!getInstance().mInited) {
            return "";
        }
        return DDIap.getInstance().userManagerSubscription();
    }

    /**
     * Before setup this silently does nothing, unlike purchase, which reports a failure.
     */
    public static void restore() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().restore();
            }
        });
    }

    public static void validate(final String transaction) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                // A successful result comes back through the callback's onIabValidateSucceeded.
                DDIap.getInstance().validate(transaction);
            }
        });
    }

    public static void querySkuDetails() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().querySkuDetails();
            }
        });
    }

    /******************测试内购*******************/

    public static void testClearNoAd() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().testClearNoAd();
            }
        });
    }

    /****************内购免广告开关**************/

    public void setAutoNoAdType(long nAutoNoAdType) {
        // A value that parse maps to null is ignored, so the current auto no-ad type is left as it
        // was.
        DDIap.DDIapType iapType = DDIap.DDIapType.parse(nAutoNoAdType);
        if (iapType != null) {
            setAutoNoAdType(iapType);
        }
    }

    public void setAutoNoAdType(final DDIap.DDIapType iapType) {
        // Not gated on mInited, so the type can be set before setup.
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                DDIap.getInstance().setAutoNoAdTypes(iapType);
            }
        });
    }

    public static void setNoAd(String sku, boolean noad) {
        setNoAdInfo(sku, noad);
    }

    /**
     * Not gated on mInited. setup also calls DDIap.setNoAdInfo directly, with true, for each sku
     * in the noad meta-data.
     */
    public static void setNoAdInfo(final String sku, final boolean noad) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                DDIap.getInstance().setNoAdInfo(sku, noad);
            }
        });
    }

    public static void setNonConsumableSku(final String sku) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().setNonConsumableSku(sku);
            }
        });
    }

    /*****************初始化*****************/
    public static void init() {
        // setup runs on the same handler as the other posted calls. Calls posted after init()
        // therefore run after setup and see mInited set, as long as setup reached onCreate.
        // Utils.getActivity() is the Context used to read the meta-data.
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                getInstance().setup(Utils.getActivity());
            }
        });
    }

    /**
     * Set by onCreate before DDIap reports setup completion. It gates nearly every entry point and
     * all four lifecycle methods.
     */
    private boolean mInited = false;
    private boolean mSubsInited = false;
    /**
     * Returns true at once if already initialized. A missing or empty key stops before onCreate
     * and leaves mInited false.
     */
    public boolean setup(Context context) {
        if (mInited) {
            return true;
        }

        String key = DGAdUtils.getMetaData(context, UnityIap.kIabMetaData_Key);
        if (key == null || key.isEmpty()) {
            return false;
        }

        List<String> inAppSkuList = null;
        String inAppSkus = DGAdUtils.getMetaData(context, UnityIap.kIabMetaData_Skus_InApp);
        if (!TextUtils.isEmpty(inAppSkus)){
            // For example, "gold,gems" becomes ["gold","gems"]. split does not trim, so "a, b"
            // yields " b". Arrays.asList gives a fixed-size list, and a missing entry leaves the
            // list null.
            inAppSkuList = Arrays.asList(inAppSkus.split(","));
        }

        List<String> subsSkuList = null;
        String subsSkus = DGAdUtils.getMetaData(context, UnityIap.kIabMetaData_Skus_Subs);
        if (!TextUtils.isEmpty(subsSkus)) {
            subsSkuList = Arrays.asList(subsSkus.split(","));
        }

        String non_consumable = DGAdUtils.getMetaData(context, kIabMetaData_Skus_Non_Consumable);
        if (non_consumable != null && !non_consumable.isEmpty()) {
            List<String> nonConsumableSkuList = Arrays.asList(non_consumable.split(","));
            onCreate(key, inAppSkuList, subsSkuList, nonConsumableSkuList);
        } else {
            onCreate(key, inAppSkuList, subsSkuList, null);
        }

        String autoNoAd = DGAdUtils.getMetaData(context,UnityIap.kIabMetaData_Noad);
        // onCreate has already run at this point, so the false returns below leave mInited true. A
        // later setup call then returns true straight away, and the noad sku list is not applied
        // on that path.
        if (autoNoAd != null && !autoNoAd.isEmpty()) {
            try {
                long nAutoNoAdType = Long.parseLong(autoNoAd);
                DDIap.DDIapType iapType = DDIap.DDIapType.parse(nAutoNoAdType);
                if (iapType == null) {
                    return false;
                } else {
                    DDIap.getInstance().setAutoNoAdTypes(iapType);
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        // Each listed sku is registered with DDIap as one that removes ads.
        String noad_sku = DGAdUtils.getMetaData(context, UnityIap.kIabMetaData_Skus_Noad);
        if (noad_sku != null && !noad_sku.isEmpty()) {
            String[] noAdSkuArray = noad_sku.split(",");
            for (int i = 0; i < noAdSkuArray.length; i++) {
                DDIap.getInstance().setNoAdInfo(noAdSkuArray[i], true);
            }
        }

        // Always true here, because onCreate has set it.
        return mInited;
    }

    public void onCreate(String key, List<String> inAppSkus, List<String> subsSkus,
                         List<String> nonConsumableSkus) {
        // Set before DDIap.onCreate is called, so it means setup was started, not that billing is
        // ready; readiness arrives through onIabSetupFinished.
        mInited = true;

        DDIap.getInstance().onCreate(key, inAppSkus, subsSkus, new DDIapCallback() {
            @Override
            public void onIabSetupFinished(boolean success) {
                UnityMessenger.onIabSetupFinished(success);
            }

            @Override
            public void onIabPurchaseFinished(Purchase purchase) {
                // Closes the waiting dialog opened by purchase, subscription or
                // updateSubscription.
                DDJni.dismissProgress();

                // Only the first product id of the purchase goes to the game handler and the
                // details lookup. Statistics are skipped when DDIap has no details for it, but the
                // success message always carries the full original JSON.
                PubShareService.getInstance().getGameHandler().onIabPurchaseFinished(purchase.getSkus().get(0));

                IUnitySkuDetails skuDetails = DDIap.getInstance().getSkuDetails(purchase.getSkus().get(0));
                if (skuDetails != null) {
                    UnitySta.onIapPurchaseEvent(DDIap.getInstance().toUnityPurchase(purchase), skuDetails);
                }

                UnityMessenger.onProductPurchaseSucceeded(purchase.getOriginalJson());
            }

            @Override
            public void onIabPurchaseFailed(String productId, String errorMsg) {
                DDJni.dismissProgress();

                // The details may be null; they are passed to the statistics call either way.
                IUnitySkuDetails skuDetails = DDIap.getInstance().getSkuDetails(productId);

                UnitySta.onIabPurchaseFailed(productId, skuDetails, errorMsg);

                UnityMessenger.onProductPurchaseFailed(productId);
            }

            @Override
            public void onIabValidateSucceeded(String skuPrices) {
                UnityMessenger.onProductValidateSucceeded(skuPrices);
            }

            @Override
            public void onSubscriptions(Purchase[] purchases) {
                // Marks subscriptions as known even when the list is empty, which makes
                // isSubscriptionInited return true.
                mSubsInited = true;
                if (purchases != null && purchases.length > 0)  {
                    JSONArray purchaserArray = new JSONArray();
                    for (int i = 0; i < purchases.length; i++) {
                        Purchase purchase = purchases[i];
                        try {
                            JSONObject json = new JSONObject(purchase.getOriginalJson());
                            purchaserArray.put(json);
                        } catch (JSONException e) {}
                    }
                    UnityMessenger.onSubscriptions(purchaserArray);
                } else {
                    // Sends null rather than an empty array when there are no subscriptions,
                    // unlike getSubscriptions, which returns "[]".
                    UnityMessenger.onSubscriptions(null);
                }
            }
        }, nonConsumableSkus);
    }

    /*******************生命周期函数*****************/

    public void onStart() {
        // Each lifecycle method is a no-op until onCreate has set mInited, so DDIap only sees
        // lifecycle events after it was created.
        if (!mInited) {
            return;
        }
        DDIap.getInstance().onStart();
    }

    public void onPause() {
        if (!mInited) {
            return;
        }
        DDIap.getInstance().onPause();
    }

    public void onResume() {
        if (!mInited) {
            return;
        }
        DDIap.getInstance().onResume();
    }

    public void onStop() {
        if (!mInited) {
            return;
        }
        DDIap.getInstance().onStop();
    }

    public boolean isInited() {
        return mInited;
    }

    public boolean isSubsInited() {
        return mSubsInited;
    }
}
