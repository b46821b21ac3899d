/*
 * Plays rewarded video ads from the inherited cache and reports each stage of an ad's life to the
 * placement listener. showAdapter rejects null or invalidated adapters. It then resets the click
 * flag, makes the adapter current, and sets this placement as the global listener and the adapter
 * as the global adapter before calling show. Load results and expiry go to the main cache manager
 * or the subs cache manager, whichever one's placement data lists the platform id. When a subs
 * adapter closes or fails to play, the shared cache database refreshes both interstitial and
 * rewarded video data; close and play failure also clear the current adapter.
 */
package com.ixnotia.admediation.placement;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdRewardedVideoPlacement extends DGAdPlacement implements DGAdRewardedVideoAdapter.DGAdRewardedVideoAdapterListener {

    /**
     * Reset to false before each show and set to true when the video is clicked.
     */
    private boolean mClicked = false;

    public DGAdRewardedVideoPlacement(String placement) {
        super(placement);
    }

    private void showAdapter(DGAdAdapter adapter) {
        if (adapter == null) {
            DGAdLog.e("DGAdRewardedVideoPlacement showAdapter:null");
            return;
        }else if (adapter.isInvalidated()) {
            DGAdLog.e("DGAdRewardedVideoPlacement showAdapter:%s is invalidated!", adapter.getPlatformId());
            onRewardedVideoPlaybackError((DGAdRewardedVideoAdapter)adapter, DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            return;
        }
        DGAdLog.d("DGAdRewardedVideoPlacement showAdapter:%s", adapter.getPlatformId());
        mClicked = false;
        setCurrentAdapter(adapter);
        DGAdRewardedVideoAdapter rewardedVideoAdapter = (DGAdRewardedVideoAdapter) adapter;
        // Both globals are set before show(), so they are already in place when playback starts.
        DGAdRewardedVideoAdapter.setGlobalAdListener(this);
        DGAdRewardedVideoAdapter.updateGlobalAdapter(rewardedVideoAdapter);
        rewardedVideoAdapter.show();
    }

    @Override
    public void showAD(boolean autoLoading) {
        // autoLoading is ignored: super always gets false and an adapter is always popped. Each
        // call therefore uses one cache entry, or logs and returns if the cache is empty.
        super.showAD(false);
        showAdapter(popCache());
    }

    @Override
    public void showADByPlatforms(long platforms) {
        super.showADByPlatforms(platforms);
        DGAdAdapter adapter = popCache(platforms);
        // Unlike showAD, an empty filtered cache is logged here and never reaches showAdapter.
        if (adapter != null) {
            showAdapter(adapter);
        } else {
            DGAdLog.e("showADByPlatforms no cache!");
        }
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An invalidated adapter is reported as a load failure with ADAPTER_NOT_FOUND, which
        // routes it to whichever cache manager owns its platform, and null is returned.
        if ((adapter != null) && adapter.isInvalidated()) {
            onRewardedVideoLoadFailure((DGAdRewardedVideoAdapter)adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> building = getPlatformInfo(platformId);
        DGAdAdapter adapter = new DGAdRewardedVideoAdapter(platformId, building, getAdtype(), this);
        return adapter;
    }

    @Override
    public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoLoadSuccess:%s", adapter.getPlatformId());
        checkSubs();
        // The main cache manager is checked first, so a platform listed by both is only recorded
        // there. A platform listed by neither is only logged, yet the listener below is still told
        // the placement filled.
        if (getCacheMgr() != null && getCacheMgr().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgr().onAdRequestLoaded(adapter);
        }else if (getCacheMgrSubs() != null && getCacheMgrSubs().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgrSubs().onAdRequestLoaded(adapter);
        }else {
            DGAdLog.e("onRewardedVideoLoadSuccess:%s not belongs to %s", adapter.getPlatformId(), getPlacement());
        }
        if (mListener != null) {
            mListener.onPlacementFilled(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode error) {
        DGAdLog.v("onRewardedVideoLoadFailure:%s error:%s", adapter.getPlatformId(), error);

        checkSubs();
        // Failures follow the same main-then-subs routing, and the listener is not notified.
        if (getCacheMgr() != null && getCacheMgr().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgr().onAdRequestFailed(adapter, error.toString());
        }else if (getCacheMgrSubs() != null && getCacheMgrSubs().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgrSubs().onAdRequestFailed(adapter, error.toString());
        }else {
            DGAdLog.e("onRewardedVideoLoadFailure:%s not belongs to %s", adapter.getPlatformId(), getPlacement());
        }
    }

    @Override
    public void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoStarted:%s", adapter.getPlatformId());

        if (mListener != null) {
            // Passes null where the native placement passes its ad object.
            mListener.onPlacementImpression(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode error) {
        DGAdLog.v("onRewardedVideoPlaybackError:%s error:%s", adapter.getPlatformId(), error);

        // A subs adapter ending in error refreshes both ad types in the cache database, the same
        // as on close.
        if (adapter.getIsSubs()){
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }
        if (mListener != null) {
            mListener.onRewardedVideoDidFailToPlay(this, adapter.getAdInfo());
        }

        // Cleared after the listener call, so the next show starts with no current adapter.
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoClicked:%s", adapter.getPlatformId());
        mClicked = true;

        if (mListener != null) {
            mListener.onPlacementClick(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoClosed:%s", adapter.getPlatformId());
        if (adapter.getIsSubs()){
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }
        if (mListener != null) {
            mListener.onPlacementDismissed(this, adapter.getAdInfo());
        }

        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoCompleted:%s", adapter.getPlatformId());

        // Completion is reported on its own; the cache and the current adapter are not touched
        // until close.
        if (mListener != null) {
            mListener.onRewardedVideoPlayCompleted(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoExpired:%s", adapter.getPlatformId());

        // Expiry uses the same main-then-subs lookup and tells the owning manager to drop the
        // cached entry.
        if (getCacheMgr() != null && getCacheMgr().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgr().onCacheExpired(adapter);
        }else if (getCacheMgrSubs() != null && getCacheMgrSubs().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgrSubs().onCacheExpired(adapter);
        }else {
            DGAdLog.e("onRewardedVideoExpired:%s not belongs to %s", adapter.getPlatformId(), getPlacement());
        }
    }
}
