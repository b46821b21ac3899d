/*
 * Keeps one process-wide Chartboost setup. The app id and signature come from manifest meta-data
 * or are passed in directly. The SDK is started once, with data-use consent set from the GDPR
 * check, and a single delegate is installed. That delegate, ChartboostSingletonDelegate, receives
 * every SDK callback. It forwards each one first to an optional outer ChartboostDelegate, then to
 * the interstitial or rewarded-video listener registered under the callback's location string,
 * turning SDK load errors into DGAdErrorCode values. getDelegate() always hands out the same
 * lazily made instance, so listeners can be registered on it before or after the SDK is started.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLifecycleListenerDef;
import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.HashMap;

/**
 * A lazily created singleton. The stored id and signature record the last credentials passed to
 * startWithAppId, not whether the SDK actually finished starting.
 */
public class DGChartboostUtils {
    private static DGChartboostUtils sInstance;

    /**
     * Set only inside startWithAppId, just before the SDK start call, and null until then;
     * mAppSignature below follows the same rule.
     */
    private String mAppId = null;
    private String mAppSignature = null;
    private ChartboostSingletonDelegate mDelegate = null;

    /**
     * Synchronized so concurrent first calls cannot create two instances, each with its own
     * credentials and delegate.
     */
    public static synchronized DGChartboostUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DGChartboostUtils();
        }
        return sInstance;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppSignature() {
        return mAppSignature;
    }

    /**
     * Creates the delegate on first use and returns that same object afterwards. Listeners
     * registered here are therefore the ones reached by callbacks once startWithAppId passes this
     * instance to Chartboost.setDelegate.
     */
    public ChartboostSingletonDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = new ChartboostSingletonDelegate();
        }
        return mDelegate;
    }

    /**
     * Checks only the stored fields and never queries the SDK. It becomes true as soon as
     * startWithAppId has recorded credentials, even while the SDK start is still in progress.
     */
    public boolean isChartboostInited() {
        if (mAppId != null && mAppSignature != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true at once if the SDK is already running. Otherwise both meta-data entries must be
     * present and non-empty: a missing or empty ChartBoost_AppSignature, for example, logs an
     * error and returns false without touching the SDK.
     */
    public boolean start(@NonNull Activity activity) {
        if (Chartboost.isSdkStarted()) {
            return true;
        }

        String appId = DGAdUtils.getMetaData(activity, "ChartBoost_APPID");
        String appSignature = DGAdUtils.getMetaData(activity, "ChartBoost_AppSignature");
        if (appId == null || appSignature == null || appId.isEmpty() || appSignature.isEmpty()) {
            DGAdLog.e("DGChartboostUtils start without meta-data!");
            return false;
        }

        return startWithAppId(activity, appId, appSignature);
    }

    /**
     * Returns true if the SDK already runs or if this call starts it. It returns false when the
     * same id and signature pair was stored by an earlier call; such a repeat does not call the
     * SDK again or add a second back-press listener.
     */
    public boolean startWithAppId(@NonNull Activity activity, @NonNull String appId, @NonNull String appSignature) {
        if (Chartboost.isSdkStarted()) {
            return true;
        }

        if (appId.equals(mAppId) && appSignature.equals(mAppSignature)) {
            return false;
        }

        // Credentials are stored before the SDK call, so the duplicate check above sees them on
        // any later call with the same pair.
        mAppId = appId;
        mAppSignature = appSignature;

        // The SDK is given the application context rather than the activity passed in.
        Context applicationContext = activity.getApplicationContext();

        // Consent follows DGAdUtils.fallUnderGDPR(): true gives NO_BEHAVIORAL, false gives
        // YES_BEHAVIORAL. It is applied ahead of the start call.
        if (DGAdUtils.fallUnderGDPR()) {
            Chartboost.setPIDataUseConsent(applicationContext, Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
        } else {
            Chartboost.setPIDataUseConsent(applicationContext, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
        }

        Chartboost.startWithAppId(applicationContext, mAppId, mAppSignature);
        // Installs the singleton delegate, so SDK callbacks are routed through its outer delegate
        // and the location-keyed listener maps.
        Chartboost.setDelegate(getDelegate());

        // Automatic caching, the more-apps loading view and first-session interstitial requests
        // are all switched off.
        Chartboost.setAutoCacheAds(false);
        Chartboost.setShouldDisplayLoadingViewForMoreApps(false);
        Chartboost.setShouldRequestInterstitialsInFirstSession(false);

        // Track back pressed event for chartboost
        DGAdLifecycleManager.getInstance().addListener(new DGAdLifecycleListenerDef() {
            @Override
            public boolean onBackPressed(@NonNull Activity activity) {
                // A true result from Chartboost.onBackPressed() means the SDK handled the press,
                // so the event is consumed; otherwise the default DGAdLifecycleListenerDef
                // behaviour decides.
                if (Chartboost.onBackPressed()) {
                    return true;
                }
                return super.onBackPressed(activity);
            }
        });

        return true;
    }



    /**
     * Receives SDK callbacks. Each one goes first to the optional outer delegate, then, for
     * interstitial and rewarded-video events, to the listener stored under the same location. A
     * location with no registered listener only reaches the outer delegate. Close, click-failure,
     * will-display-video, in-play and initialize events are only forwarded.
     */
    public static class ChartboostSingletonDelegate extends ChartboostDelegate
    {
        /**
         * Optional outer delegate. While it is null, every should* method answers true.
         */
        private ChartboostDelegate mDelegate;
        /**
         * Keyed by location. Registering again for the same location replaces the earlier
         * listener, so only one listener per location receives callbacks; the rewarded-video map
         * works the same way.
         */
        private HashMap<String, DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener> mInterstitialListeners = new HashMap<>();
        private HashMap<String, DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener> mRewardedVideoListeners = new HashMap<>();

        public ChartboostDelegate getDelegate() {
            return mDelegate;
        }

        public void setDelegate(ChartboostDelegate delegate) {
            mDelegate = delegate;
        }

        /**
         * Both arguments are checked with DGAdAssert.checkNotNull, and nothing is stored if that
         * check fails for either one.
         */
        public void registerInterstitialListener(@NonNull String location, @NonNull DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener) {
            if (DGAdAssert.checkNotNull(location) && DGAdAssert.checkNotNull(listener)) {
                mInterstitialListeners.put(location, listener);
            }
        }
        public void unregisterInterstitialListener(@NonNull String location) {
            if (DGAdAssert.checkNotNull(location)) {
                mInterstitialListeners.remove(location);
            }
        }
        /**
         * Returns null both when the location fails the null check and when no listener is
         * registered for it.
         */
        public DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener getInterstitialListener(@NonNull String location) {
            if (DGAdAssert.checkNotNull(location)) {
                return mInterstitialListeners.get(location);
            }
            return null;
        }

        public void registerRewardedVideoListener(@NonNull String location, @NonNull DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener) {
            if (DGAdAssert.checkNotNull(location) && DGAdAssert.checkNotNull(listener)) {
                mRewardedVideoListeners.put(location, listener);
            }
        }
        public void unregisterRewardedVideoListener(@NonNull String location) {
            if (DGAdAssert.checkNotNull(location)) {
                mRewardedVideoListeners.remove(location);
            }
        }
        public DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener getRewardedVideoListener(@NonNull String location) {
            if (DGAdAssert.checkNotNull(location)) {
                return mRewardedVideoListeners.get(location);
            }
            return null;
        }

        /**
         * With no outer delegate every request is allowed; otherwise that delegate decides.
         */
        public boolean shouldRequestInterstitial(String location) {
            if (mDelegate != null) {
                return mDelegate.shouldRequestInterstitial(location);
            }
            return true;
        }
        public boolean shouldDisplayInterstitial(String location) {
            if (mDelegate != null) {
                return mDelegate.shouldDisplayInterstitial(location);
            }
            return true;
        }
        public void didCacheInterstitial(String location) {
            DGAdLog.d("didCacheInterstitial:%s", location);
            if (mDelegate != null) {
                mDelegate.didCacheInterstitial(location);
            }
            // The lookup runs after the outer delegate, so any listener that delegate registers or
            // removes for this location during the call is already reflected here.
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener = mInterstitialListeners.get(location);
            if (listener != null) {
                listener.onInterstitialLoaded();
            }
        }
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            DGAdLog.d("didFailToLoadInterstitial:%s:%s", location, error.toString());
            if (mDelegate != null) {
                mDelegate.didFailToLoadInterstitial(location, error);
            }
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener = mInterstitialListeners.get(location);
            if (listener != null) {
                // INTERNET_UNAVAILABLE and NETWORK_FAILURE give NO_CONNECTION, INTERNAL gives
                // INTERNAL_ERROR, NO_AD_FOUND gives NETWORK_NO_FILL, and INVALID_LOCATION gives
                // ADAPTER_CONFIGURATION_ERROR. Any other error is logged at error level and
                // reported as UNSPECIFIED.
                if (CBError.CBImpressionError.INTERNET_UNAVAILABLE == error ||
                        CBError.CBImpressionError.NETWORK_FAILURE == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.NO_CONNECTION);
                } else if (CBError.CBImpressionError.INTERNAL == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
                } else if (CBError.CBImpressionError.NO_AD_FOUND == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.NETWORK_NO_FILL);
                } else if (CBError.CBImpressionError.INVALID_LOCATION == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
                } else {
                    DGAdLog.e("didFailToLoadInterstitial:%s", error);
                    listener.onInterstitialFailed(DGAdErrorCode.UNSPECIFIED);
                }
            }
        }
        /**
         * Dismiss is what notifies the listener. didCloseInterstitial below only reaches the outer
         * delegate, so the listener gets a single end-of-ad event.
         */
        public void didDismissInterstitial(String location) {
            DGAdLog.d("didDismissInterstitial:%s", location);
            if (mDelegate != null) {
                mDelegate.didDismissInterstitial(location);
            }
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener = mInterstitialListeners.get(location);
            if (listener != null) {
                listener.onInterstitialDismissed();
            }
        }
        public void didCloseInterstitial(String location) {
            DGAdLog.d("didCloseInterstitial:%s", location);
            if (mDelegate != null) {
                mDelegate.didCloseInterstitial(location);
            }
        }
        public void didClickInterstitial(String location) {
            DGAdLog.d("didClickInterstitial:%s", location);
            if (mDelegate != null) {
                mDelegate.didClickInterstitial(location);
            }
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener = mInterstitialListeners.get(location);
            if (listener != null) {
                listener.onInterstitialClicked();
            }
        }
        public void didDisplayInterstitial(String location) {
            DGAdLog.d("didDisplayInterstitial:%s", location);
            if (mDelegate != null) {
                mDelegate.didDisplayInterstitial(location);
            }
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener = mInterstitialListeners.get(location);
            if (listener != null) {
                listener.onInterstitialShown();
            }
        }
        /**
         * Click-recording failures only reach the outer delegate; no listener is told.
         */
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
            DGAdLog.d("didFailToRecordClick:%s", error.toString());
            if (mDelegate != null) {
                mDelegate.didFailToRecordClick(location, error);
            }
        }

        /**
         * Same default as the interstitial checks: true unless an outer delegate says otherwise.
         */
        public boolean shouldDisplayRewardedVideo(String location) {
            if (mDelegate != null) {
                return mDelegate.shouldDisplayRewardedVideo(location);
            }
            return true;
        }
        public void didCacheRewardedVideo(String location) {
            DGAdLog.d("didCacheRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didCacheRewardedVideo(location);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                listener.onRewardedVideoLoadSuccess();
            }
        }
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            DGAdLog.d("didFailToLoadRewardedVideo:%s:%s", location, error.toString());
            if (mDelegate != null) {
                mDelegate.didFailToLoadRewardedVideo(location, error);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                // Same mapping as for interstitials, except that VIDEO_UNAVAILABLE is also treated
                // as no fill. For example, VIDEO_UNAVAILABLE gives NETWORK_NO_FILL here, while for
                // an interstitial it would fall to UNSPECIFIED.
                if (CBError.CBImpressionError.INTERNET_UNAVAILABLE == error ||
                        CBError.CBImpressionError.NETWORK_FAILURE == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.NO_CONNECTION);
                } else if (CBError.CBImpressionError.INTERNAL == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
                } else if (CBError.CBImpressionError.NO_AD_FOUND == error ||
                        CBError.CBImpressionError.VIDEO_UNAVAILABLE == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.NETWORK_NO_FILL);
                } else if (CBError.CBImpressionError.INVALID_LOCATION == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
                } else {
                    DGAdLog.e("didFailToLoadRewardedVideo:%s", error);
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.UNSPECIFIED);
                }
            }
        }
        /**
         * Dismiss, not close, is what triggers onRewardedVideoClosed on the listener.
         */
        public void didDismissRewardedVideo(String location) {
            DGAdLog.d("didDismissRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didDismissRewardedVideo(location);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                listener.onRewardedVideoClosed();
            }
        }
        public void didCloseRewardedVideo(String location) {
            DGAdLog.d("didCloseRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didCloseRewardedVideo(location);
            }
        }
        public void didClickRewardedVideo(String location) {
            DGAdLog.d("didClickRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didClickRewardedVideo(location);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                listener.onRewardedVideoClicked();
            }
        }
        /**
         * The reward amount goes only to the outer delegate; the listener is told just that the
         * video completed.
         */
        public void didCompleteRewardedVideo(String location, int reward) {
            DGAdLog.d("didCompleteRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didCompleteRewardedVideo(location, reward);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                listener.onRewardedVideoCompleted();
            }
        }
        public void didDisplayRewardedVideo(String location) {
            DGAdLog.d("didDisplayRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didDisplayRewardedVideo(location);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                listener.onRewardedVideoStarted();
            }
        }


        /**
         * This event and the in-play and initialize events below have no listener counterpart and
         * only reach the outer delegate.
         */
        public void willDisplayVideo(String location) {
            DGAdLog.d("willDisplayVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.willDisplayVideo(location);
            }
        }

        public void didCacheInPlay(String location) {
            DGAdLog.d("didCacheInPlay:%s", location);
            if (mDelegate != null) {
                mDelegate.didCacheInPlay(location);
            }
        }

        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            DGAdLog.d("didFailToLoadInPlay:%s:%s", location, error.toString());
            if (mDelegate != null) {
                mDelegate.didFailToLoadInPlay(location, error);
            }
        }

        public void didInitialize() {
            if (mDelegate != null) {
                mDelegate.didInitialize();
            }
        }
    }
}
