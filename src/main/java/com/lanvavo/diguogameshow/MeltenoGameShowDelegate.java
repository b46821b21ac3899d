package com.lanvavo.diguogameshow;

/**
 * What the house ads tell the game. MeltenoGameShow asks shouldDisplayInterstitial before it
 * opens a house interstitial, and reports display, click, close and hide with the placement and,
 * for interstitials and banners, the shown item.
 */
public interface MeltenoGameShowDelegate {
    /**
     * Asked on every showInterstitial; false blocks it, and with no delegate it is allowed.
     */
    boolean shouldDisplayInterstitial();

    boolean shouldDisplayMore();

    void didRefreshMore(long code, long cache);

    void didDisplayAlert(String placement);

    void didClickAlert(String placement);

    /**
     * At most once per shown interstitial, with no placement.
     */
    void didCloseInterstitial();

    void didReceiveError(String placement, String code, String message);

    void didCacheAlertData();

    void didDisplayInterstitial(String placement, FGAppItem data);

    void didClickInterstitial(String placement, FGAppItem data);

    void didDisplayBanner(String placement, FGAppItem data);

    void didClickBanner(String placement, FGAppItem data);

    void didDisplayStartInterstitial(String placement);

    void didClickStartInterstitial(String placement);

    void didDisplayStickee(String placement);

    void didClickStickee(String placement);

    void didDisplayNative(String placement);

    void didClickNative(String placement);

    void didDisplayMore(String placement);

    void didClickMore(String placement);

    /**
     * Gets the placement of the last showBanner, "" before any.
     */
    void didHideBanner(String placement);

    void didHideNative(String placement);
}
