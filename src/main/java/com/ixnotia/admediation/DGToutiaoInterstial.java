/*
 * Adapts ByteDance full-screen video ads to the DGAdInterstitialCustomEvent interface.
 * loadInterstitial checks the extras and sets up the SDK through DGToutiao.init, then requests an
 * ad with this object as the load listener. onFullScreenVideoAdLoad stores the ad and reports it
 * as loaded, while onError reports a mapped failure. showInterstitial attaches a listener that
 * forwards show, click and close events, plays the stored ad, then drops it. Callers must load,
 * wait for the loaded callback, then show, and finally call onInvalidate to release the listener,
 * context and ad.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGToutiaoInterstial extends DGAdInterstitialCustomEvent implements TTAdNative.FullScreenVideoAdListener {
    /**
     * These keys are read from localExtras, and all three must be present for a load to proceed.
     */
    public static final String PLACEMENT_APP_KEY = "platform_app_id";
    public static final String PLACEMENT_NAME_KEY = "platform_app_name";
    public static final String PLACEMENT_ID_KEY = "platform_slot_id";

    private Context mContext = null;
    private String mPlacementId = null;

    private TTFullScreenVideoAd mInterstitial = null;

    /**
     * Checks only that the keys exist. A key mapped to null, or to a value that is not a String,
     * still passes here.
     */
    private boolean extrasAreValid(final Map<String, Object> serverExtras) {
        return serverExtras.containsKey(PLACEMENT_APP_KEY) &&
                serverExtras.containsKey(PLACEMENT_NAME_KEY) &&
                serverExtras.containsKey(PLACEMENT_ID_KEY);
    }

    @Override
    public String sdkPlacementId(Map<String, Object> serverExtras){
        // Prefers the id set by the last load, which is the test slot in test mode, and falls back
        // to the extras before any load.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (serverExtras.containsKey(PLACEMENT_ID_KEY)) {
            return (String) serverExtras.get(PLACEMENT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadInterstitial(Context context,
                                 DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener adInterstitialCustomEventListener,
                                 Map<String, Object> localExtras) {
        setAdListener(adInterstitialCustomEventListener);

        mContext = context;
        // Logs each reason that applies, then reports a single configuration failure and makes no
        // request.
        if (mContext == null || !extrasAreValid(localExtras)) {
            if (mContext == null){
                DGAdLog.e("DGToutiaoInterstial context is null!");
            }

            if (!extrasAreValid(localExtras)){
                DGAdLog.e("DGToutiaoInterstial extras invalid:%s",localExtras.toString());
            }

            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        String appID = (String) localExtras.get(PLACEMENT_APP_KEY);
        String appName = (String) localExtras.get(PLACEMENT_NAME_KEY);
        mPlacementId = (String) localExtras.get(PLACEMENT_ID_KEY);
        // Test mode replaces all three values, including the placement id later returned by
        // sdkPlacementId.
        if (DGAdSetting.isTestAdModel()) {
            appID = DGToutiao.TEST_APPID;
            appName = DGToutiao.TEST_APPNAME;
            mPlacementId = DGToutiao.TEST_SLOT_INTERSTITIAL;
        }

        // Only the first init in the process takes effect, so a later load with a different app id
        // still uses the first configuration.
        DGToutiao.init(context, appID, appName);

        // orientation 1: vertical
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mPlacementId)
                .setOrientation(1)
                .setImageAcceptedSize(500, 500)
                .build();

        DGAdLog.d("DGToutiaoInterstial loadFullScreenVideoAd:%s",mPlacementId);
        DGToutiao.getAdNative().loadFullScreenVideoAd(adSlot, this);
    }

    @Override
    public boolean isReady() {
        // Ready as soon as the load callback has stored an ad, until it is shown.
        return mInterstitial != null;
    }

    @Override
    public void showInterstitial() {
        if (isReady()){
            //设置全屏视频广告交互回调
            mInterstitial.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                    DGAdLog.d("DGToutiaoInterstial FullVideoAd show");
                    DGAdInterstitialCustomEventListener listener = DGToutiaoInterstial.this.getAdListener();
                    if (listener != null) {
                        listener.onInterstitialShown();
                    }
                }

                @Override
                public void onAdVideoBarClick() {
                    DGAdLog.d("DGToutiaoInterstial FullVideoAd bar click");
                    DGAdInterstitialCustomEventListener listener = DGToutiaoInterstial.this.getAdListener();
                    if (listener != null) {
                        listener.onInterstitialClicked();
                    }
                }

                @Override
                public void onAdClose() {
                    DGAdLog.d("DGToutiaoInterstial FullVideoAd close");
                    DGAdInterstitialCustomEventListener listener = DGToutiaoInterstial.this.getAdListener();
                    if (listener != null) {
                        listener.onInterstitialDismissed();
                    }
                }

                @Override
                public void onVideoComplete() {
                    DGAdLog.d("DGToutiaoInterstial FullVideoAd complete");
                }

                @Override
                public void onSkippedVideo() {
                    DGAdLog.d("DGToutiaoInterstial FullVideoAd skipped");
                }
            });

            // mContext must be the Activity passed to loadInterstitial; any other Context makes
            // this cast throw.
            mInterstitial.showFullScreenVideoAd((Activity) mContext);
            // A shown ad is spent, so the next show needs a new load.
            mInterstitial = null;
        }else {
            // With no loaded ad, this reports a dismissal rather than a failure, so the caller
            // proceeds as if the ad had closed.
            DGAdInterstitialCustomEventListener listener = DGToutiaoInterstial.this.getAdListener();
            if (listener != null) {
                listener.onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        // After this, SDK callbacks that check getAdListener for null reach no one.
        setAdListener(null);
        mContext = null;

        if (mInterstitial !=null){
            mInterstitial.setFullScreenVideoAdInteractionListener(null);
            mInterstitial = null;
        }
    }

    @Override
    public void onError(int code, String message) {
        DGAdLog.d("DGToutiaoInterstial onError:%s,code=%d",message,code);

        DGAdInterstitialCustomEventListener listener = getAdListener();
        if (listener != null) {
            // The raw SDK code passes through DGToutiao.getErrorCode, so unknown codes arrive as
            // ADAPTER_CONFIGURATION_ERROR.
            listener.onInterstitialFailed(DGToutiao.getErrorCode(code));
        }
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        DGAdLog.d("DGToutiaoInterstial onFullScreenVideoAdLoad");

        // Replaces any ad stored earlier, so only the most recent load can be shown.
        mInterstitial = ad;

        DGAdInterstitialCustomEventListener listener = getAdListener();
        if (listener != null) {
            listener.onInterstitialLoaded();
        }
    }

    @Override
    public void onFullScreenVideoCached() {
        DGAdLog.d("DGToutiaoInterstial onFullScreenVideoCached");
    }
}
