/*
 * An activity implements these methods and registers itself through
 * PubShareService.setGameHandler, and callers reach it through PubShareService.getGameHandler.
 * That getter returns null until the first registration, so a caller must check for null or run
 * only after the activity has registered. PubShareService holds a single handler, so a later
 * registration replaces the earlier one. Several ad kinds pair a readiness query with a show call,
 * such as isRewardVideoReady with showRewardVideo or hasNativeAdX with showNativeAdX. Banners,
 * native ads and stickee ads also have pause and resume calls.
 */
package com.cocos2d.melteno.template;

import android.graphics.Rect;

/**
 * What the game's native code asks of the game activity (through PubShareService): ads, purchases
 * and a few platform calls.
 */
public interface GameBaseHandlerInterface {
    void loadHandlerPostMethod(Runnable action);

    void loadAD();

    void initSdk();

    void loadEcpm();

    void runOnGameThread(Runnable r);

    void setIsPlayingMiniGame(boolean value);

    void startGAIScreenForApp(String screenName);

    void saveAssetsFileToSD(String sandboxPath);

    void showExitConfirmDlg();

    void onIabPurchaseFinished(String sku);

    float showAD(boolean bDischarge, boolean bPlayStammer, int delayTime);

    float showBanner(float banner, boolean bDischarge, boolean bPlayStammer, int delayTime, String placement, String token);

    void pauseADBanner();

    void resumeADBanner();

    void setADLayoutUp(boolean up);

    boolean hasBbanner(String placement);

    void showBbanner(String placement, String token, Rect rect, boolean disappear);

    void hideBbanner(String placement, boolean disappear);

    void resumeBbanner(String placement, String token);

    boolean showGameInterstitialAd(String adType, String token);

    boolean isGameInterstitialAdReady(String token);

    boolean showAdWithPlatforms(String tag, String platform, long frequencyTimeLimit);

    boolean hasAdWithPlatforms(String tag, long frequencyTimeLimit);

    boolean showGameRewardedInterstitialAd();

    boolean isGameRewardedInterstitialAdReady();

    void setWillShowRewardInterstitial(boolean value);

    boolean isRewardVideoReady();

    void showRewardVideo();

    void setRewardVideoToken(String token);

    boolean hasNativeAd();

    boolean hasAdMobNativeAd();

    void setNativeAdRect(float x, float y, float width, float height);

    void showNativeAD(String placement, String token);

    /**
     * Overload of the two-argument showNativeAD that also passes a position and size, as the same
     * four floats setNativeAdRect takes.
     */
    void showNativeAD(String placement, float x, float y, float width, float height, String token);

    void hideNativeAD(boolean doAnimation);

    /**
     * NativeAnimation declares no methods, so whatever is passed here carries its behaviour only
     * in its concrete type.
     */
    void doPresentAnimation(NativeHelper.NativeAnimation showAction, long delayTime);

    void pauseNativeAD();

    void resumeNativeAD(String token);

    void setWillPausingAllAdsOnNativeShow();

    boolean hasNativeAdX();

    void showNativeAdX(String resourceName, String placement, int gravity);

    void pauseMCAdStickee();

    void resumeMCAdStickee();

    boolean hasTapjoyRewards();

    void showTapjoyRewards();

    boolean hasMeltenoInterstitial();

    void showMeltenoInterstitial(String placement);
}
