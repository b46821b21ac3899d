/*
 * Base class for an interstitial ad adapter: subclasses load through loadInterstitial, report
 * progress on DGAdInterstitialCustomEventListener, and display through showInterstitial once
 * isReady holds. The listener is a plain per-instance field that starts as null.
 */
package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public abstract class DGAdInterstitialCustomEvent {

    private DGAdInterstitialCustomEventListener mAdListener = null;

    public DGAdInterstitialCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(DGAdInterstitialCustomEventListener listener) {
        mAdListener = listener;
    }

    public boolean isSingleton() {
        return false;
    }

    /**
     * Expiry is derived from readiness, so a subclass that implements only isReady gets it too;
     * for example, isReady returning false makes isExpired return true.
     */
    public boolean isExpired() {
        return !isReady();
    }

    public abstract void loadInterstitial(Context context, DGAdInterstitialCustomEventListener listener,
                                          Map<String, Object> localExtras);
    public abstract void onInvalidate();
    public abstract boolean isReady();
    public abstract void showInterstitial();
    public abstract String sdkPlacementId(Map<String, Object> localExtras);

    public interface DGAdInterstitialCustomEventListener {
        void onInterstitialLoaded();
        void onInterstitialFailed(DGAdErrorCode errorCode);
        void onInterstitialShown();
        void onInterstitialClicked();
        void onInterstitialDismissed();
        void onLeaveApplication();
        void onInterstitialExpired();
    }
}
