/*
 * Adapts MoPub rewarded ads to this library's rewarded-video custom event. loadRewardedVideo
 * checks the context and extras, records the ad unit id in mPlacementId, and then either loads at
 * once or first starts the MoPub SDK through DGMopub, whose onInitializationFinished callback
 * triggers the load. MoPub's rewarded callbacks are forwarded to this instance's listener, or to
 * the global listener on DGAdRewardedVideoCustomEvent when the instance has none, and are logged
 * when neither exists. show registers this instance with DGMopub for its ad unit just before
 * showing, and onInvalidate removes that registration only if this instance still holds it.
 */
package com.ixnotia.admediation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAds;

import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

public class MopubRewardedVideo extends DGAdRewardedVideoCustomEvent implements MoPubRewardedAdListener, SdkInitializationListener {

    /**
     * Key in the server extras whose value is read as the MoPub ad unit id.
     */
    public static final String PLACEMENT_ID_KEY = "platform_ad_unit_id";
    /**
     * Null until loadRewardedVideo sets it; it keys the DGMopub listener registration and is
     * matched against ad unit ids in reward callbacks.
     */
    private String mPlacementId = null;

    /**
     * Checks only that the key is present, so a present key mapped to null passes.
     */
    private boolean extrasAreValid(final Map<String, Object> serverExtras) {
        return (serverExtras.containsKey(PLACEMENT_ID_KEY));
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // Prefers the id stored by an earlier load, so in test ad mode the randomly chosen id is
        // reported rather than the configured one.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (extras.containsKey(PLACEMENT_ID_KEY)) {
            // The cast assumes the extras value is a String.
            return (String)extras.get(PLACEMENT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEventListener listener, Map<String, Object> extras) {
        // The listener is stored before validation so the configuration failure below reaches the
        // caller.
        setAdListener(listener);
        if (context == null || !extrasAreValid(extras)) {
            // Each problem is logged separately, then a single failure callback is sent.
            if (context == null) {
                DGAdLog.e("MopubRewardedVideo context is null!");
            }
            if (!extrasAreValid(extras)) {
                DGAdLog.e("MopubRewardedVideo extras invalid:%s",extras.toString());
            }
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mPlacementId = (String)extras.get(PLACEMENT_ID_KEY);
        // In test ad mode the configured id is replaced by one picked from the fixed list;
        // nextInt(3) yields an index from 0 to 2.
        if (DGAdSetting.isTestAdModel()) {
            String[] ids = new String[]{"920b6145fb1546cf8b5cf2ac34638bb7","15173ac6d3e54c9389b9a5ddca69b34b","15173ac6d3e54c9389b9a5ddca69b34b"};
            Random r = new Random();
            int index = r.nextInt(ids.length);
            mPlacementId = ids[index];
        }
        // This instance is passed as the SdkInitializationListener, so when the SDK is not ready
        // the load waits until onInitializationFinished.
        if (!MoPub.isSdkInitialized()) {
            DGMopub.initSdk(context,mPlacementId,this);
        }else {
            loadAd();
        }
    }

    private void loadAd() {
        DGMopub.getInstance().loadRewardedVideo(this,mPlacementId);
    }

    @Override
    public boolean isReady() {
        // True only after a load has set an id and MoPub reports a loaded ad for that id.
        return mPlacementId != null && MoPubRewardedAds.hasRewardedAd(mPlacementId);
    }

    @Override
    public void show() {
        if (isReady()) {
            // Registration happens right before showing so MoPub's show-time callbacks for this ad
            // unit are routed to this instance.
            DGMopub.getInstance().setRewardedVideoListener(this,mPlacementId);
            MoPubRewardedAds.showRewardedAd(mPlacementId);
        }else {
            DGAdLog.e("MopubRewardedVideo is not Ready!");
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        // The identity check keeps a newer adapter registered for the same ad unit from losing its
        // listener when an older one is invalidated.
        if (mPlacementId != null && DGMopub.getInstance().getRewardedVideoListener(mPlacementId) == this) {
            DGMopub.getInstance().setRewardedVideoListener(null,mPlacementId);
        }
    }

    @Override
    public void onInitializationFinished() {
        loadAd();
    }

    @Override
    public void onRewardedAdLoadSuccess(@NonNull String adUnitId) {
        DGAdLog.d("MopubRewardedVideo onRewardedAdLoadSuccess:%s",adUnitId);
        // Load success goes only to the instance listener; the global listener is not tried here.
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onRewardedAdLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        DGAdLog.d("MopubRewardedVideo onRewardedAdLoadFailure:%s,errorCode=%s",adUnitId,errorCode);
        if (getAdListener() != null) {
            // MoPub's error code is translated by ConvertError.fromMopub before forwarding.
            getAdListener().onRewardedVideoLoadFailure(ConvertError.fromMopub(errorCode));
        }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoLoadFailure(ConvertError.fromMopub(errorCode));
        }else {
            DGAdLog.e("MopubRewardedVideo onError not call！");
        }
    }

    @Override
    public void onRewardedAdStarted(@NonNull String adUnitId) {
        DGAdLog.d("MopubRewardedVideo onRewardedAdStarted:%s",adUnitId);
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoStarted();
        }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoStarted();
        }else {
            DGAdLog.e("MopubRewardedVideo onLoggingImpression not call！");
        }
    }

    @Override
    public void onRewardedAdShowError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        DGAdLog.d("MopubRewardedVideo onRewardedAdShowError:%s,errorCode=%s",adUnitId,errorCode);
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoPlaybackError(ConvertError.fromMopub(errorCode));
        }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoPlaybackError(ConvertError.fromMopub(errorCode));
        }else {
            DGAdLog.e("MopubRewardedVideo onError not call！");
        }
    }

    @Override
    public void onRewardedAdClicked(@NonNull String adUnitId) {
        DGAdLog.d("MopubRewardedVideo onRewardedAdClicked:%s",adUnitId);
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClicked();
        }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoClicked();
        }else {
            DGAdLog.e("MopubRewardedVideo onRewardedAdClicked not call！");
        }
    }

    @Override
    public void onRewardedAdClosed(@NonNull String adUnitId) {
        DGAdLog.d("MopubRewardedVideo onRewardedAdClosed:%s",adUnitId);
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClosed();
        }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoClosed();
        }else {
            DGAdLog.e("MopubRewardedVideo onRewardedAdClosed not call！");
        }
    }

    @Override
    public void onRewardedAdCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
        // MoPub passes a set of ad unit ids; only the first one equal to mPlacementId reports
        // completion, and the break limits that to once per callback.
        for (String adUnitId:adUnitIds) {
            if (Objects.equals(adUnitId, mPlacementId)) {
                DGAdLog.d("MopubRewardedVideo onRewardedAdCompleted:%s",adUnitId);
                if (getAdListener() != null) {
                    getAdListener().onRewardedVideoCompleted();
                }else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
                    DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoCompleted();
                }else {
                    DGAdLog.e("MopubRewardedVideo onRewardedAdCompleted not call！");
                }
                break;
            }else {
                DGAdLog.d("MopubRewardedVideo onRewardedAdCompleted:%s != %s",adUnitId,mPlacementId);
            }
        }
    }
}
