// Stand-in for the Vungle SDK (com.vungle.warren.Vungle): init succeeds at once, unless a test set an error; load and play answer on the main looper.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    /** The exception code of a placement with no ad to serve. */
    private static final int NO_SERVE = 1;

    private static boolean sInitialized = false;
    /** Placements holding a loaded ad that has not been played yet. */
    private static final Set<String> sLoaded = new HashSet<>();
    private static VungleException sInitError = null;

    /** Test use only: later inits fail with this error, answered on the main looper; null restores success. */
    public static void setInitError(VungleException error) {
        sInitError = error;
    }

    public static void init(String appId, Context context, final InitCallback callback) {
        final VungleException error = sInitError;
        if (error != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
            return;
        }
        sInitialized = true;
        callback.onSuccess();
    }

    public static void updateConsentStatus(Consent consent, String consentMessageVersion) {
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    /** Answers loaded, or no serve (no fill) when the placement id is empty. */
    public static void loadAd(final String id, final LoadAdCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(id)) {
                    callback.onError(id, new VungleException(NO_SERVE));
                } else {
                    sLoaded.add(id);
                    callback.onAdLoad(id);
                }
            }
        });
    }

    public static boolean canPlayAd(String id) {
        return sLoaded.contains(id);
    }

    /** Plays the loaded ad once: start, viewed, rewarded, then end. */
    public static void playAd(final String id, AdConfig config, final PlayAdCallback callback) {
        // A placement with no loaded ad returns here with no callback at all; the Vungle SDK
        // reports it through the callback's onError instead.
        if (!sLoaded.remove(id)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdStart(id);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdViewed(id);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdRewarded(id);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdEnd(id);
            }
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
