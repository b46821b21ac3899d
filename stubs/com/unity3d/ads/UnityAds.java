// Stand-in for the Unity Ads SDK (com.unity3d.ads.UnityAds): init succeeds at once; load and show answer on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum UnityAdsInitializationError {
        INTERNAL_ERROR
    }

    public enum UnityAdsLoadError {
        NO_FILL
    }

    public enum UnityAdsShowError {
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED,
        SKIPPED
    }

    private static boolean sInitialized = false;
    /** Placements holding a loaded ad that has not been shown yet. */
    private static final Set<String> sLoaded = new HashSet<>();
    private static UnityAdsShowCompletionState sCompletionState = UnityAdsShowCompletionState.COMPLETED;

    /** How the next shows end; only a test sets it (a user who skips the video). */
    public static void setCompletionState(UnityAdsShowCompletionState state) {
        sCompletionState = state;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void initialize(Context context, String gameId, boolean testMode, boolean enablePerPlacementLoad,
                                  IUnityAdsInitializationListener listener) {
        sInitialized = true;
        if (listener != null) {
            listener.onInitializationComplete();
        }
    }

    /** Answers loaded, or no fill when the placement id is empty. */
    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill");
                } else {
                    sLoaded.add(placementId);
                    listener.onUnityAdsAdLoaded(placementId);
                }
            }
        });
    }

    public static boolean isReady(String placementId) {
        return sLoaded.contains(placementId);
    }

    /** Plays the loaded ad once: start, then complete with the completion state. */
    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        // A placement with no loaded ad returns here with no callback at all; the Unity Ads SDK
        // reports it through onUnityAdsShowFailure instead.
        if (!sLoaded.remove(placementId)) {
            return;
        }
        final UnityAdsShowCompletionState state = sCompletionState;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsShowStart(placementId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsShowComplete(placementId, state);
            }
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
