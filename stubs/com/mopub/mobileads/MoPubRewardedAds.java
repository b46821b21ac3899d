// Stand-in for the MoPub SDK's rewarded ads (com.mopub.mobileads.MoPubRewardedAds): one SDK-wide listener, answers on the main looper.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedAds {
    private static MoPubRewardedAdListener sListener;
    /** Ad units holding a loaded ad that has not been shown yet. */
    private static final Set<String> sLoaded = new HashSet<>();

    public static void setRewardedAdListener(MoPubRewardedAdListener listener) {
        sListener = listener;
    }

    public static boolean hasRewardedAd(String adUnitId) {
        return sLoaded.contains(adUnitId);
    }

    /** Answers loaded, or no fill when the ad unit id is empty. */
    public static void loadRewardedAd(final String adUnitId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    sListener.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
                } else {
                    sLoaded.add(adUnitId);
                    sListener.onRewardedAdLoadSuccess(adUnitId);
                }
            }
        });
    }

    /** Plays the loaded ad once: started, completed with its reward, then closed. */
    public static void showRewardedAd(final String adUnitId) {
        if (!sLoaded.remove(adUnitId)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onRewardedAdStarted(adUnitId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onRewardedAdCompleted(Collections.singleton(adUnitId), new MoPubReward());
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onRewardedAdClosed(adUnitId);
            }
        });
    }

    // Runs the callback on the main looper when a listener is set by then.
    private static void post(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    callback.run();
                }
            }
        });
    }
}
