package com.tinypiece.android.common.support;

/**
 * Ad events for the game. Every placement event carries the mediation placement name and the
 * token on top of that placement's token stack.
 */
public interface ADSupportListener {
    /**
     * Called once per banner event; placement is the mediation name, token the top of that
     * placement's stack.
     */
    void onBannerDidShow(String placement, String token);

    void onBannerDidClick(String placement, String token);

    void onBannerDidLoad(String placement, String token);

    /**
     * Bbanner events take the same arguments as the banner events but are separate callbacks.
     */
    void onBbannerDidLoad(String placement, String token);

    void onBbannerDidShow(String placement, String token);

    void onBbannerDidClick(String placement, String token);

    void onInterstitialDidLoad(String placement, String token);

    void onInterstitialDidShow(String placement, String token);

    void onInterstitialDidClick(String placement, String token);

    void onInterstitialDidDismiss(String placement, String token);

    void onVideoDidLoad(String placement, String token);

    void onVideoDidShow(String placement, String token);

    void onVideoDidClick(String placement, String token);

    void onVideoDidClose(String placement, String token);

    void onVideoDidFailToPlay(String placement, String token);

    void onVideoDidComplete(String placement, String token);

    void onNativeDidLoad(String placement, String token);

    void onNativeDidShow(String placement, String token);

    void onNativeDidClick(String placement, String token);

    /**
     * Unlike the placement events, this one carries no placement or token.
     */
    void onAdMediationDidLaunch();

    /** The exit dialog was closed without quitting; what it paused may resume. */
    void onExitDialogDidCancel();

    /** A dialog that covers the game (native X) opened; other ad surfaces should pause. */
    void onPauseDialogDidShow();

    /**
     * Pairs with onPauseDialogDidShow; surfaces paused there may resume.
     */
    void onPauseDialogDidClose();

    /** A Tapjoy rewarded ad is ready in the rewarded video placement. */
    void tapjoyContentIsReady();

    /**
     * Tapjoy currency is reported through its own callback, not onVideoDidComplete.
     */
    void addTapjoyCurrency(int value);
}
