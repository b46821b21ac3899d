/*
 * Adapts a Facebook ads SDK RewardedVideoAd to the mediation layer's rewarded-video custom-event
 * contract. loadRewardedVideo validates the extras, destroys any earlier ad, builds a new one for
 * the placement (with a bid payload when one is supplied) and registers this object as the SDK
 * listener; the SDK callbacks are then translated into listener calls. onAdLoaded arms a 45-minute
 * expiration timer, which show, the impression, an error or onInvalidate cancel. The mIsPlaying
 * flag is set by show and cleared by completion, close or error, and it decides whether an SDK
 * error counts as a playback error or a load failure. Playback callbacks fall back to the global
 * listener when the per-instance listener has been cleared, as onInvalidate does.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdExtendedListener;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class FacebookRewardedVideo extends DGAdRewardedVideoCustomEvent implements RewardedVideoAdExtendedListener {
    /**
     * Extras key holding the SDK placement id; its presence is the only requirement extrasAreValid
     * checks.
     */
    private static final String PLACEMENT_ID_KEY = "platform_placement_id";
    /**
     * True from show until completion, close or error; onError reads it to tell playback errors
     * from load failures.
     */
    private boolean mIsPlaying = false;

    /**
     * Checks only that the key is present, not that its value is a non-empty String.
     */
    private boolean extrasAreValid(final Map<String, Object> extras) {
        return extras.containsKey(PLACEMENT_ID_KEY);
    }

    @Override
    public String sdkPlacementId(final Map<String, Object> extras) {
        // Prefers the id stored by the last validated load and falls back to the raw extras before
        // any load; returns null when neither has one.
        if (mPlacementId != null && !mPlacementId.isEmpty()) return mPlacementId;

        if (extras.containsKey(PLACEMENT_ID_KEY)) return (String) extras.get(PLACEMENT_ID_KEY);

        return null;
    }

    /**
     * Set only by loadRewardedVideo after validation; used in log lines and as the placement for
     * the new ad.
     */
    private String mPlacementId = null;

    @Override
    public void loadRewardedVideo(final Context context, final DGAdRewardedVideoCustomEventListener customEventListener, final Map<String, Object> extras) {
        // The listener is stored before validation so that a configuration failure can be reported
        // through getAdListener.
        setAdListener(customEventListener);
        if (context == null || !extrasAreValid(extras)) {
            if (context == null) {
                DGAdLog.e("FacebookRewardedVideo context is null!");
            }
            if (!extrasAreValid(extras)) {
                DGAdLog.e("FacebookRewardedVideo extras invalid:%s", extras.toString());
            }
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Optional bid payload: when it is present the load config carries it through withBid,
        // otherwise a plain load is made.
        String bidPayload = (String) extras.get("bid_payload");
        mPlacementId = (String) extras.get(PLACEMENT_ID_KEY);
        Supports.checkFacebookInit(context);

        // Destroying the previous ad first keeps a single live RewardedVideoAd per adapter, so the
        // old one does not keep this object as its listener.
        if (null != mRewardedVideo) {
            mRewardedVideo.destroy();
            mRewardedVideo = null;
        }
        mRewardedVideo = new RewardedVideoAd(context, mPlacementId);
        DGAdLog.d("FacebookRewardedVideo loadAd:%s", mRewardedVideo.getPlacementId());
        // Reset so that an error raised during this load is reported as a load failure rather than
        // a playback error.
        mIsPlaying = false;
        if (null == bidPayload) {
            RewardedVideoAd.RewardedVideoLoadAdConfig config = mRewardedVideo.buildLoadAdConfig().withAdListener(this).build();
            mRewardedVideo.loadAd(config);
        } else {
            RewardedVideoAd.RewardedVideoLoadAdConfig config = mRewardedVideo.buildLoadAdConfig().withAdListener(this).withBid(bidPayload).build();
            mRewardedVideo.loadAd(config);
        }
    }

    @Override
    public boolean isReady() {
        // Null before the first load and after onInvalidate.
        if (null == mRewardedVideo) return false;


        /*如果广告已经展示过一次，并且关闭了，此时 isAdInvalidated=true 而 isAdLoaded=true*/
        return mRewardedVideo.isAdLoaded() && (!mRewardedVideo.isAdInvalidated());
    }

    @Override
    public void show() {
        if (isReady()) {
            DGAdLog.d("FacebookRewardedVideo show():%s", mPlacementId);
            mIsPlaying = true;
            // Cleared for each showing so that onRewardedVideoActivityDestroyed can stand in for a
            // missing close callback of this showing.
            closeCallbackFired = false;
            mRewardedVideo.show();

            // A showing ad is no longer reported as expired.
            cancelExpirationTimer();
        } else {
            if (null == mRewardedVideo) {
                DGAdLog.e("FacebookRewardedVideo mRewardedVideo is null!");
            } else {
                DGAdLog.e("FacebookRewardedVideo is not Ready or invalidated!");
            }
            // The listener is null after onInvalidate, so the error is then only logged.
            if (null != getAdListener()) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        // Clearing the listener first makes any later SDK callbacks take the global-listener
        // fallback in the playback handlers.
        setAdListener(null);
        cancelExpirationTimer();
        if (mRewardedVideo != null) {
            mRewardedVideo.destroy();
            mRewardedVideo = null;
        }
    }


    // Reports a loaded ad as expired once this timer runs out.
    private static final int EXPIRATION_MILLIS = 60 * 45 * 1000; // 45 minutes

    /**
     * Pending expiry runnable; non-null only while the timer is armed, kept so that it can be
     * cancelled.
     */
    private Runnable mAdExpiration = null;

    private void startExpirationTimer() {
        // Cancelling first means a repeated load replaces the timer instead of stacking a second
        // one.
        cancelExpirationTimer();
        mAdExpiration = new Runnable() {
            @Override
            public void run() {
                if (getAdListener() != null) {
                    getAdListener().onRewardedVideoExpired();
                }
            }
        };
        // Posted on the UI thread with a delay of 60 * 45 * 1000 = 2,700,000 ms.
        DGAdUtils.runOnUIThread(mAdExpiration, EXPIRATION_MILLIS);
    }

    private void cancelExpirationTimer() {
        // Safe to call repeatedly; it does nothing when no timer is armed.
        if (null != mAdExpiration) {
            DGAdUtils.cancelRunnable(mAdExpiration);
            mAdExpiration = null;
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        mIsPlaying = false;
        if (null != getAdListener()) {
            getAdListener().onRewardedVideoCompleted();
        } else if (null != DGAdRewardedVideoCustomEvent.getGlobalAdListener()) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoCompleted();
        } else {
            DGAdLog.e("FacebookRewardedVideo onRewardedVideoCompleted not call！");
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        DGAdLog.d("FacebookRewardedVideo onLoggingImpression:%s", mPlacementId);
        // The impression also cancels the timer, covering an impression that arrives without show
        // having cancelled it.
        cancelExpirationTimer();
        sShown = true;
        if (null != getAdListener()) {
            getAdListener().onRewardedVideoStarted();
        } else if (null != DGAdRewardedVideoCustomEvent.getGlobalAdListener()) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoStarted();
        } else {
            DGAdLog.e("FacebookRewardedVideo onLoggingImpression not call！");
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        DGAdLog.d("FacebookRewardedVideo onRewardedVideoClosed:%s", mPlacementId);
        mIsPlaying = false;


        // Marks the close as delivered so that the activity-destroyed callback does not report it
        // a second time.
        closeCallbackFired = true;
        if (null != getAdListener()) {
            getAdListener().onRewardedVideoClosed();
        } else if (null != DGAdRewardedVideoCustomEvent.getGlobalAdListener()) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoClosed();
        } else {
            DGAdLog.e("FacebookRewardedVideo onRewardedVideoClosed not call！");
        }
    }

    @Override
    public void onError(Ad ad, AdError e) {
        if (mIsPlaying) {
            DGAdLog.e("FacebookRewardedVideo playing onError(%d):%s", e.getErrorCode(), mPlacementId);
        } else {
            DGAdLog.d("FacebookRewardedVideo onError(%d):%s", e.getErrorCode(), mPlacementId);
        }
        cancelExpirationTimer();
        // Example: an error after show (mIsPlaying true) becomes VIDEO_PLAYBACK_ERROR; an error
        // during loading is mapped through ConvertError.fromFacebook.
        if (mIsPlaying) {
            if (null != getAdListener()) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
            } else if (null != DGAdRewardedVideoCustomEvent.getGlobalAdListener()) {
                DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
            } else {
                DGAdLog.e("FacebookRewardedVideo onError not call！");
            }
        } else {
            if (null != getAdListener()) {
                getAdListener().onRewardedVideoLoadFailure(ConvertError.fromFacebook(e.getErrorCode()));
            } else if (null != DGAdRewardedVideoCustomEvent.getGlobalAdListener()) {
                DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoLoadFailure(ConvertError.fromFacebook(e.getErrorCode()));
            } else {
                DGAdLog.e("FacebookRewardedVideo onError not call！");
            }
        }

        // Reset so that the next error is treated as a load failure.
        mIsPlaying = false;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The expiration timer starts only once an ad has actually loaded.
        startExpirationTimer();
        // Unlike the playback callbacks, a load success has no global-listener fallback and is
        // dropped if no listener is set.
        if (null != getAdListener()) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (null != getAdListener()) {
            getAdListener().onRewardedVideoClicked();
        } else if (null != DGAdRewardedVideoCustomEvent.getGlobalAdListener()) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoClicked();
        } else {
            DGAdLog.e("FacebookRewardedVideo onAdClicked not call！");
        }
    }

    private static boolean sShown = false;

    // Fires the close callback if none arrived before the ad activity was destroyed. Cleared by
    // each show.
    private boolean closeCallbackFired = false;

    @Override
    public void onRewardedVideoActivityDestroyed() {
        // Reports a close only when the SDK destroyed the ad activity without sending
        // onRewardedVideoClosed for this showing.
        if (!closeCallbackFired) {
            onRewardedVideoClosed();
        }
    }

    /**
     * Current SDK ad; replaced on each load and destroyed and nulled by onInvalidate.
     */
    private RewardedVideoAd mRewardedVideo = null;

}
