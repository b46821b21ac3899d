/*
 * Interstitial network whose outcome depends on the id prefix. It keeps per-instance state in mId
 * and mReady, plus two static collections that tests read or fill. loadInterstitial records the id
 * and posts the result. isReady turns true only after a posted fill and onInvalidate resets it,
 * while isExpired follows membership in sExpired. showInterstitial reports shown and dismissed
 * back to back through getAdListener.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test network found by DGAdInterstitialFactory for "tencent_*" platform ids. A load answers on
 * the main looper: filled, no fill for ids starting with "nofill", nothing for ids starting with
 * "slow".
 */
public class TencentInterstitial extends DGAdInterstitialCustomEvent {
    /**
     * Every id passed to loadInterstitial, including "slow" ones that never get an answer.
     */
    static final List<String> sLoads = new ArrayList<>();
    /**
     * Ids that tests mark as expired. Membership is checked on every isExpired call, so adding an
     * id later expires an ad that already loaded.
     */
    static final Set<String> sExpired = new HashSet<>();

    private String mId;
    private boolean mReady = false;

    @Override
    public void loadInterstitial(Context context, final DGAdInterstitialCustomEventListener listener, Map<String, Object> extras) {
        mId = sdkPlacementId(extras);
        sLoads.add(mId);
        // A "slow" id returns before anything is posted, so the listener is never called and the
        // request stays unanswered.
        if (mId.startsWith("slow")) {
            return;
        }
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mId.startsWith("nofill")) {
                    listener.onInterstitialFailed(DGAdErrorCode.NO_FILL);
                } else {
                    // mReady is set before onInterstitialLoaded, so a readiness check made inside
                    // that callback already sees true.
                    mReady = true;
                    listener.onInterstitialLoaded();
                }
            }
        });
    }

    @Override
    public boolean isExpired() {
        return sExpired.contains(mId);
    }

    @Override
    public void onInvalidate() {
        mReady = false;
    }

    @Override
    public boolean isReady() {
        return mReady;
    }

    @Override
    public void showInterstitial() {
        // Shown and dismissed fire in the same call, so a show finishes synchronously.
        getAdListener().onInterstitialShown();
        getAdListener().onInterstitialDismissed();
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        return (String) extras.get("platform_placement_id");
    }
}
