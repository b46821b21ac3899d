/*
 * Base class for a rewarded video adapter: subclasses load with loadRewardedVideo, play with show
 * once isReady holds, and report events through DGAdRewardedVideoCustomEventListener. Besides the
 * per-instance listener, one listener can be registered for the whole class, and it is held only
 * weakly.
 */
package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class DGAdRewardedVideoCustomEvent {

    /**
     * Weak, so this class-wide slot does not keep a listener alive; once the listener is
     * collected, getGlobalAdListener returns null.
     */
    private static WeakReference<DGAdRewardedVideoCustomEventListener> sAdListener;
    private DGAdRewardedVideoCustomEventListener mAdListener = null;

    /**
     * As with interstitials, expiry simply means not ready.
     */
    public boolean isExpired() {
        return !isReady();
    }

    public static DGAdRewardedVideoCustomEventListener getGlobalAdListener() {
        if (sAdListener == null) {
            return null;
        }
        return sAdListener.get();
    }

    public static void setGlobalAdListener(DGAdRewardedVideoCustomEventListener listener) {
        // Registering the listener that is already stored returns early, so the existing
        // WeakReference is kept.
        if (getGlobalAdListener() == listener) {
            return ;
        }
        // Null clears the slot rather than wrapping null in a reference.
        if (listener == null) {
            sAdListener = null;
        } else {
            sAdListener = new WeakReference<>(listener);
        }
    }

    public DGAdRewardedVideoCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(DGAdRewardedVideoCustomEventListener listener) {
        mAdListener = listener;
    }

    public boolean isSingleton() {
        return false;
    }

    public abstract void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEventListener listener,
                                           Map<String, Object> localExtras);
    public abstract void onInvalidate();
    public abstract boolean isReady();
    public abstract void show();
    public abstract String sdkPlacementId(Map<String, Object> localExtras);

    public interface DGAdRewardedVideoCustomEventListener {
        void onRewardedVideoLoadSuccess();
        void onRewardedVideoLoadFailure(DGAdErrorCode code);
        void onRewardedVideoStarted();
        void onRewardedVideoCompleted();
        void onRewardedVideoClicked();
        void onRewardedVideoClosed();
        void onRewardedVideoPlaybackError(DGAdErrorCode code);
        void onRewardedVideoExpired();
    }
}
