package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.amazon.device.ads.AdRegistration;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

/**
 * SDK setup for MAX and Amazon, the advertising id, and what a MAX ad is in mediation terms.
 */
public class Supports {

    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * Volatile because the background thread writes it while other threads read it.
     */
    private static volatile String sAdvertisingId = null;

    /**
     * Starts MAX (told not to retry failed loads itself when disableAutoRetry, since the MAX ads
     * retry on their own intervals) and registers Amazon when an app key is given.
     */
    public static void init(Activity activity, boolean disableAutoRetry, String amazonAppKey) {
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        if (disableAutoRetry) {
            // Set ahead of initializeSdk().
            sdk.getSettings().setExtraParameter("disable_auto_retry_ad_formats", "INTER,REWARDED");
        }
        sdk.initializeSdk();
        if (!TextUtils.isEmpty(amazonAppKey)) {
            AdRegistration.getInstance(amazonAppKey, activity);
        }
    }

    /**
     * The id fetched by checkGooglePlayServices; null before the fetch ends or when the user
     * limits ad tracking.
     */
    public static String getAdvertisingId() {
        return sAdvertisingId;
    }

    /**
     * Logs when Google Play services is missing and fetches the advertising id in the background.
     */
    public static void checkGooglePlayServices(Activity activity) {
        try {
            // Only a presence check. The id fetch below runs either way, and its own catch logs
            // any failure.
            activity.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            DGAdLog.w("Google Play services is not installed");
        }
        // The thread keeps the application context, so it holds no reference to the activity.
        final Context context = activity.getApplicationContext();
        // getAdvertisingIdInfo blocks and may not be called on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // With limited ad tracking the id stays null.
                    if (!info.isLimitAdTrackingEnabled()) {
                        sAdvertisingId = info.getId();
                    }
                } catch (Exception e) {
                    DGAdLog.w("advertising id not read: %s", e);
                }
            }
        }, "DGAdAdvertisingId").start();
    }

    public static DGAdCacheGroupGrade getGrade(MaxAd ad) {
        // MaxAd revenue is per impression. Times 1000 it gives eCPM, so 0.0025 becomes 2.5.
        return getGrade(getAdType(ad), ad.getRevenue() * 1000.0);
    }

    /**
     * The grade of an eCPM against the ad type's floor prices: High from the High floor, Middle
     * from the Middle floor, Low below.
     */
    static DGAdCacheGroupGrade getGrade(DGAdType adType, double price) {
        DGAdConfig config = DGAdConfig.getInstance();
        // High is tried first, and a price equal to a floor gets that floor's grade.
        if (price >= config.getFloorPrice(adType, DGAdCacheGroupGrade.High)) {
            return DGAdCacheGroupGrade.High;
        }
        if (price >= config.getFloorPrice(adType, DGAdCacheGroupGrade.Middle)) {
            return DGAdCacheGroupGrade.Middle;
        }
        return DGAdCacheGroupGrade.Low;
    }

    public static DGAdPlatform getAdPlatform(MaxAd ad) {
        return DGAdConfig.stringToPlatform(ad.getNetworkName());
    }

    public static DGAdType getAdType(MaxAd ad) {
        MaxAdFormat format = ad.getFormat();
        if (format == MaxAdFormat.INTERSTITIAL) {
            return DGAdType.Interstitial;
        } else if (format == MaxAdFormat.REWARDED) {
            return DGAdType.RewardedVideo;
        } else if (format == MaxAdFormat.BANNER) {
            return DGAdType.Banner;
        }
        // Any other format, such as MREC or native, maps to Unknown.
        return DGAdType.Unknown;
    }
}
