/*
 * Wraps a platform-specific rewarded video custom event and forwards its load, playback, click,
 * close, completion and expiry callbacks to a listener, always by posting to the UI thread. Load
 * results also go to the base adapter, and only load success is deduplicated through mLoaded. A
 * separate static global adapter, created lazily with the protected no-argument constructor,
 * carries a listener taken from a weakly held global listener. show installs that global adapter
 * as the custom event class's global listener if none is set yet, then asks the custom event to
 * show. updateGlobalAdapter passes a given adapter to the global adapter's assign.
 */
package com.ixnotia.admediation.adapter;

import android.text.TextUtils;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.factory.DGAdRewardedVideoFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.lang.ref.WeakReference;
import java.util.Map;

public class DGAdRewardedVideoAdapter extends DGAdAdapter implements DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener {
    public interface DGAdRewardedVideoAdapterListener {
        void onRewardedVideoLoadSuccess(final DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoLoadFailure(final DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode);

        void onRewardedVideoStarted(final DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoPlaybackError(final DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode);

        void onRewardedVideoClicked(final DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoClosed(final DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoCompleted(final DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoExpired(final DGAdRewardedVideoAdapter adapter);
    }

    private DGAdInfo mAdInfo = null;
    private DGAdRewardedVideoCustomEvent mCustomEvent = null;
    private DGAdRewardedVideoAdapterListener mListener = null;

    public DGAdRewardedVideoAdapter(final String platformId, Map<String, Object> info, final DGAdType adType, final DGAdRewardedVideoAdapterListener listener) {
        super(platformId, info, adType);
        mListener = listener;
        mCustomEvent = DGAdRewardedVideoFactory.buildCustomEvent(getPlatform());
        mCustomEvent.setAdListener(this);
        // Whether this adapter is a singleton is decided by the platform's custom event rather
        // than fixed here.
        mIsSingleton = mCustomEvent.isSingleton();
        // The base class placement id takes precedence; the custom event supplies one only when it
        // is null or empty.
        if (TextUtils.isEmpty(mSdkPlacementId)) {
            mSdkPlacementId = mCustomEvent.sdkPlacementId(info);
        }
    }

    public DGAdInfo getAdInfo() {
        // Created lazily and cached, so repeated calls return the same DGAdInfo.
        if (mAdInfo == null) {
            mAdInfo = DGAdInfo.build(this);
        }
        return mAdInfo;
    }

    public DGAdRewardedVideoCustomEvent getCustomEvent() {
        return mCustomEvent;
    }

    public DGAdRewardedVideoAdapterListener getListener() {
        return mListener;
    }

    public void setListener(final DGAdRewardedVideoAdapterListener listener) {
        mListener = listener;
    }

    public void show() {
        DGAdAssert.checkUiThread();
        // The static global listener on the custom event class is set lazily on the first show,
        // and only if nothing is installed yet. An existing listener is never overwritten here.
        if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() == null) {
            DGAdRewardedVideoCustomEvent.setGlobalAdListener(getGlobalAdapter());
        }
        if (mCustomEvent != null) {
            mCustomEvent.show();
        } else {
            DGAdLog.e("DGAdRewardedVideoAdapter: mCustomEvent == null! %s", mPlatformId);
        }
    }

    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();
        if (isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            // An invalidated adapter reports INTERNAL_ERROR through the normal asynchronous
            // failure path.
            onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Reset so the next success callback notifies exactly once.
        mLoaded = false;

        try {
            mCustomEvent.loadRewardedVideo(DGAdUtils.getContext(), this, getInfo());
        } catch (final Exception e) {
            // Any exception thrown by the custom event during loading is turned into an
            // INTERNAL_ERROR load failure.
            DGAdLog.e("(video) Loading a custom event threw an exception:%s", e);
            onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public boolean isExpired() {
        // A missing custom event counts as expired.
        return (mCustomEvent != null) ? mCustomEvent.isExpired() : true;
    }

    @Override
    public boolean isInvalidated() {
        return super.isInvalidated() || (mCustomEvent == null);
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();

        if (mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (final Exception e) {
                DGAdLog.e("Invalidating a custom event threw an exception:%s", e);
            }
        }
        // Set to null even when onInvalidate threw, so isInvalidated and isExpired both return
        // true afterwards.
        mCustomEvent = null;

        super.invalidate();
    }

    @Override
    public void onRewardedVideoLoadSuccess() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Repeated success callbacks after one loadAd are dropped. Only the first reaches
                // onAdapterDidLoad and the listener.
                if (!mLoaded) {
                    mLoaded = true;
                    onAdapterDidLoad(self);
                    if (mListener != null) {
                        mListener.onRewardedVideoLoadSuccess(self);
                    }
                }
            }
        });
    }

    @Override
    public void onRewardedVideoLoadFailure(final DGAdErrorCode errorCode) {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // No mLoaded check here, so every failure callback reaches both the base adapter
                // and the listener.
                onAdapterDidFailWithError(self, errorCode);
                if (mListener != null) {
                    mListener.onRewardedVideoLoadFailure(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoStarted() {
        // From here on, playback-stage callbacks go only to the listener, not to the base adapter.
        // A null listener silently drops them.
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoStarted(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoPlaybackError(final DGAdErrorCode errorCode) {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoPlaybackError(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoClicked() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoClicked(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoClosed() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoClosed(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoCompleted() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoCompleted(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoExpired() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoExpired(self);
                }
            }
        });
    }

    // Used only to create the shared global adapter.
    protected DGAdRewardedVideoAdapter() {
    }

    /**
     * Created on first use by getGlobalAdapter and never reassigned to null anywhere in this
     * class.
     */
    private static DGAdRewardedVideoAdapter sAdapter = null;
    /**
     * Held weakly, so once the listener object is collected, getGlobalAdListener returns null.
     */
    private static WeakReference<DGAdRewardedVideoAdapterListener> sAdListener = null;

    private static DGAdRewardedVideoAdapter getGlobalAdapter() {
        if (sAdapter == null) {
            sAdapter = new DGAdRewardedVideoAdapter();
        }
        return sAdapter;
    }

    public static void updateGlobalAdapter(final DGAdRewardedVideoAdapter adapter) {
        // A null adapter is logged and ignored, leaving the global adapter unchanged.
        if (adapter == null) {
            DGAdLog.e("updateGlobalAdapter is null!");
            return;
        }
        getGlobalAdapter().assign(adapter);
    }

    public static DGAdRewardedVideoAdapterListener getGlobalAdListener() {
        // Returns null both when no listener was ever set and when the weak referent has been
        // collected.
        return (sAdListener == null) ? null : sAdListener.get();
    }

    public static void setGlobalAdListener(final DGAdRewardedVideoAdapterListener listener) {
        // Identity comparison, so setting the current listener again, or null when none is held,
        // changes nothing.
        if (getGlobalAdListener() == listener) {
            return;
        }
        if (listener == null) {
            sAdListener = null;
        } else {
            sAdListener = new WeakReference<DGAdRewardedVideoAdapterListener>(listener);
        }
        // Pushes the current global listener into the global adapter's own listener field, so
        // callbacks routed through the global adapter reach it.
        getGlobalAdapter().setListener(getGlobalAdListener());
    }
}
