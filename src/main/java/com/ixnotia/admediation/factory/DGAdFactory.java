/*
 * Chooses the ad type's factory and asks it about the platform. The three banner kinds share the
 * banner factory, and any type without a case is unsupported.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

/**
 * Whether a platform can serve an ad type: the type's factory names a custom event class for the
 * platform and that class is bundled.
 */
public class DGAdFactory {

    public static boolean isAdSupported(DGAdPlatform platform, DGAdType adType) {
        String className;
        switch (adType) {
            case Interstitial:
                className = DGAdInterstitialFactory.getClassName(platform);
                // A null name short-circuits, so isImplemented is only asked about a real class
                // name; the same check repeats for each type below.
                return className != null && DGAdInterstitialFactory.isImplemented(className);
            case RewardedVideo:
                className = DGAdRewardedVideoFactory.getClassName(platform);
                return className != null && DGAdRewardedVideoFactory.isImplemented(className);
            case Banner:
            case Hbanner:
            case Bbanner:
                className = DGAdBannerFactory.getClassName(platform);
                return className != null && DGAdBannerFactory.isImplemented(className);
            case Native:
                className = DGAdNativeFactory.getClassName(platform);
                return className != null && DGAdNativeFactory.isImplemented(className);
            default:
                return false;
        }
    }
}
