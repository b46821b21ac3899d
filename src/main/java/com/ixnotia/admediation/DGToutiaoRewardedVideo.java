/*
 * Adapts a rewarded-video ad from the com.bytedance.sdk.openadsdk library to the mediation layer's
 * rewarded-video custom event. loadRewardedVideo checks the extras, reads the app id, app name and
 * slot id, swaps in DGToutiao test values when DGAdSetting is in test mode, initializes through
 * DGToutiao.init and requests an ad with this object as the load listener. The ad arrives in
 * onRewardVideoAdLoad or the request fails in onError. Once an ad is stored, isReady turns true.
 * show then attaches an interaction listener, plays the ad in mContext as an Activity and drops
 * the reference, so each show needs a fresh load. onInvalidate clears the listener, the context
 * and the ad.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGToutiaoRewardedVideo extends DGAdRewardedVideoCustomEvent implements TTAdNative.RewardVideoAdListener {
    /**
     * Keys looked up in the extras map given to loadRewardedVideo; all three must be present or
     * the load fails with a configuration error.
     */
    public static final String PLACEMENT_ID_KEY = "platform_slot_id";
    public static final String PLACEMENT_APP_KEY = "platform_app_id";
    public static final String PLACEMENT_NAME_KEY = "platform_app_name";
    /**
     * Kept from loadRewardedVideo for show, which casts it to Activity, so the context passed to
     * the load must be an Activity by the time show runs.
     */
    private Context mContext = null;
    private String mPlacementId = null;
    /**
     * Set by onRewardVideoAdLoad and cleared by show or onInvalidate; non-null is exactly what
     * isReady reports.
     */
    private TTRewardVideoAd mRewardedVideo = null;

    /**
     * Only key presence is checked, so a key mapped to null passes and the later String casts
     * yield null.
     */
    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(PLACEMENT_APP_KEY)
                && extras.containsKey(PLACEMENT_NAME_KEY)
                && extras.containsKey(PLACEMENT_ID_KEY);
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // Prefers the id saved by the last load, which is the test slot in test mode; before any
        // load it falls back to the extras entry, or null when the key is absent.
        if (mPlacementId!=null && !mPlacementId.isEmpty()){
            return mPlacementId;
        }else if (extras.containsKey(PLACEMENT_ID_KEY)){
            return (String)extras.get(PLACEMENT_ID_KEY);
        }else {
            return null;
        }
    }

    @Override
    public void loadRewardedVideo(final Context context, DGAdRewardedVideoCustomEventListener listener, Map<String, Object> extras) {
        // The listener is stored before validation so the configuration-failure callback below has
        // a receiver.
        setAdListener(listener);
        this.mContext = context;
        if (context == null || !extrasAreValid(extras)) {
            if (context == null){
                DGAdLog.e("DGToutiaoRewardedVideo context is null!");
            }
            if (!extrasAreValid(extras)){
                DGAdLog.e("DGToutiaoRewardedVideo extras invalid:%s", extras.toString());
            }
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        String appId = (String)extras.get(PLACEMENT_APP_KEY);
        String appName = (String)extras.get(PLACEMENT_NAME_KEY);
        mPlacementId = (String)extras.get(PLACEMENT_ID_KEY);
        // In test mode all three values from extras are replaced, so sdkPlacementId later reports
        // the test slot, not the configured one.
        if (DGAdSetting.isTestAdModel()){
            mPlacementId = DGToutiao.TEST_SLOT_REWARDEDVIDEO;
            appId = DGToutiao.TEST_APPID;
            appName = DGToutiao.TEST_APPNAME;
        }

        // Initialization runs on every load and must come before getAdNative is used for the
        // request.
        DGToutiao.init(context,appId,appName);

        // Reward amount 0 and reward name coins are fixed here, not read from extras.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mPlacementId)
                .setOrientation(1) //竖屏
                .setImageAcceptedSize(500,500)
                .setUserID("")//用户id,必传参数
                .setRewardAmount(0)  //奖励的数量
                .setRewardName("coins") //奖励的名称
                .build();
        //调用广告加载从接口，load广告资源
        DGAdLog.d("DGToutiaoRewardedVideo loadFullScreenVideoAd:%s",mPlacementId);
        // The outcome comes back asynchronously through onRewardVideoAdLoad or onError on this
        // object.
        DGToutiao.getAdNative().loadRewardVideoAd(adSlot,this);
    }

    @Override
    public boolean isReady(){
        return mRewardedVideo!=null;
    }

    @Override
    public void show() {
        if (isReady()){
            // A new interaction listener is attached on each show. Each callback tries the
            // per-instance listener first and uses the global listener only when the instance one
            // is null, so an event reaches at most one of them, and is only logged when both are
            // null.
            mRewardedVideo.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    DGAdLog.d("DGToutiaoRewardedVideo onAdShow");
                    if (getAdListener()!=null){
                        getAdListener().onRewardedVideoStarted();
                    }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener()!=null){
                        getGlobalAdListener().onRewardedVideoStarted();
                    }else {
                        DGAdLog.e("DGToutiaoRewardedVideo onAdShow not call\uff01");
                    }
                }

                @Override
                public void onAdVideoBarClick() {
                    DGAdLog.d("DGToutiaoRewardedVideo onAdVideoBarClick");
                    if (getAdListener()!=null){
                        getAdListener().onRewardedVideoClicked();
                    }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener()!=null){
                        getGlobalAdListener().onRewardedVideoClicked();
                    }else {
                        DGAdLog.e("DGToutiaoRewardedVideo onAdVideoBarClick not call\uff01");
                    }
                }

                @Override
                public void onAdClose() {
                    DGAdLog.d("DGToutiaoRewardedVideo onAdClose");
                    if (getAdListener()!=null){
                        getAdListener().onRewardedVideoClosed();
                    }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener()!=null){
                        getGlobalAdListener().onRewardedVideoClosed();
                    }else {
                        DGAdLog.e("DGToutiaoRewardedVideo onAdClose not call\uff01");
                    }
                }

                @Override
                public void onVideoComplete() {
                    DGAdLog.d("DGToutiaoRewardedVideo onVideoComplete");
                    if (getAdListener()!=null){
                        getAdListener().onRewardedVideoCompleted();
                    }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener()!=null){
                        getGlobalAdListener().onRewardedVideoCompleted();
                    }else {
                        DGAdLog.e("DGToutiaoRewardedVideo onVideoComplete not call\uff01");
                    }
                }

                @Override
                public void onVideoError() {
                    DGAdLog.e("DGToutiaoRewardedVideo onVideoError");
                    if (getAdListener()!=null){
                        getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
                    }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener()!=null){
                        getGlobalAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
                    }else {
                        DGAdLog.e("DGToutiaoRewardedVideo onVideoError not call\uff01");
                    }
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,int errorCode, String error) {
                    // Only logs; no reward event is passed to either listener, and a non-empty
                    // reward name is what counts as success here.
                    if (!TextUtils.isEmpty(rewardName)) {
                        DGAdLog.d("DGToutiaoRewardedVideo onRewardVerify");
                    }else {
                        DGAdLog.e("DGToutiaoRewardedVideo onRewardVerify errorCode:%d",errorCode);
                    }
                }

                @Override
                public void onSkippedVideo() {
                    // Skips are logged but not forwarded.
                    DGAdLog.d("DGToutiaoRewardedVideo onSkippedVideo");
                }
            });
            mRewardedVideo.showRewardVideoAd((Activity)mContext);
            // A shown ad is spent, so the next show needs a new load.
            mRewardedVideo = null;
        }else if (getAdListener()!=null){
            // With nothing loaded, the error goes only to the instance listener; with none set,
            // show returns without any callback.
            getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
        }
    }

    @Override
    public void onInvalidate() {
        // After this, isReady is false, and the ad's interaction listener is cleared before the
        // reference is dropped.
        setAdListener(null);
        mContext = null;
        if (mRewardedVideo!=null){
            mRewardedVideo.setRewardAdInteractionListener(null);
            mRewardedVideo = null;
        }
    }


    @Override
    public void onError(int code, String message) {
        DGAdLog.d("DGToutiaoRewardedVideo onError:%s,code=%d", message,code);
        if (getAdListener() != null) {
            // The library's int code is mapped by DGToutiao.getErrorCode before being reported as
            // a load failure.
            getAdListener().onRewardedVideoLoadFailure(DGToutiao.getErrorCode(code));
        } else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener()!=null){
            getGlobalAdListener().onRewardedVideoLoadFailure(DGToutiao.getErrorCode(code));
        }else {
            DGAdLog.e("DGToutiaoRewardedVideo onError not call\uff01");
        }
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
        DGAdLog.d("DGToutiaoRewardedVideo onRewardVideoAdLoad");
        // Storing the ad is what makes isReady return true. Load success is reported only to the
        // instance listener, with no global fallback.
        mRewardedVideo = ttRewardVideoAd;
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onRewardVideoCached() {
        // Only logged; readiness already turned true in onRewardVideoAdLoad.
        DGAdLog.d("DGToutiaoRewardedVideo onRewardVideoCached");
    }
}
