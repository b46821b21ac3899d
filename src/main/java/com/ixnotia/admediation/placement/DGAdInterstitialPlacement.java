/*
 * Runs one interstitial slot. showAD and showADByPlatforms take an adapter from popCache and show
 * it full screen, and an invalidated adapter is treated as already dismissed. Load, failure and
 * expiry callbacks go to whichever of two cache managers, the main one or the subs one, lists the
 * platform id in its placement data, with the main one checked first. Dismissal clears the current
 * adapter; for a subs adapter, it also refreshes the interstitial and rewarded-video entries in
 * DGAdCacheDataBase.
 */
package com.ixnotia.admediation.placement;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdInterstitialPlacement extends DGAdPlacement implements DGAdInterstitialAdapter.DGAdInterstitialAdapterListener {

    /**
     * Reset on each show and set on a click, so that onLeaveApplication adds a click only when
     * none was reported.
     */
    private boolean mClicked = false;

    public DGAdInterstitialPlacement(String placement) {
        super(placement);
    }

    private void showAdapter(DGAdAdapter adapter) {
        if (adapter == null) {
            DGAdLog.e("DGAdInterstitialPlacement showAdapter:null");
            return;
        }
        // An invalidated adapter goes straight to the dismiss path, so the listener still receives
        // onPlacementDismissed and the current adapter is cleared.
        if (adapter.isInvalidated()) {
            DGAdLog.e("DGAdInterstitialPlacement showAdapter:%s is invalidated!", adapter.getPlatformId());
            this.onInterstitialDismissed((DGAdInterstitialAdapter)adapter);
        } else {
            DGAdLog.d("DGAdInterstitialPlacement showAdapter:%s", adapter.getPlatformId());
            mClicked = false;
            setCurrentAdapter(adapter);
            ((DGAdInterstitialAdapter)adapter).showInterstitial();
        }
    }

    /*
     * 子类继承方法
     */
    @Override
    public void showAD(boolean useCache) {
        // The base class is always told false, whatever useCache is. A null result from popCache
        // is only logged by showAdapter.
        super.showAD(false);

        DGAdAdapter adapter =  popCache();
        // show
        showAdapter(adapter);
    }

    /*
     *  子类集成方法
     */
    @Override
    public void showADByPlatforms(long platforms) {
        super.showADByPlatforms(platforms);

        // Same as showAD, except that the platforms mask is passed to popCache and a null result
        // is logged here.
        DGAdAdapter adapter = popCache(platforms);
        if (adapter != null) {
            showAdapter(adapter);
        } else {
            DGAdLog.e("showADByPlatforms no cache!");
        }
    }

    /*
     *  子类集成方法
     */
    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adatper = super.adapterForPlatform(platformId);
        // An invalidated adapter is reported as failed to its cache manager and returned as null.
        if (adatper != null && adatper.isInvalidated()) {
            onInterstitialFailed((DGAdInterstitialAdapter)adatper, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adatper = null;
        }
        return adatper;
    }

    /*
     *  子类集成方法
     */
    @Override
    public DGAdAdapter buildAdapter(String platformId){
        Map<String, Object> info = getPlatformInfo(platformId);
        DGAdInterstitialAdapter adapter = new DGAdInterstitialAdapter(platformId, info, getAdtype(), this);
        return adapter;
    }

    @Override
    public void onInterstitialLoaded(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialLoaded:%s", adapter.getPlatformId());

        // checkSubs runs before either manager is consulted. A platform listed by neither manager
        // is only logged, yet the listener is still told the placement filled.
        checkSubs();

        if (getCacheMgr() != null && getCacheMgr().getPlacementData().contains(adapter.getPlatformId())) {
            getCacheMgr().onAdRequestLoaded(adapter);
        } else if (getCacheMgrSubs() != null && getCacheMgrSubs().getPlacementData().contains(adapter.getPlatformId())) {
            getCacheMgrSubs().onAdRequestLoaded(adapter);
        } else {
            DGAdLog.e("onInterstitialLoaded:%s not belongs to %s", adapter.getPlatformId(), getPlacement());
        }

        if (mListener != null) {
            mListener.onPlacementFilled(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode code) {
        DGAdLog.v("onInterstitialFailed:%s", adapter.getPlatformId());

        checkSubs();

        if (getCacheMgr() != null && getCacheMgr().getPlacementData().contains(adapter.getPlatformId())) {
            getCacheMgr().onAdRequestFailed(adapter, code.toString());
        } else if (getCacheMgrSubs() != null && getCacheMgrSubs().getPlacementData().contains(adapter.getPlatformId())) {
            getCacheMgrSubs().onAdRequestFailed(adapter, code.toString());
        } else {
            DGAdLog.e("onInterstitialFailed:%s not belongs to %s", adapter.getPlatformId(), getPlacement());
        }
    }

    @Override
    public void onInterstitialShown(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialShown:%s", adapter.getPlatformId());

        if (mListener != null) {
            mListener.onPlacementImpression(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onInterstitialClicked(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialClicked:%s", adapter.getPlatformId());
        mClicked = true;
        if (mListener != null) {
            mListener.onPlacementClick(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onLeaveApplication(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onLeaveApplication:%s", adapter.getPlatformId());
        if (!mClicked) {
            if (mListener != null) {
                mListener.onPlacementClick(this, adapter.getAdInfo(), null);
            }
        }
    }

    @Override
    public void onInterstitialDismissed(DGAdInterstitialAdapter adapter) {
        // For a subs adapter, both interstitial and rewarded-video data are refreshed.
        DGAdLog.v("onInterstitialDismissed:%s", adapter.getPlatformId());

        if (adapter.getIsSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }

        if (mListener != null) {
            mListener.onPlacementDismissed(this, adapter.getAdInfo());
        }

        // Cleared after the listener call, so the dismissed adapter stays current while the
        // listener runs.
        setCurrentAdapter(null);
    }

    @Override
    public void onInterstitialExpired(DGAdInterstitialAdapter adapter) {
        DGAdLog.v("onInterstitialExpired:%s", adapter.getPlatformId());

        // Routed like loads and failures, but without calling checkSubs first.
        if (getCacheMgr() != null && getCacheMgr().getPlacementData().contains(adapter.getPlatformId())) {
            getCacheMgr().onCacheExpired(adapter);
        } else if (getCacheMgrSubs() != null && getCacheMgrSubs().getPlacementData().contains(adapter.getPlatformId())) {
            getCacheMgrSubs().onCacheExpired(adapter);
        } else {
            DGAdLog.e("onInterstitialExpired:%s not belongs to %s", adapter.getPlatformId(), getPlacement());
        }
    }

}
