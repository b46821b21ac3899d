/*
 * Wraps the MoPub SDK for the mediation layer, covering SDK start-up, consent, activity lifecycle
 * forwarding and rewarded-ad callbacks. initSdk takes the SDK key from its argument or from
 * manifest meta-data. It queues caller listeners in a static list until MoPub reports it has
 * finished, then notifies and discards them. It also applies GDPR consent and registers, once, a
 * lifecycle listener that passes activity events to MoPub. For rewarded ads, the shared instance
 * makes itself MoPubRewardedAds' listener and dispatches each callback by placement id to the
 * listener stored for that id.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Receives MoPub rewarded callbacks and fans them out by placement id; getInstance lazily creates
 * the shared instance that callers are expected to use.
 */
public class DGMopub implements MoPubRewardedAdListener {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DGMopub sInstance = null;

    /**
     * Listeners waiting for a pending initialization; null when nothing is queued, and reset to
     * null once the queued listeners have been notified.
     */
    private static List<SdkInitializationListener> sInitListeners =null;

    /**
     * Built after the first completed initialization and reused afterwards, so repeated
     * completions never register a second lifecycle forwarder.
     */
    private static DGAdLifecycleManager.DGAdLifecycleListener sLifecycleListener = null;

    /**
     * Key is placementId
     */
    private HashMap<String, MoPubRewardedAdListener> mRewardedVideoListeners = new HashMap<>();

    /**
     * Synchronized so that two threads calling this for the first time still end up with a single
     * instance.
     */
    public static synchronized DGMopub getInstance() {
        if (null == sInstance) {
            sInstance = new DGMopub();
        }
        return sInstance;
    }

    /**
     * Only affects listeners still waiting for initialization; once the list has been notified and
     * set to null, this does nothing.
     */
    public static void removeInitListener(SdkInitializationListener listener){
        if (sInitListeners !=null && sInitListeners.contains(listener)){
            sInitListeners.remove(listener);
        }
    }

    /**
     * @brief init AdSDK; if already initialized, the listener is notified at once
     **/
    public static void initSdk(@NonNull final Context context, final String adUnitId, final SdkInitializationListener listener) {
        // When MoPub is already initialized, the else branch calls the listener at once on the
        // caller's thread instead of queuing it.
        if (!MoPub.isSdkInitialized()) {
            String sdkKey = adUnitId;
            // An empty or null argument falls back to the MOPUB_AD_UNIT_ID meta-data entry from
            // the manifest.
            if (sdkKey == null || sdkKey.isEmpty()) {
                sdkKey = DGAdUtils.getMetaData(context, "com.ixnotia.admediation.MOPUB_AD_UNIT_ID");
            }

            // With no key from either source, it returns without starting MoPub and without
            // calling the listener, so that listener is never notified.
            if (sdkKey == null || sdkKey.isEmpty()) return;

            // Every call made before completion appends its listener, so several callers can wait
            // on the same start-up. The first completion callback clears the list, so a later
            // callback finds it null and notifies nobody twice.
            if (listener != null){
                if (sInitListeners ==null){
                    sInitListeners = new ArrayList<>();
                }
                sInitListeners.add(listener);
            }

            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(sdkKey).build();
            MoPub.initializeSdk(context, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    if (sInitListeners !=null && !sInitListeners.isEmpty()){
                        // Iterates a copy so that a callback calling removeInitListener or initSdk
                        // cannot shift the loop.
                        List<SdkInitializationListener> temps = new ArrayList<>(sInitListeners);
                        for (int i=0;i<temps.size();i++){
                            if (temps.get(i) !=null){
                                temps.get(i).onInitializationFinished();
                            }
                        }
                        // The list is set to null so that the next initSdk call starts a fresh
                        // queue.
                        temps.clear();
                        sInitListeners.clear();
                        sInitListeners=null;
                    }

                    PersonalInfoManager manager = MoPub.getPersonalInformationManager();
                    // Consent is only changed when MoPub reports that GDPR applies. It is granted
                    // when DGAdUtils.fallUnderGDPR returns false and revoked otherwise.
                    if (manager != null && Boolean.TRUE == manager.gdprApplies()) {
                        boolean granted = !DGAdUtils.fallUnderGDPR();
                        if (granted) {
                            manager.grantConsent();
                        } else {
                            manager.revokeConsent();
                        }
                    }

                    // The null check makes lifecycle forwarding register at most once, even if
                    // initialization completes more than once.
                    if (null == sLifecycleListener) {
                        sLifecycleListener = new DGAdLifecycleManager.DGAdLifecycleListener() {
                            @Override
                            public void onCreate(@NonNull Activity activity) {
                                MoPub.onCreate(activity);
                            }

                            @Override
                            public void onStart(@NonNull Activity activity) {
                                MoPub.onStart(activity);
                            }

                            @Override
                            public void onPause(@NonNull Activity activity) {
                                MoPub.onPause(activity);
                            }

                            @Override
                            public void onResume(@NonNull Activity activity) {
                                MoPub.onResume(activity);
                            }

                            @Override
                            public void onRestart(@NonNull Activity activity) {
                                MoPub.onRestart(activity);
                            }

                            @Override
                            public void onStop(@NonNull Activity activity) {
                                MoPub.onStop(activity);
                            }

                            @Override
                            public void onDestroy(@NonNull Activity activity) {
                                MoPub.onDestroy(activity);
                            }

                            @Override
                            public boolean onBackPressed(@NonNull Activity activity) {
                                // Returns false whatever MoPub does with the event, so this
                                // listener never reports the back press as handled.
                                MoPub.onBackPressed(activity);
                                return false;
                            }
                        };

                        DGAdLifecycleManager.getInstance().addListener(sLifecycleListener);
                    }


                }
            });
        } else {
            if (listener != null) {
                listener.onInitializationFinished();
            }
        }
    }

    public void loadRewardedVideo(@Nullable MoPubRewardedAdListener listener, @NonNull String placementId) {
        // Re-registers this instance as MoPub's rewarded listener on every load, so MoPub's
        // callbacks always pass through the placement map below.
        MoPubRewardedAds.setRewardedAdListener(this);

        // The listener is stored before the load starts, so both the immediate success call and
        // MoPub's later callbacks can find it.
        setRewardedVideoListener(listener, placementId);

        // If MoPub already holds an ad for this placement, success is reported straight away and
        // nothing new is loaded.
        if (MoPubRewardedAds.hasRewardedAd(placementId)) {
            onRewardedAdLoadSuccess(placementId);
        } else {
            DGAdLog.d("Mopub loadRewardedAd:%s", placementId);
            MoPubRewardedAds.loadRewardedAd(placementId);
        }
    }

    @Nullable
    public MoPubRewardedAdListener getRewardedVideoListener(@NonNull String placementId) {
        // Guards against a null id despite the annotation, because HashMap would otherwise accept
        // null as a key.
        if (null == placementId) return null;

        return mRewardedVideoListeners.get(placementId);
    }

    public void setRewardedVideoListener(@Nullable MoPubRewardedAdListener listener, @NonNull String placementId) {
        if (null == placementId) return;

        if (null != listener) {
            // One listener per placement; a new one replaces the old, and a null listener removes
            // the entry.
            mRewardedVideoListeners.put(placementId, listener);
        } else {
            mRewardedVideoListeners.remove(placementId);
        }
    }

    @Override
    public void onRewardedAdLoadSuccess(@NonNull String placementId) {
        DGAdLog.d("Mopub onRewardedAdLoadSuccess:%s", placementId);

        // Each callback looks up the listener at call time, so a listener replaced or removed
        // after the load receives nothing. An event for a placement with no entry is only logged.
        MoPubRewardedAdListener listener = getRewardedVideoListener(placementId);
        if (null != listener) {
            listener.onRewardedAdLoadSuccess(placementId);
        }
    }

    @Override
    public void onRewardedAdLoadFailure(@NonNull String placementId, @NonNull MoPubErrorCode errorCode) {
        DGAdLog.d("Mopub onRewardedAdLoadFailure:%s,errorCode=%s", placementId, errorCode);
        MoPubRewardedAdListener listener = getRewardedVideoListener(placementId);
        if (null != listener) {
            listener.onRewardedAdLoadFailure(placementId, errorCode);
        }
    }

    @Override
    public void onRewardedAdStarted(@NonNull String placementId) {
        DGAdLog.d("Mopub onRewardedAdStarted:%s", placementId);

        MoPubRewardedAdListener listener = getRewardedVideoListener(placementId);
        if (null != listener) {
            listener.onRewardedAdStarted(placementId);
        }
    }

    @Override
    public void onRewardedAdShowError(@NonNull String placementId, @NonNull MoPubErrorCode errorCode) {
        DGAdLog.d("Mopub onRewardedAdShowError:%s,errorCode=%s", placementId, errorCode);

        MoPubRewardedAdListener listener = getRewardedVideoListener(placementId);
        if (null != listener) {
            listener.onRewardedAdShowError(placementId, errorCode);
        }
    }

    @Override
    public void onRewardedAdClicked(@NonNull String placementId) {
        DGAdLog.d("Mopub onRewardedAdClicked:%s", placementId);

        MoPubRewardedAdListener listener = getRewardedVideoListener(placementId);
        if (null != listener) {
            listener.onRewardedAdClicked(placementId);
        }
    }

    @Override
    public void onRewardedAdClosed(@NonNull String placementId) {
        DGAdLog.d("Mopub onRewardedAdClosed:%s", placementId);

        MoPubRewardedAdListener listener = getRewardedVideoListener(placementId);
        if (null != listener) {
            listener.onRewardedAdClosed(placementId);
        }
    }

    @Override
    public void onRewardedAdCompleted(@NonNull Set<String> placementIds, @NonNull MoPubReward reward) {
        // One reward event can cover several placements. The listener of each placement receives
        // the whole set and the reward, so a listener stored under two of those ids is called
        // twice.
        Iterator<String> iterator = placementIds.iterator();
        while (iterator.hasNext()) {
            String placementId = iterator.next();
            DGAdLog.d("Mopub onRewardedAdCompleted:%s", placementId);
            MoPubRewardedAdListener listener = getRewardedVideoListener(placementId);
            if (null != listener) {
                listener.onRewardedAdCompleted(placementIds, reward);
            }
        }
    }
}
