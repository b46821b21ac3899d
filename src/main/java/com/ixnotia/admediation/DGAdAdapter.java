/*
 * The base class for ad adapters, holding one platform id's info map, ad type, network, price,
 * cache grade and bid adapter. Subclasses implement loadAd and report results through
 * onAdapterDidLoad and onAdapterDidFailWithError, which keep the failure counts and freeze
 * deadlines that getSdkFrozenMs reads. Those maps, like the in-use list, are static and keyed by
 * SDK placement id, so every adapter sharing an id shares one count and one freeze. setFrozenMs
 * and setFrozenReqNums must both be positive before failures count at all.
 */
package com.ixnotia.admediation;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the ad adapters: one platform id with its info map, ad type, price and cache grade.
 * It also keeps the process-wide registry of adapters in use and the per-SDK-id request freeze:
 * after frozenReqNums failed loads in a row an SDK id is frozen for frozenMs.
 */
public abstract class DGAdAdapter {
    /**
     * Adapters whose ads are in use, across every adapter instance; guarded by its own lock.
     */
    private static final ArrayList<DGAdAdapter> sInUse = new ArrayList<>();
    /**
     * Consecutive failures per SDK id; sFrozenUntil is guarded by this same lock.
     */
    private static final Map<String, Integer> sFailures = new HashMap<>();
    /**
     * Per SDK id, the SystemClock.elapsedRealtime time when the freeze ends, so changes to the
     * wall clock do not shorten or stretch it.
     */
    private static final Map<String, Long> sFrozenUntil = new HashMap<>();

    protected String mPlatformId;
    protected String mSdkPlacementId;
    protected boolean mIsSingleton = false;
    protected boolean mLoaded = false;

    private Map<String, Object> mInfo = new HashMap<>();
    private DGAdType mAdType = DGAdType.Unknown;
    private DGAdPlatform mPlatform = DGAdPlatform.Unknown;
    private double mPrice = 0;
    private DGAdCacheGroupGrade mGrade = DGAdCacheGroupGrade.Default;
    private boolean mIsSubs = false;
    private DGAdBidAdapter mBidAdapter = null;
    private long mFrozenMs = 0;
    private int mFrozenReqNums = 0;
    private boolean mInvalidated = false;

    protected DGAdAdapter() {
    }

    /**
     * The SDK placement id is read from info under the platform's key; when it is absent the
     * subclass asks its custom event.
     */
    public DGAdAdapter(String platformId, Map<String, Object> info, DGAdType adType) {
        mPlatformId = platformId;
        if (info != null) {
            // Copies the map itself, so later changes to the caller's map do not reach the
            // adapter; the values are shared.
            mInfo = new HashMap<>(info);
        }
        mAdType = adType;
        mPlatform = DGAdConfig.getAdPlatform(platformId);
        String key = DGAdConfig.getSdkPlacementKey(mPlatform);
        // Unknown platforms have an empty key, which leaves mSdkPlacementId null, and the freeze
        // and in-use-by-id checks then ignore this adapter.
        Object sdkId = TextUtils.isEmpty(key) ? null : mInfo.get(key);
        if (sdkId != null) {
            // A numeric id in the JSON is turned into its string form.
            mSdkPlacementId = String.valueOf(sdkId);
        }
    }

    public abstract void loadAd();

    public boolean isExpired() {
        return false;
    }

    public boolean isInvalidated() {
        return mInvalidated;
    }

    /**
     * Also releases the bid adapter this ad won with, and drops it from the in-use registry.
     */
    public void invalidate() {
        mInvalidated = true;
        setIsInUse(this, false);
        if (mBidAdapter != null) {
            // The bid adapter is dropped after invalidating it, so a second invalidate does not
            // invalidate it again.
            mBidAdapter.invalidate();
            mBidAdapter = null;
        }
    }

    /**
     * Takes on another adapter's identity, so that events reported through this one describe
     * that ad.
     */
    public void assign(DGAdAdapter adapter) {
        mPlatformId = adapter.mPlatformId;
        mSdkPlacementId = adapter.mSdkPlacementId;
        mIsSingleton = adapter.mIsSingleton;
        // The info map is shared with the other adapter, not copied, while the bid adapter, freeze
        // settings, loaded and invalidated state stay this adapter's own.
        mInfo = adapter.mInfo;
        mAdType = adapter.mAdType;
        mPlatform = adapter.mPlatform;
        mPrice = adapter.mPrice;
        mGrade = adapter.mGrade;
        mIsSubs = adapter.mIsSubs;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public String sdkPlacementId() {
        return mSdkPlacementId;
    }

    public Map<String, Object> getInfo() {
        return mInfo;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public DGAdCacheGroupGrade getGrade() {
        return mGrade;
    }

    public void setGrade(DGAdCacheGroupGrade grade) {
        // Null falls back to Default, so getGrade never returns null.
        mGrade = grade != null ? grade : DGAdCacheGroupGrade.Default;
    }

    public boolean getIsSubs() {
        return mIsSubs;
    }

    public void setIsSubs(boolean isSubs) {
        mIsSubs = isSubs;
    }

    public boolean isSingleton() {
        return mIsSingleton;
    }

    public void setBidAdapter(DGAdBidAdapter bidAdapter) {
        mBidAdapter = bidAdapter;
    }

    public void setFrozenMs(long frozenMs) {
        mFrozenMs = frozenMs;
    }

    public void setFrozenReqNums(int frozenReqNums) {
        mFrozenReqNums = frozenReqNums;
    }

    /**
     * A fill ends the SDK id's run of failures.
     */
    protected void onAdapterDidLoad(DGAdAdapter adapter) {
        // Only the failure count is cleared; a freeze that is already running is left to expire.
        if (adapter.mSdkPlacementId != null) {
            synchronized (sFailures) {
                sFailures.remove(adapter.mSdkPlacementId);
            }
        }
    }

    protected void onAdapterDidFailWithError(DGAdAdapter adapter, DGAdErrorCode errorCode) {
        String sdkId = adapter.mSdkPlacementId;
        // No SDK id, or either freeze setting at zero or below, turns failure counting off.
        if (sdkId == null || adapter.mFrozenMs <= 0 || adapter.mFrozenReqNums <= 0) {
            return;
        }
        synchronized (sFailures) {
            Integer count = sFailures.get(sdkId);
            // For example with frozenReqNums 3 and frozenMs 60000, the first two failures store 1
            // and 2; the third reaches 3, clears the count and freezes the id until 60000 ms from
            // now.
            int failures = (count != null ? count : 0) + 1;
            // The threshold comes from the failing adapter, so adapters sharing an id with
            // different settings count toward whichever one fails.
            if (failures >= adapter.mFrozenReqNums) {
                sFailures.remove(sdkId);
                sFrozenUntil.put(sdkId, SystemClock.elapsedRealtime() + adapter.mFrozenMs);
                DGAdLog.d("%s frozen for %d ms after %d failures (%s)", sdkId, adapter.mFrozenMs, failures, errorCode);
            } else {
                sFailures.put(sdkId, failures);
            }
        }
    }

    /**
     * Milliseconds left before the SDK id may be requested again; 0 when it is not frozen.
     */
    public static long getSdkFrozenMs(String sdkPlacementId) {
        if (sdkPlacementId == null) {
            return 0;
        }
        synchronized (sFailures) {
            Long until = sFrozenUntil.get(sdkPlacementId);
            if (until == null) {
                return 0;
            }
            // Continuing the example, 20000 ms after the freeze this returns 40000; once the
            // deadline passes the entry is removed and 0 is returned.
            long left = until - SystemClock.elapsedRealtime();
            if (left <= 0) {
                sFrozenUntil.remove(sdkPlacementId);
                return 0;
            }
            return left;
        }
    }

    public static void setIsInUse(DGAdAdapter adapter, boolean inUse) {
        if (adapter == null) {
            return;
        }
        synchronized (sInUse) {
            // Removing first keeps an adapter from being listed twice, and lets the same call both
            // add and remove.
            sInUse.remove(adapter);
            if (inUse) {
                sInUse.add(adapter);
            }
        }
    }

    public static boolean isInUse(DGAdAdapter adapter) {
        synchronized (sInUse) {
            return sInUse.contains(adapter);
        }
    }

    /**
     * A linear scan, true when any in-use adapter has the same SDK id; a null id never matches.
     */
    public static boolean isIdInUse(String sdkPlacementId) {
        if (sdkPlacementId == null) {
            return false;
        }
        synchronized (sInUse) {
            for (DGAdAdapter adapter : sInUse) {
                if (sdkPlacementId.equals(adapter.mSdkPlacementId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
