/*
 * Wraps one platform's bid custom event for a single ad type. The constructor resolves the
 * platform and its SDK placement id from the info map. loadBid builds the custom event on first
 * use and starts a bid, passing this adapter as the event's listener. handleBidResponse and
 * handleBidResponseFailure post to the UI thread, store the bid and forward to the adapter's own
 * Listener. At most one of notifyWin or notifyLoss reaches the custom event, and invalidate drops
 * the event so the next use builds a fresh one.
 */
package com.ixnotia.admediation;

import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBidCustomEvent;
import com.ixnotia.admediation.factory.DGAdBidFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdBidAdapter implements DGAdBidCustomEvent.Listener
{
    private Listener    mListener = null;
    protected Map<String, Object> mInfo;

    protected String            mSdkPlacementId;
    protected DGAdPlatform      mPlatform;
    protected DGAdBidCustomEvent    mCustomEvent = null;
    protected DGAdType    mAdType;
    protected String            mPlatformId;
    protected DGAdBid mBid;
    /**
     * Shared by notifyWin and notifyLoss so that only the first of them reaches the custom event;
     * nothing in this class resets it, not even invalidate.
     */
    private boolean                 mNotified = false;

    public DGAdBidAdapter(String platformId, Map<String, Object> info, DGAdType adType) {
        DGAdAssert.checkNotNull(info);
        mInfo = info;
        mAdType = adType;
        mPlatformId = platformId;
        mPlatform = DGAdConfig.getAdPlatform(mPlatformId);
        
        String sdkPlacementKey = DGAdConfig.getSdkPlacementKey(mPlatform);
        // A missing or empty key is only logged, not thrown, so mSdkPlacementId stays null and
        // sdkPlacementId() returns null for this adapter.
        if (TextUtils.isEmpty(sdkPlacementKey) || !mInfo.containsKey(sdkPlacementKey)) {
            DGAdLog.e("mSdkPlacementId init failed!platformId=%s,info=%s", platformId, info);
        } else {
            mSdkPlacementId = (String)mInfo.get(sdkPlacementKey);
        }
    }

    /**
     * Leaves every field at its default, so the subclass or same-package caller must set the
     * platform, info and type before getCustomEvent or loadBid are used.
     */
    protected DGAdBidAdapter() {
    }

    public DGAdBid getBid() {
        return mBid;
    }

    public Map<String, Object> getInfo() {
        return mInfo;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public String sdkPlacementId() {
        return mSdkPlacementId;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public DGAdBidCustomEvent getCustomEvent() {
        // Built once and reused; after invalidate sets the field back to null, the factory is
        // called again.
        if (mCustomEvent == null) {
            mCustomEvent = DGAdBidFactory.buildCustomEvent(mPlatform);
        }

        return mCustomEvent;
    }

    /**
     * Expects mBid to have been set by handleBidResponse, since the log line reads its price and
     * currency.
     */
    public void notifyWin() {
        if (!mNotified) {
            mNotified = true;
            getCustomEvent().notifyWin();

            DGAdLog.d("notifyWin: %s %f %s", mAdType, mBid.getPrice(), mBid.getCurrency());
        } else {
            DGAdLog.e("notifyWin: already notified");
        }
    }

    public void notifyLoss() {
        if (!mNotified) {
            mNotified = true;
            getCustomEvent().notifyLoss();
            DGAdLog.d("notifyLoss: %s %f %s", mAdType, mBid.getPrice(), mBid.getCurrency());
        } else {
            DGAdLog.e("notifyLoss: already notified");
        }

    }

    public void loadBid() {
        // Asserts the caller is on the UI thread, the same thread that the response callbacks post
        // back to.
        DGAdAssert.checkUiThread();

        try {
            // Any exception from the factory or from the event's loadBid is turned into an
            // INTERNAL_ERROR failure, delivered synchronously rather than through
            // handleBidResponseFailure.
            getCustomEvent().loadBid(DGAdUtils.getContext(), getAdType(), DGAdBidAdapter.this, getInfo());
        } catch (Exception e) {
            DGAdLog.e("(loadBid) Loading a custom event threw an exception:%s", e);
            if (mListener != null) {
                mListener.handleBidResponseFailure(DGAdBidAdapter.this, DGAdErrorCode.INTERNAL_ERROR.toString());
            }
        }
    }

    public void invalidate() {
        if (mCustomEvent != null) {
            try {
                // Exceptions are caught so the field below is always cleared, even when the event
                // fails during teardown.
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdLog.e("Invalidating a custom event threw an exception:%s", e);
            }
        }

        mCustomEvent = null;
    }

    @Override
    public void handleBidResponse(final DGAdBid bid) {
        final DGAdBidAdapter self = this;
        // Posting keeps the mBid write and the listener call on the UI thread that loadBid
        // asserts, whatever thread the custom event answers on.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Stored before the listener runs so getBid() already returns this bid inside the
                // callback, and a later notifyWin or notifyLoss can log its price.
                mBid = bid;
                if (mListener != null) {
                    mListener.handleBidResponse(self, bid);
                }
            }
        });
    }

    /**
     * Leaves mBid unchanged; only the listener learns of the failure, again on the UI thread.
     */
    @Override
    public void handleBidResponseFailure(final String errorMessage) {
        final DGAdBidAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.handleBidResponseFailure(self, errorMessage);
                }
            }
        });
    }

    /**
     * Each callback carries the adapter, so one listener can serve many adapters and tell them
     * apart.
     */
    public static interface Listener {
        void        handleBidResponse(DGAdBidAdapter adapter, DGAdBid bid);
        void        handleBidResponseFailure(DGAdBidAdapter adapter, String errorMessage);
    }
}
