/*
 * Builds a platform-specific interstitial custom event through the factory and registers itself as
 * that event's listener, copying its singleton flag and, when needed, its placement id. loadAd and
 * showInterstitial must be called on the UI thread and pass straight to the custom event. mLoaded
 * lets only the first load callback through after each loadAd. invalidate drops the custom event,
 * which makes later loads fail with INTERNAL_ERROR, makes isExpired return true, and turns
 * showInterstitial into a logged no-op.
 */
package com.ixnotia.admediation.adapter;

import android.text.TextUtils;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.factory.DGAdInterstitialFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * Wraps one platform's interstitial custom event and relays its callbacks to a
 * DGAdInterstitialAdapterListener. Every callback is posted to the UI thread, and events are
 * dropped when no listener is set. Load and failure also reach the base-class hooks first.
 */
public class DGAdInterstitialAdapter extends DGAdAdapter implements DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener {
    /**
     * Each method is invoked from a Runnable posted to the UI thread, never directly from the
     * custom event's thread.
     */
    public interface DGAdInterstitialAdapterListener {
        void onInterstitialShown(DGAdInterstitialAdapter adapter);

        void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode errorCode);

        void onInterstitialDismissed(DGAdInterstitialAdapter adapter);

        void onInterstitialLoaded(DGAdInterstitialAdapter adapter);

        void onInterstitialClicked(DGAdInterstitialAdapter adapter);

        void onLeaveApplication(DGAdInterstitialAdapter adapter);

        void onInterstitialExpired(DGAdInterstitialAdapter adapter);
    }

    /**
     * Built by DGAdInfo.build on first call and cached for the adapter's lifetime.
     */
    private DGAdInfo mAdInfo = null;
    private DGAdInterstitialCustomEvent mCustomEvent = null;
    private DGAdInterstitialAdapterListener mListener = null;

    /**
     * Passes a null listener; until setListener is called, only the base-class hooks see load and
     * failure.
     */
    public DGAdInterstitialAdapter(String platform, Map<String, Object> platformExtra, DGAdType adType) {
        this(platform, platformExtra, adType, null);
    }

    /**
     * super runs first so getPlatform and the base placement id are set. Unlike the banner
     * adapter, no auto-impression flag is copied. The placement id comes from the extra map only
     * when the base left it empty.
     */
    public DGAdInterstitialAdapter(String platform, Map<String, Object> platformExtra, DGAdType adType, DGAdInterstitialAdapterListener listener) {
        super(platform, platformExtra, adType);
        mListener = listener;
        mCustomEvent = DGAdInterstitialFactory.buildCustomEvent(getPlatform());
        mCustomEvent.setAdListener(this);
        mIsSingleton = mCustomEvent.isSingleton();
        if (TextUtils.isEmpty(mSdkPlacementId)) {
            mSdkPlacementId = mCustomEvent.sdkPlacementId(platformExtra);
        }
    }

    public DGAdInfo getAdInfo() {
        if (null == mAdInfo) {
            mAdInfo = DGAdInfo.build(this);
        }
        return mAdInfo;
    }

    public DGAdInterstitialAdapterListener getListener() {
        return mListener;
    }

    public void setListener(DGAdInterstitialAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Checks neither mLoaded nor isExpired, so readiness is left to the custom event and the
     * caller. After invalidate it only logs, and no failure callback fires.
     */
    public void showInterstitial() {
        DGAdAssert.checkUiThread();
        if (null != mCustomEvent) {
            mCustomEvent.showInterstitial();
        } else {
            DGAdLog.e("DGAdInterstitialAdapter: mCustomEvent == null! %s", mPlatformId);
        }
    }

    @Override
    public void loadAd() {
        // Must run on the UI thread. mLoaded is reset so the next onInterstitialLoaded is
        // accepted, and a synchronous exception from the custom event becomes an INTERNAL_ERROR
        // failure.
        DGAdAssert.checkUiThread();

        // An invalidated adapter reports failure through the usual posted callback instead of
        // throwing.
        if (isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }

        mLoaded = false;
        try {
            mCustomEvent.loadInterstitial(DGAdUtils.getContext(), this, getInfo());
        } catch (Exception e) {
            DGAdLog.e("(interstitial) Loading a custom event threw an exception:%s", e);
            onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public boolean isExpired() {
        // Returns true after invalidate, since the custom event is gone.
        return mCustomEvent != null ? mCustomEvent.isExpired() : true;
    }

    @Override
    public boolean isInvalidated() {
        return super.isInvalidated() || null == mCustomEvent;
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();

        // Exceptions from onInvalidate are logged and swallowed, so the event reference is still
        // cleared and the base class is still invalidated.
        if (mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdLog.e("Invalidating a custom event threw an exception:%s", e);
            }
        }
        mCustomEvent = null;

        super.invalidate();
    }

    /*
     * DGAdInterstitialCustomEventListener implementation
     */
    @Override
    public void onInterstitialLoaded() {
        final DGAdInterstitialAdapter self = this;
        // Custom events can call back on any thread, so delivery is posted to the UI thread.
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                // Only the first load after each loadAd gets through; the base hook
                // onAdapterDidLoad runs before the listener.
                if (!mLoaded) {
                    mLoaded = true;
                    onAdapterDidLoad(self);
                    if (mListener != null) {
                        mListener.onInterstitialLoaded(self);
                    }
                }
            }
        });
    }

    @Override
    public void onInterstitialFailed(final DGAdErrorCode errorCode) {
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                // Not gated by mLoaded, and mLoaded is not reset, so every failure reaches the
                // base hook and then the listener.
                onAdapterDidFailWithError(self, errorCode);
                if (mListener != null) {
                    mListener.onInterstitialFailed(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onInterstitialShown() {
        // Show, click, leave-application and dismiss events go only to the listener and are
        // dropped when none is set.
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialShown(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialClicked() {
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialClicked(self);
                }
            }
        });
    }

    @Override
    public void onLeaveApplication() {
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onLeaveApplication(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialDismissed() {
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialDismissed(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialExpired() {
        // Only the listener learns of expiry. mLoaded stays true, so further load callbacks are
        // ignored until loadAd runs again.
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialExpired(self);
                }
            }
        });
    }

}
