/*
 * Connects a Google Mobile Ads rewarded ad to the mediation layer's rewarded-video custom event.
 * loadRewardedVideo reads the unit id from the extras and requests an ad; the result lands in
 * mRewardedAd, which isReady checks. show attaches a full-screen callback and displays the ad
 * against the stored context. Most events go to the per-load listener, or to the global listener
 * when the per-load one is null. The ad object is dropped after it is dismissed or fails to show,
 * so each successful load allows one show; onInvalidate releases the context, listener and ad.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;

public class GooglePlayServicesRewardedVideo extends DGAdRewardedVideoCustomEvent {
    /**
     * Key in the extras map that carries the ad unit id, read by both loadRewardedVideo and
     * sdkPlacementId.
     */
    public static final String UNIT_ID_KEY = "platform_id";

    /**
     * Context from the latest load; show casts it to Activity, so a load that is to be shown must
     * pass an Activity.
     */
    private Context mContext = null;
    private String mUnitId = null;
    /**
     * Set only by the load-success callback and cleared on load failure, dismissal, show failure
     * or invalidation; non-null means one show is available.
     */
    private RewardedAd mRewardedAd = null;

    /**
     * Prefers the id captured by a load and otherwise falls back to the extras entry. An empty
     * stored id also falls through, so a stored "" with no key in the extras yields null.
     */
    @Override
    public String sdkPlacementId(Map<String, Object> localExtras) {
        if (mUnitId != null && !mUnitId.isEmpty()) {
            return mUnitId;
        }
        if (localExtras.containsKey(UNIT_ID_KEY)) {
            return (String) localExtras.get(UNIT_ID_KEY);
        }
        return null;
    }

    /**
     * Checks only that the key exists; a value that is present but not a String fails at the cast
     * in loadRewardedVideo.
     */
    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(UNIT_ID_KEY);
    }

    @Override
    public void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEventListener customEventListener, Map<String, Object> extras) {
        // Stored before validation, so even a failed load replaces the previous context.
        mContext = context;
        // Set first so that both the synchronous failure branch and the asynchronous callbacks
        // below can report to it.
        setAdListener(customEventListener);
        if (context != null && extrasAreValid(extras)) {
            mUnitId = (String) extras.get(UNIT_ID_KEY);

            Supports.checkGooglePlayInit(context);
            // Asynchronous: exactly one of the two callbacks below fires later, and a success
            // replaces any ad already held.
            RewardedAd.load(context, mUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    mRewardedAd = rewardedAd;
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoLoadSuccess();
                    } else {
                        DGAdLog.e("GooglePlayServicesRewardedVideo onAdLoaded: getAdListener is null!");
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // Cleared here, so a failed reload leaves isReady false even if an earlier ad
                    // was loaded.
                    mRewardedAd = null;
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoLoadFailure(ConvertError.fromAdmob(loadAdError.getCode()));
                    } else {
                        DGAdLog.e("GooglePlayServicesRewardedVideo onAdFailedToLoad: getAdListener is null!");
                    }
                }
            });
        } else {
            if (context == null) {
                DGAdLog.e("GooglePlayServicesRewardedVideo context is null!");
            }
            if (!extrasAreValid(extras)) {
                DGAdLog.e("GooglePlayServicesRewardedVideo extras invalid:%s", extras.toString());
            }
            // Reported before this method returns, and both a missing context and a missing key
            // map to the same configuration error.
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    public boolean isReady() {
        return mRewardedAd != null;
    }

    @Override
    public void show() {
        if (isReady()) {
            DGAdLog.d("GooglePlayServicesRewardedVideo show():%s", mUnitId);
            // The handlers look up the listeners when each event fires rather than at show time,
            // so a listener changed after show still receives later events.
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdImpression() {
                    // Impressions are only logged and are not forwarded.
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdImpression:%s", mUnitId);
                }

                @Override
                public void onAdClicked() {
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdClicked:%s", mUnitId);
                    // Clicks have no global-listener fallback, unlike start, playback error, close
                    // and reward.
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClicked();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdShowedFullScreenContent:%s", mUnitId);
                    sShown = true;

                    // The per-load listener takes priority, and the global listener is used only
                    // when none is set.
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoStarted();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoStarted();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Clearing makes isReady false, so a new load is required before the next
                    // show.
                    mRewardedAd = null;//destroy the RewardedAd object
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdFailedToShowFullScreenContent:%s,%s", mUnitId, adError);

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoPlaybackError(ConvertError.fromAdmob(adError.getCode()));
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoPlaybackError(ConvertError.fromAdmob(adError.getCode()));
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    mRewardedAd = null;//destroy the RewardedAd object
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdDismissedFullScreenContent:%s", mUnitId);

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClosed();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoClosed();
                    }
                }
            });

            // The cast requires mContext to be an Activity; any other context throws
            // ClassCastException here.
            mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem){
                    if (getAdListener() != null) {
                        // An earned reward is reported as completion; the RewardItem's type and
                        // amount are not passed on.
                        getAdListener().onRewardedVideoCompleted();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoCompleted();
                    }
                }
            });
        } else {
            DGAdLog.e("GooglePlayServicesRewardedVideo is not Ready!");
            if (getAdListener() != null) {
                // A show without a loaded ad is reported as a playback error, and only to the
                // per-load listener.
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        mContext = null;
        setAdListener(null);

        if (mRewardedAd != null) {
            // Detaching the callback stops any late events from the dropped ad from reaching this
            // adapter's listeners.
            mRewardedAd.setFullScreenContentCallback(null);//delete the FullScreenContentCallback object
            mRewardedAd = null;//destroy the RewardedAd object
        }
    }

    /**
     * Static, so shared by every instance; it is set when any rewarded ad starts showing and is
     * not reset in this class.
     */
    private static boolean sShown = false;
}
