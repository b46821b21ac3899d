package com.raldefen.android.common.support;

/**
 * Ad events that ADSupport relays to the host. Each ad event carries the token the game gave with
 * the placement's show call and the name of the network that served the ad.
 */
public interface ADSupportListener {
    /**
     * No token or network: this event belongs to no placement.
     */
    void onAdMediationDidLaunch();

    void onBannerDidLoad(String token, String platform);

    void onBannerDidShow(String token, String platform);

    void onBannerDidClick(String token, String platform);

    /**
     * The Bbanner events are a set of their own beside the banner ones, and an implementer has to
     * answer both.
     */
    void onBbannerDidLoad(String token, String platform);

    void onBbannerDidShow(String token, String platform);

    void onBbannerDidClick(String token, String platform);

    void onInterstitialDidLoad(String token, String platform);

    void onInterstitialDidShow(String token, String platform);

    void onInterstitialDidClick(String token, String platform);

    void onInterstitialDidDismiss(String token, String platform);

    void onVideoDidLoad(String token, String platform);

    void onVideoDidShow(String token, String platform);

    void onVideoDidClick(String token, String platform);

    void onVideoDidClose(String token, String platform);

    void onVideoDidComplete(String token, String platform);

    void onVideoDidFailToPlay(String token, String platform);

    void onNativeDidLoad(String token, String platform);

    void onNativeDidShow(String token, String platform);

    void onNativeDidClick(String token, String platform);

    /** The exit dialog with its native ad was closed without quitting. */
    void onExitDialogDidCancel();

    /** The pause dialog (the X native ad) came up, and later went away. */
    void onPauseDialogDidShow();

    void onPauseDialogDidClose();

    /**
     * Like the dialog callbacks, the Tapjoy ones carry no token or network name.
     */
    void tapjoyContentIsReady();

    void addTapjoyCurrency(int currency);
}
