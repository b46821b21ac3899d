package com.dralerix.melteno.template;

import android.graphics.Rect;

/**
 * The host activity as the bridges reach it through PubShareService.getGameHandler(): work posted
 * to the UI thread, the ad calls of UnityAd, the purchase result of UnityIap and the exit dialog of
 * DDJni.
 */
public interface GameHandlerInterface {
    /**
     * Implementations must also be Activity subclasses, because DDJni casts the handler to
     * Activity for its progress dialog.
     */
    void loadHandlerPostMethod(Runnable runnable);

    void loadEcpm();

    boolean showAdWithPlatforms(String token, String placement, long platforms);

    float showBanner(float delayTime, boolean show, boolean top, int position, String adId, String key);

    boolean showGameInterstitialAd(String token, String placement);

    void setRewardVideoToken(String token);

    void showRewardVideo();

    void showBbanner(String token, String placement, Rect bound, boolean isMatchBg);

    void hideBbanner(String placement, boolean isClose);

    void resumeBbanner(String placement, String token);

    void showNativeAD(String placement, float x, float y, float w, float h, String eventName);

    void hideNativeAD(boolean release);

    void resumeNativeAD(String eventName);

    void onIabPurchaseFinished(String sku);

    /**
     * Reached from DDJni.showExitConfirmDlg without a thread switch.
     */
    void showExitConfirmDlg();
}
