package com.dralerix.melteno.template;

import android.graphics.Rect;

/**
 * The host activity as the bridges reach it through PubShareService.getGameHandler(): work posted
 * to the UI thread, the ad calls of UnityAd, the purchase result of UnityIap and the exit dialog of
 * DDJni.
 */
public interface GameHandlerInterface {
    void loadHandlerPostMethod(Runnable runnable);

    void loadEcpm();

    boolean showAdWithPlatforms(String adType, String adName, long delay);

    float showBanner(float delayTime, boolean show, boolean anim, int position, String adId, String key);

    boolean showGameInterstitialAd(String placement, String eventName);

    void setRewardVideoToken(String token);

    void showRewardVideo();

    void showBbanner(String adid, String key, Rect bound, boolean isMatchBg);

    void hideBbanner(String key, boolean isclose);

    void resumeBbanner(String path, String blockid);

    void showNativeAD(String placement, float x, float y, float w, float h, String eventName);

    void hideNativeAD(boolean resumePlaying);

    void resumeNativeAD(String eventName);

    void onIabPurchaseFinished(String sku);

    void showExitConfirmDlg();
}
