/*
 * Declares, on top of GameHandlerInterface, the rest of what the host activity offers the game:
 * copying an asset file, showing, pausing, resuming and loading banners, readiness checks for
 * interstitial, rewarded and native ads, native ad placement and animation, Tapjoy rewards,
 * Melteno interstitials, platform queries and SDK start-up. Only signatures are declared here, so
 * threading and the meaning of values such as the float returned by showAD are left to the
 * implementing activity.
 */
package com.dralerix.melteno.template;

/**
 * Everything the host activity offers the game besides what the bridges call through
 * GameHandlerInterface: ad queries and shows, pausing and resuming the ads, platform answers.
 */
public interface GameBaseHandlerInterface extends GameHandlerInterface {
    void saveAssetsFileToSD(String fileName);

    float showAD(boolean show, boolean top, int position);

    void pauseADBanner();

    void resumeADBanner();

    void loadAD();

    boolean hasAdWithPlatforms(String placement, long platforms);

    boolean isGameInterstitialAdReady(String placement);

    boolean showGameRewardedInterstitialAd();

    boolean isGameRewardedInterstitialAdReady();

    boolean isRewardVideoReady();

    void setWillShowRewardInterstitial(boolean value);

    void startGAIScreenForApp(String screenName);

    void setWillPausingAllAdsOnNativeShow();

    boolean hasNativeAd();

    boolean hasAdMobNativeAd();

    void setNativeAdRect(float x, float y, float w, float h);

    void showNativeAD(String placement, String eventName);

    void doPresentAnimation(NativeHelper.NativeAnimation animation, long duration);

    void pauseNativeAD();

    void pauseMCAdStickee();

    void resumeMCAdStickee();

    boolean hasTapjoyRewards();

    void showTapjoyRewards();

    int getPlatform();

    boolean isAmazon();

    boolean isAndroid();

    void initSdk();

    boolean hasBbanner(String placement);

    boolean hasMeltenoInterstitial();

    void showMeltenoInterstitial(String spaceid);

    boolean hasNativeAdX();

    void showNativeAdX(String eventName, String placement, int delay);

    void setIsPlayingMiniGame(boolean isready);

    void setADLayoutUp(boolean flag);
}
