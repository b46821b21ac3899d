/*
 * Shows native mediation ads inside a transparent RelativeLayout that is created on first use,
 * attached to the shared ad parent layout and, by default, placed in the lower part of the screen.
 * Adapters come from the inherited cache through popCache. showAdapter removes the previous ad
 * view, makes the new adapter current, then builds, prepares, renders and attaches its view. As
 * the adapter listener, the class passes load results to the cache manager and the placement
 * listener; as the native event listener, it passes on impressions and clicks. mAdView,
 * mContentLayout and mLayoutParams are shared by every show, hide and layout path.
 */
package com.ixnotia.admediation.placement;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGAdNativePlacement extends DGAdPlacement implements DGAdNativeAdapter.DGAdNativeAdapterListener, DGAdNativeAd.NativeEventListener {

    private View mAdView = null;
    private RelativeLayout mContentLayout = null;
    private RelativeLayout.LayoutParams mLayoutParams = null;

    public DGAdNativePlacement(String placement) {
        super(placement);
    }

    //adapter销毁
    public static void destroyNativeAd(DGAdNativeAdapter adapter){
        // Clears the in-use mark that getNativeAd sets, then invalidates the adapter; a null
        // adapter is only logged.
        if (adapter != null){
            DGAdAdapter.setIsInUse(adapter, false);
            adapter.invalidate();
        } else {
            DGAdLog.e("destroyNativeAd null!");
        }
    }
    public RelativeLayout getContentLayout() {
        // The layout is created and attached to the parent once; every later call returns the same
        // instance, so show, hide and setLayoutParams can each be the call that creates it.
        if (mContentLayout == null) {
            mContentLayout = new RelativeLayout(DGAdUtils.getContext());
            mContentLayout.setBackgroundColor(Color.TRANSPARENT);
            DGAdUtils.getAdParentLayout().addView(mContentLayout);

            // Default geometry applies only when setLayoutParams has not supplied params. For a
            // 1080x1920 display: width 810, height 960, leftMargin (1080-810)*0.5 = 135, topMargin
            // 1920-960 = 960, so the box is centred horizontally and ends at the bottom edge.
            if (mLayoutParams == null){
                DisplayMetrics dm = DGAdUtils.getContext().getResources().getDisplayMetrics();

                int width = (int) (dm.widthPixels * 0.75);
                int height = (int) (dm.heightPixels * 0.5);
                int paddingLeft = (int) ((dm.widthPixels - width)*0.5);
                int paddingTop = dm.heightPixels - height;

                mLayoutParams = new RelativeLayout.LayoutParams(width, height);
                mLayoutParams.leftMargin = paddingLeft;
                mLayoutParams.topMargin = paddingTop;
            }

            mContentLayout.setLayoutParams(mLayoutParams);
        }
        return mContentLayout;
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        return mLayoutParams;
    }

    public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        // A null argument keeps the current params; this call also creates and attaches the layout
        // if it does not exist yet.
        if (layoutParams != null){
            this.mLayoutParams = layoutParams;
            getContentLayout().setLayoutParams(this.mLayoutParams);
        }
    }

    public DGAdNativeAdapter getNativeAd() {
        DGAdNativeAdapter adapter = (DGAdNativeAdapter) popCache();
        if (adapter != null) {
            // The caller receives the adapter marked in use, and destroyNativeAd clears that mark.
            DGAdAdapter.setIsInUse(adapter, true);
        }
        return adapter;
    }

    private void showAdapter(DGAdNativeAdapter adapter) {
        if (adapter == null ) return;

        DGAdNativeAd nativeAd = adapter.getNativeAd();
        // An adapter without a native ad leaves the shown view and the current adapter unchanged.
        if(nativeAd != null) {
            // The old view is removed first, so the content layout holds at most one ad view set
            // by this class.
            if (mAdView != null) {
                DGAdUtils.removeView(mAdView);
                mAdView = null;
            }
            setCurrentAdapter(adapter);

            mAdView = nativeAd.createAdView(DGAdUtils.getContext(), getContentLayout());
            nativeAd.prepare(mAdView);
            nativeAd.renderAdView(mAdView);
            getContentLayout().addView(mAdView);
        }
    }

    @Override
    public void showAD(boolean autoLoading) {
        super.showAD(autoLoading);
        getContentLayout().setVisibility(View.VISIBLE);

        // With autoLoading true and a view already shown, that ad stays and no cache entry is
        // used. Otherwise an adapter is popped; if it is null, nothing new is shown.
        if(!autoLoading || mAdView == null) {
            showAdapter((DGAdNativeAdapter) popCache());
        }
    }

    @Override
    public void showADByPlatforms(long platforms) {
        super.showADByPlatforms(platforms);
        getContentLayout().setVisibility(View.VISIBLE);

        // The platform-filtered cache is read only when no ad view exists, so this call never
        // replaces a visible ad.
        if(mAdView == null) {
            showAdapter((DGAdNativeAdapter) popCache(platforms));
        }
    }

    @Override
    public void hideAD() {
        super.hideAD();
        // Only the container is hidden and mAdView is kept, so a later showAD(true) shows the same
        // ad again.
        getContentLayout().setVisibility(View.GONE);
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An invalidated adapter is reported to the cache manager as failed with
        // ADAPTER_NOT_FOUND, and null is returned in its place.
        if ((adapter != null) && adapter.isInvalidated()) {
            onNativeAdFailed((DGAdNativeAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> building = getPlatformInfo(platformId);
        DGAdAdapter adapter = new DGAdNativeAdapter(platformId, building, getAdtype(), this);
        return adapter;
    }

    @Override
    public void onNativeAdLoaded(DGAdNativeAdapter adapter, DGAdNativeAd nativeAd) {
        DGAdLog.v("onNativeAdLoaded:%s", adapter.getPlatformId());

        // Registering here routes this ad's impressions and clicks to onImpression and onClick
        // below.
        nativeAd.setNativeEventListener(this);

        // Without a cache manager, the fill is reported only to the listener.
        if (getCacheMgr() != null) {
            getCacheMgr().onAdRequestLoaded(adapter);
        }
        if (mListener != null) {
            mListener.onPlacementFilled(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onNativeAdFailed(DGAdNativeAdapter adapter, DGAdErrorCode error) {
        DGAdLog.v("onNativeAdFailed:%s error:%s", adapter.getPlatformId(), error);

        if (getCacheMgr() != null) {
            getCacheMgr().onAdRequestFailed(adapter, error.toString());
        }
    }

    @Override
    public void onImpression(DGAdNativeAd nativeAd) {
        DGAdLog.v("native onImpression:%s", nativeAd.getAdInfo().getPlatformId());

        if (mListener != null) {
            mListener.onPlacementImpression(this, nativeAd.getAdInfo(), nativeAd);
        }
    }

    @Override
    public void onClick(DGAdNativeAd nativeAd) {
        DGAdLog.v("native onClick:%s", nativeAd.getAdInfo().getPlatformId());

        if (mListener != null) {
            mListener.onPlacementClick(this, nativeAd.getAdInfo(), nativeAd);
        }
    }
}
