/*
 * Wraps a platform-specific native ad custom event and relays its load results to the base adapter
 * and to an optional listener. The constructor builds the custom event from the platform through a
 * factory and registers this adapter as its callback target. loadAd asks the event to load, and
 * the event answers through onNativeAdLoaded or onNativeAdFailed. Both answers are posted to the
 * UI thread before any state is touched. Once invalidate clears the custom event, the adapter
 * counts as both invalidated and expired, and any later loadAd reports INTERNAL_ERROR.
 */
package com.ixnotia.admediation.adapter;

import android.text.TextUtils;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdNativeCustomEvent;
import com.ixnotia.admediation.factory.DGAdNativeFactory;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdNativeAdapter extends DGAdAdapter implements DGAdNativeCustomEvent.DGAdNativeCustomEventListener {
    public interface DGAdNativeAdapterListener {
        void onNativeAdLoaded(final DGAdNativeAdapter adapter, final DGAdNativeAd nativeAd);

        void onNativeAdFailed(final DGAdNativeAdapter adapter, DGAdErrorCode errorCode);
    }

    private DGAdInfo mAdInfo = null;
    private DGAdNativeCustomEvent mCustomEvent = null;
    private DGAdNativeAdapterListener mListener = null;
    private DGAdNativeAd mNativeAd = null;

    public DGAdNativeAdapter(final String platformId, Map<String, Object> info, final DGAdType adType) {
        this(platformId, info, adType, null);
    }

    public DGAdNativeAdapter(final String platformId, Map<String, Object> info, final DGAdType adType, final DGAdNativeAdapterListener listener) {
        super(platformId, info, adType);
        mListener = listener;
        mCustomEvent = DGAdNativeFactory.buildCustomEvent(getPlatform());
        mCustomEvent.setAdListener(this);
        // Native adapters are fixed as non-singleton here, whereas the rewarded video adapter
        // takes this flag from its custom event.
        mIsSingleton = false;
        // A placement id already set by the base class wins; only when it is null or empty does
        // the custom event derive one from the info map.
        if (TextUtils.isEmpty(mSdkPlacementId)) {
            mSdkPlacementId = mCustomEvent.sdkPlacementId(info);
        }
    }

    public DGAdInfo getAdInfo() {
        // Built on first use and cached, so every native ad loaded by this adapter gets the same
        // DGAdInfo instance.
        if (mAdInfo == null) {
            mAdInfo = DGAdInfo.build(this);
        }
        return mAdInfo;
    }

    public DGAdNativeAdapterListener getListener() {
        return mListener;
    }

    public void setListener(final DGAdNativeAdapterListener listener) {
        mListener = listener;
    }

    public DGAdNativeAd getNativeAd() {
        return mNativeAd;
    }

    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();
        if (isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            // Failures go through the same callback as real load failures, so the listener hears
            // about them asynchronously on the UI thread instead of through an exception.
            onNativeAdFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Cleared so that the next success callback is reported exactly once.
        mLoaded = false;

        try {
            mCustomEvent.loadNativeAd(DGAdUtils.getContext(), this, getInfo());
        } catch (final Exception e) {
            DGAdLog.e("(native) Loading a custom event threw an exception:%s", e);
            onNativeAdFailed(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public boolean isExpired() {
        // With no custom event (after invalidate) the adapter always reports itself as expired.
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
        // Cleared even if onInvalidate threw, which is what makes isInvalidated return true
        // afterwards.
        mCustomEvent = null;
        mNativeAd = null;

        super.invalidate();
    }

    @Override
    public void onNativeAdLoaded(final DGAdNativeAd nativeAd) {
        final DGAdNativeAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The stored ad is replaced on every success callback, but notifications fire only
                // on the first one since the last loadAd. For example, two callbacks after one
                // load update mNativeAd twice and notify once.
                mNativeAd = nativeAd;
                mNativeAd.setAdInfo(getAdInfo());
                if (!mLoaded) {
                    mLoaded = true;
                    onAdapterDidLoad(self);
                    if (mListener != null) {
                        mListener.onNativeAdLoaded(self, nativeAd);
                    }
                }
            }
        });
    }

    @Override
    public void onNativeAdFailed(final DGAdErrorCode errorCode) {
        final DGAdNativeAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Unlike success, failure ignores mLoaded, so each failure callback reaches both
                // the base adapter and the listener.
                onAdapterDidFailWithError(self, errorCode);
                if (mListener != null) {
                    mListener.onNativeAdFailed(self, errorCode);
                }
            }
        });
    }
}
