package com.degoo.diguogameshow;

/**
 * What the house ads (MeltenoGameShow) report to the app, and the two questions they ask it.
 */
public interface MeltenoGameShowDelegate {
    /** Asked before a house interstitial is offered; false keeps it from showing. */
    boolean shouldDisplayInterstitial();

    void didDisplayInterstitial(String placement, FGAppItem appItem);

    void didClickInterstitial(String placement, FGAppItem appItem);

    void didCloseInterstitial();

    void didDisplayStartInterstitial(String placement);

    void didClickStartInterstitial(String placement);

    void didDisplayStickee(String placement);

    void didClickStickee(String placement);

    /** The app config with the house-ad list was refreshed from the server. */
    void didCacheAlertData();

    /**
     * Arguments are passed through as longs; no placement is given for this event.
     */
    void didRefreshMore(long hours, long count);

    void didDisplayAlert(String placement);

    void didClickAlert(String placement);

    void didHideBanner(String placement);

    /**
     * Banner display and click carry the advertised app item, as the interstitial ones do; hiding
     * a banner gives only the placement.
     */
    void didDisplayBanner(String placement, FGAppItem appItem);

    void didClickBanner(String placement, FGAppItem appItem);

    /**
     * The second of the two questions the house ads ask the app.
     */
    boolean shouldDisplayMore();

    void didDisplayMore(String placement);

    void didClickMore(String placement);

    void didDisplayNative(String placement);

    void didClickNative(String placement);

    void didHideNative(String placement);

    /**
     * The one error report for every house-ad kind; error is a message string.
     */
    void didReciveError(String tag, String placement, String error);
}
