/*
 * Wraps one platform's banner custom event behind the DGAdAdapter base class. The constructor
 * builds the custom event from the platform name, registers this adapter as its listener and
 * copies the event's singleton and auto-impression flags. loadAd runs on the UI thread and hands
 * the request to the custom event. The event's callbacks are posted back to the UI thread; load
 * and failure first reach the base-class hooks and then the DGAdBannerAdapterListener. invalidate
 * drops the custom event, after which loadAd fails with INTERNAL_ERROR and isExpired returns true.
 */
package com.ixnotia.admediation.adapter;

import android.text.TextUtils;
import android.view.View;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.factory.DGAdBannerFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdBannerAdapter extends DGAdAdapter implements DGAdBannerCustomEvent.DGAdBannerCustomEventListener {

    /**
     * Every method here is called from a Runnable posted with DGAdUtils.runOnUIThread.
     */
    public interface DGAdBannerAdapterListener {
        void onBannerLoaded(DGAdBannerAdapter adapter, View view);

        void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode errorCode);

        void onBannerExpanded(DGAdBannerAdapter adapter);

        void onBannerCollapsed(DGAdBannerAdapter adapter);

        void onBannerClicked(DGAdBannerAdapter adapter);

        void onBannerImpression(DGAdBannerAdapter adapter);

        void onLeaveApplication(DGAdBannerAdapter adapter);
    }

    /**
     * Copied from the custom event at construction; protected, so subclasses can read or change
     * it.
     */
    protected boolean mIsAutoImpression = false;
    /**
     * Set only by the first onBannerLoaded after each loadAd, and cleared again by loadAd and
     * invalidate.
     */
    private View mBannerView = null;
    /**
     * Built on first use and then cached, so later changes to the adapter do not show up in it.
     */
    private DGAdInfo mAdInfo = null;
    private DGAdBannerCustomEvent mCustomEvent = null;
    private DGAdBannerAdapterListener mListener = null;

    /**
     * With a null listener, events reach only the base-class hooks until setListener is called.
     */
    public DGAdBannerAdapter(String platform, Map<String, Object> platformExtra, DGAdType adType) {
        this(platform, platformExtra, adType, null);
    }

    /**
     * super runs first so that getPlatform and the base placement id are ready. The placement id
     * is read from the extra map only when the base left it empty.
     */
    public DGAdBannerAdapter(String platform, Map<String, Object> platformExtra, DGAdType adType, DGAdBannerAdapterListener listener) {
        super(platform, platformExtra, adType);
        mListener = listener;
        mCustomEvent = DGAdBannerFactory.buildCustomEvent(getPlatform());
        mCustomEvent.setAdListener(this);
        mIsSingleton = mCustomEvent.isSingleton();
        mIsAutoImpression = mCustomEvent.isAutoLogImpression();
        if (TextUtils.isEmpty(mSdkPlacementId)) {
            mSdkPlacementId = mCustomEvent.sdkPlacementId(platformExtra);
        }
    }

    public boolean isAutoImpression() {
        return mIsAutoImpression;
    }

    public DGAdBannerAdapterListener getListener() {
        return mListener;
    }

    public void setListener(DGAdBannerAdapterListener listener) {
        mListener = listener;
    }

    public View getBannerView() {
        return mBannerView;
    }

    public DGAdInfo getAdInfo() {
        if (null == mAdInfo) {
            mAdInfo = DGAdInfo.build(this);
        }
        return mAdInfo;
    }

    @Override
    public void loadAd() {
        // Must run on the UI thread. mLoaded and mBannerView are reset so that the next
        // onBannerLoaded is accepted. An exception thrown while starting the load becomes an
        // INTERNAL_ERROR failure posted to the UI thread.
        DGAdAssert.checkUiThread();

        // An invalidated adapter reports failure through the normal callback path instead of
        // throwing.
        if (isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }

        mLoaded = false;
        mBannerView = null;
        try {
            mCustomEvent.loadBanner(DGAdUtils.getContext(), this, getInfo());
        } catch (Exception e) {
            DGAdLog.e("(banner) Loading a custom event threw an exception:%s", e);
            onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public boolean isExpired() {
        // Once invalidate has cleared the custom event, this returns true.
        return mCustomEvent != null ? mCustomEvent.isExpired() : true;
    }

    @Override
    public boolean isInvalidated() {
        return super.isInvalidated() || null == mCustomEvent;
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();

        // Exceptions from onInvalidate are logged and swallowed, so the fields are still cleared
        // and super.invalidate still runs.
        if (mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdLog.e("Invalidating a custom event threw an exception:%s", e);
            }
        }
        mCustomEvent = null;
        mBannerView = null;

        super.invalidate();
    }

    /*
     * DGAdBannerCustomEventListener implementation
     */
    @Override
    public void onBannerLoaded(final View bannerView) {
        final DGAdBannerAdapter self = this;
        // Custom events may call back from any thread; the work is posted to the UI thread.
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                // Only the first load after each loadAd is delivered, and duplicates are ignored.
                // The base hook runs before the listener.
                if (!mLoaded) {
                    mLoaded = true;
                    mBannerView = bannerView;
                    onAdapterDidLoad(self);
                    if (mListener != null) {
                        mListener.onBannerLoaded(self, bannerView);
                    }
                }
            }
        });
    }

    @Override
    public void onBannerFailed(final DGAdErrorCode errorCode) {
        final DGAdBannerAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                // Failures are not gated by mLoaded and do not reset it, so each one reaches the
                // base hook and then the listener.
                onAdapterDidFailWithError(self, errorCode);
                if (mListener != null) {
                    mListener.onBannerFailed(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onBannerExpanded() {
        final DGAdBannerAdapter self = this;
        // Expand, collapse, click, impression and leave-application events go only to the
        // listener, never to the base class, and are dropped when no listener is set.
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onBannerExpanded(self);
                }
            }
        });
    }

    @Override
    public void onBannerCollapsed() {
        final DGAdBannerAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onBannerCollapsed(self);
                }
            }
        });
    }

    @Override
    public void onBannerClicked() {
        final DGAdBannerAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onBannerClicked(self);
                }
            }
        });
    }

    @Override
    public void onBannerImpression() {
        final DGAdBannerAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onBannerImpression(self);
                }
            }
        });
    }

    @Override
    public void onLeaveApplication() {
        final DGAdBannerAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onLeaveApplication(self);
                }
            }
        });
    }
}
