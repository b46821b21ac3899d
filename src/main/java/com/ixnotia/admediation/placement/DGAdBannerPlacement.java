/*
 * Runs one banner ad slot. A lazily created DGAdBannerView, attached to the shared ad parent
 * layout, holds the view of the current adapter. getAdtype() selects one of two modes. An ordinary
 * banner refreshes on a timer and loads a new ad on each tick. A Bbanner is a 300x250 dp box that
 * stacks a border layout, the ad layout and an ad-flag image; it shows only an ad loaded
 * beforehand and starts the next load once one is shown. Adapter callbacks pass load results to
 * the ad loader and forward fill, click and impression events to mListener, while mShown makes
 * repeated showAD or hideAD calls do nothing.
 */
package com.ixnotia.admediation.placement;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdBannerAdapter;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdBannerPlacement extends DGAdPlacement implements DGAdBannerAdapter.DGAdBannerAdapterListener {

    /**
     * True between a successful showAD and the next hideAD; it gates showAD, hideAD and
     * resumeRefreshTimer.
     */
    private boolean mShown;
    /**
     * View of the ad now on screen, taken from the current adapter; null until showAdapter
     * succeeds and again after cleanAd, which sends the next showAD down the load path.
     */
    private View mContentView = null;
    private DGAdBannerView mBannerView = null;

    private RelativeLayout mBorderLayout = null;
    private RelativeLayout mBbannerLayout = null;
    private RelativeLayout mAdFlagLayout = null;

    /**
     * Reset for each newly shown adapter and set on a click, so that onLeaveApplication reports at
     * most one click per shown ad.
     */
    private boolean mClicked = false;

    /**
     * Border thickness in dp; setFrame multiplies it by the display density and takes it off both
     * sides of the inner ad layout.
     */
    private int mBorderWidth = 4;

    public DGAdBannerPlacement(String placement) {
        super(placement);

        mShown = false;

        // A Bbanner is never put on auto refresh; it changes ad only through showConentView.
        if (DGAdType.Bbanner != getAdtype()) {
            setAutoRefresh(true);
        }
    }

    /**
     * Re-attaches the view whenever it has no parent, including after the first creation, so
     * callers get an attached view whenever DGAdUtils supplies a parent layout; otherwise it logs
     * and returns the detached view.
     */
    public DGAdBannerView getBannerView() {
        if (mBannerView == null) {
            Context context = DGAdUtils.getContext();
            mBannerView = new DGAdBannerView(context);
        }
        if (mBannerView.getParent() == null) {
            RelativeLayout parentLayout = DGAdUtils.getAdParentLayout();
            if (parentLayout != null) {
                parentLayout.addView(mBannerView);
            } else {
                DGAdLog.e("adParentLayout is null!");
            }
        }
        return mBannerView;
    }

    /**
     * A fixed 300x250 dp box centred in its parent; at density 2 this is 600x500 px, and setFrame
     * scales it rather than resizing it.
     */
    private RelativeLayout.LayoutParams getBbannerLayoutParams() {
        Context context = DGAdUtils.getContext();
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return params;
    }

    /**
     * White backing layout of the same size. setFrame scales it to the requested size, and the gap
     * between it and the smaller inner ad layout shows as the border.
     */
    private RelativeLayout getBorderLayout() {
        if (mBorderLayout == null) {
            Context context = DGAdUtils.getContext();
            mBorderLayout = new RelativeLayout(context);
            mBorderLayout.setBackgroundColor(Color.WHITE);
            mBorderLayout.setLayoutParams(getBbannerLayoutParams());
        }
        if (mBorderLayout.getParent() == null) {
            getBannerView().addView(mBorderLayout);
        }
        return mBorderLayout;
    }

    /**
     * Holds a Bbanner's ad view. It is re-added when it has no parent, for example after
     * showAdapter clears the banner view with removeAllViews.
     */
    private RelativeLayout getBbannerLayout() {
        if (mBbannerLayout == null) {
            Context context = DGAdUtils.getContext();
            mBbannerLayout = new RelativeLayout(context);
            mBbannerLayout.setLayoutParams(getBbannerLayoutParams());
        }
        if (mBbannerLayout.getParent() == null) {
            getBannerView().addView(mBbannerLayout);
        }
        return mBbannerLayout;
    }

    private RelativeLayout getAdFlagLayout() {
        if (mAdFlagLayout == null) {
            Context context = DGAdUtils.getContext();
            mAdFlagLayout = new RelativeLayout(context);
            mAdFlagLayout.setLayoutParams(getBbannerLayoutParams());

            ImageView adImageView = new ImageView(context);
            adImageView.setImageResource(R.drawable.ad);

            mAdFlagLayout.addView(adImageView);
        }
        // Bringing the border layout and then the ad layout to the front, before appending the
        // flag, stacks them from bottom to top as border, ad, flag.
        if (mAdFlagLayout.getParent() == null) {
            getBorderLayout().bringToFront();
            getBbannerLayout().bringToFront();
            getBannerView().addView(mAdFlagLayout);
        }

        return mAdFlagLayout;
    }

    ////////////public methods/////////////
    public void setPosition(boolean isTop, DGAdAnchor anchor) {
        getBannerView().setPosition(isTop, anchor);
    }

    public int getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        if (mBorderWidth != borderWidth) {
            mBorderWidth = borderWidth;
        }
    }

    public void setBorderColor(int color) {
        getBorderLayout().setBackgroundColor(color);
    }

    /**
     * Keeps the banner view at the standard 300x250 dp and centres it on the requested rectangle.
     * Example at density 2 with x=10, y=20, width=200, height=100, isTop: the frame is 600x500,
     * left = 10 - 400*0.5 = -190 and top = 20 + 400*0.5 = 220. For a Bbanner the border scales by
     * 200/600 and 100/500. With a 4 dp border (8 px), the ad scales by (200-16)/600 and
     * (100-16)/500, which leaves 8 px of border on each side because scaling pivots on the view
     * centre by default.
     */
    public void setFrame(float x, float y, float width, float height, boolean isTop) {
        float scale = DGAdUtils.getContext().getResources().getDisplayMetrics().density;
        float standardWidth = 300 * scale;
        float standardHeight = 250 * scale;

        // 居中
        float left = x - (standardWidth - width) * 0.5f;
        float top;
        if (isTop) {
            top = y + (standardHeight - height) * 0.5f;
        } else {
            top = y - (standardHeight - height) * 0.5f;
        }

        getBannerView().setFrame(left, top, standardWidth, standardHeight, isTop);

        if (DGAdType.Bbanner == getAdtype()) {
            float borderWidth = mBorderWidth*scale;
            float scaleX = width / standardWidth;
            float scaleY = height / standardHeight;

            getBorderLayout().setScaleX(scaleX);
            getAdFlagLayout().setScaleX(scaleX);
            getBorderLayout().setScaleY(scaleY);
            getAdFlagLayout().setScaleY(scaleY);
            // When the requested size is larger than the standard box, the banner view takes the
            // requested frame itself and is filled white to match the border; otherwise it stays
            // transparent so that only the scaled layouts show.
            if (scaleX > 1 || scaleY > 1) {
                getBannerView().setFrame(x, y, width, height, isTop);
                getBannerView().setBackgroundColor(Color.WHITE);
            } else {
                getBannerView().setBackgroundColor(Color.TRANSPARENT);
            }

            scaleX = (width - borderWidth * 2) / standardWidth;
            scaleY = (height - borderWidth * 2) / standardHeight;

            getBbannerLayout().setScaleX(scaleX);
            getBbannerLayout().setScaleY(scaleY);
        }
    }

    /*
     *  子类集成方法
     */
    @Override
    public void showAD(boolean useCache) {
        super.showAD(useCache);
        // A second call while already shown returns at this point, after super.showAD has run.
        if (mShown) {
            return;
        }

        if (getAdLoader() == null) {
            return;
        }

        if (getAdLoader() != null) {
            getAdLoader().resume();
        }

        // Marked shown before the mode-specific steps, so a Bbanner with no fill can be hidden
        // again by hideAD below.
        mShown = true;

        //// showContentView ////
        getBannerView().setVisibility(View.VISIBLE);
        if (mContentView != null) {
            mContentView.setVisibility(View.VISIBLE);
        }
        ////

        if (DGAdType.Bbanner != getAdtype()) {
            // With nothing on screen yet, this shows any loaded ad at once. Without the cache it
            // also asks for a new ad and starts the refresh timer; with content already present,
            // only the timer restarts.
            if (mContentView == null) {
                showConentView();

                if (!useCache) {
                    if (getAdLoader() != null) {
                        getAdLoader().loadAd();

                        startRefreshTimer();
                    }
                }
            } else {
                startRefreshTimer();
            }
        } else {
            // A Bbanner takes an ad from the loader here only when useCache is false. If it still
            // has no content, it hides itself again.
            if (!useCache && mContentView == null) {
                showConentView();
            }

            if (mContentView == null) {
                DGAdLog.e("调用显示bb之前未判断是否有bb填充！");
                hideAD();
            }
        }
    }

    /*
     *  子类集成方法
     */
    @Override
    public void showADByPlatforms(long platforms) {
        super.showADByPlatforms(platforms);

        DGAdLog.e("banner不支持平台过滤");
    }

    @Override
    public void hideAD() {
        // Undoes showAD: hides both views, pauses the loader and, for an ordinary banner, pauses
        // the refresh timer.
        if (!mShown) {
            return;
        }
        mShown = false;

        getBannerView().setVisibility(View.INVISIBLE);

        if (mContentView != null) {
            mContentView.setVisibility(View.INVISIBLE);
        }

        if (getAdLoader() != null) {
            getAdLoader().pause();
        }

        if (DGAdType.Bbanner != getAdtype()) {
            pauseRefreshTimer();
        }
    }

    @Override
    public void resumeRefreshTimer() {
        // Keeps a hidden banner's timer paused even when the base class asks for it to resume.
        if (mShown) {
            super.resumeRefreshTimer();
        }
    }

    /**
     * hideAD runs before mContentView is cleared so that the old ad view is made invisible first.
     */
    public void cleanAd() {
        getTokens().clear();
        hideAD();
        setCurrentAdapter(null);

        mContentView = null;
    }

    /*
     *   子类集成方法
     */
    @Override
    public void onRefresh(DGAdTimer timer) {
        // On each timer tick, a cached ad is shown at once. Otherwise a load is requested and the
        // listener hears of a failed refresh, with the current adapter's platform id or null.
        super.onRefresh(timer);

        if (hasCached()) {
            showConentView();
        } else {
            if (getAdLoader() != null) {
                getAdLoader().loadAd();
            }

            if (mListener != null) {
                DGAdAdapter adapter = getCurrentAdapter();
                mListener.onBannerDidFailToRefresh(this, adapter != null ? adapter.getPlatformId() : null);
            }
        }
    }

    /*
     *   子类集成方法
     */
    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> info = getPlatformInfo(platformId);
        DGAdAdapter adapter = new DGAdBannerAdapter(platformId, info, getAdtype(), this);

        return adapter;
    }

    /*
     *   子类集成方法
     */
    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An invalidated adapter is reported to the loader as a failure and hidden from the caller
        // as null.
        if (adapter != null && adapter.isInvalidated()) {
            onBannerFailed((DGAdBannerAdapter)adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    /*
     *  子类集成方法
     */
    protected void showAdapter(DGAdAdapter adapter) {
        if (adapter == null) {
            DGAdLog.d("DGAdBannerPlacement showAdapter no cache!");
            return;
        }

        DGAdBannerAdapter bannerAdapter = (DGAdBannerAdapter) adapter;
        // show ad
        View bannerView =  bannerAdapter.getBannerView();
        // An adapter without a view is invalidated, so a later adapterForPlatform reports it as
        // failed instead of returning it.
        if (bannerView == null) {
            DGAdLog.e("%s: get bannerView is null!", adapter.getPlatformId());
            adapter.invalidate();
            return;
        }

        if (mListener != null) {
            // The listener hears of the refresh before the new adapter becomes current.
            mListener.onBannerDidRefresh(this, adapter.getPlatformId());
        }

        DGAdLog.d("DGAdBannerPlacement showAdapter: platformId=%s, grade=%s", adapter.getPlatformId(), adapter.getGrade());
        setCurrentAdapter(adapter);
        mClicked = false;
        mContentView = bannerView;

        // Clears the previous ad. For a Bbanner this also detaches the border, ad and flag
        // layouts, which their getters re-attach when next called.
        getBannerView().removeAllViews();

        if (DGAdType.Bbanner != getAdtype()) {
            DGAdUtils.addView(getBannerView(), mContentView);
        } else {
            DGAdUtils.addView(getBbannerLayout(), mContentView);
        }

        if (DGAdType.Bbanner != getAdtype()) {
            startRefreshTimer();
        }

        // Adapters that don't report impressions themselves get one recorded as soon as their view
        // is placed.
        if (bannerAdapter.isAutoImpression()) {
            onBannerImpression(bannerAdapter);
        }
    }

    protected void showConentView() {
        if (getAdLoader() == null) {
            return;
        }

        DGAdAdapter adapter = getAdLoader().getAd();
        showAdapter(adapter);
        // A Bbanner shows only an ad loaded beforehand, so the next one loads as this one shows.
        if (DGAdType.Bbanner == getAdtype() && adapter != null) {
            getAdLoader().loadAd();
        }
    }

    /**
     * A Bbanner has a fill when its loader holds a loaded ad; it starts loading with caching.
     */
    @Override
    public boolean hasCached() {
        if (DGAdType.Bbanner == getAdtype()) {
            return getAdLoader() != null && getAdLoader().hasAd();
        }
        return super.hasCached();
    }

    @Override
    public void enableCache(boolean enable) {
        super.enableCache(enable);
        // Turning caching on makes a Bbanner start loading, so hasCached can become true before
        // showAD.
        if (enable && DGAdType.Bbanner == getAdtype()) {
            getAdLoader().loadAd();
        }
    }

    @Override
    public void onBannerLoaded(DGAdBannerAdapter adapter, View view) {
        DGAdLog.v("onBannerLoaded:%s", adapter.getPlatformId());
        // request
        if (getAdLoader() != null) {
            getAdLoader().onAdRequestLoaded(adapter);
        }

        // Only an ordinary banner that is on screen switches to the new ad at once; a Bbanner
        // waits for showAD.
        if (DGAdType.Bbanner != getAdtype()) {
            if (mShown) {
                showConentView();
            }
        }

        // callback
        if (mListener != null) {
            mListener.onPlacementFilled(this, adapter.getAdInfo());
        }
    }

    @Override
    public void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode code) {
        DGAdLog.v("onBannerFailed:%s", adapter.getPlatformId());
        // request
        if (getAdLoader() != null) {
            getAdLoader().onAdRequestFailed(adapter, code.toString());
        }
    }

    @Override
    public void onBannerExpanded(DGAdBannerAdapter adapter) {
        DGAdLog.v("onBannerExpanded:%s", adapter.getPlatformId());
    }

    @Override
    public void onBannerCollapsed(DGAdBannerAdapter adapter) {
        DGAdLog.v("onBannerCollapsed:%s", adapter.getPlatformId());
    }

    @Override
    public void onBannerClicked(DGAdBannerAdapter adapter) {
        DGAdLog.v("onBannerClicked:%s", adapter.getPlatformId());
        mClicked = true;
        if (mListener != null) {
            mListener.onPlacementClick(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onBannerImpression(DGAdBannerAdapter adapter) {
        DGAdLog.v("onBannerImpression:%s", adapter.getPlatformId());
        // For Facebook ads only, an impression locks the ad loader.
        if (adapter.getPlatform() == DGAdPlatform.Facebook) {
            if (getAdLoader() != null) {
                getAdLoader().lock();
            }
        }

        if (mListener != null) {
            mListener.onPlacementImpression(this, adapter.getAdInfo(), null);
        }
    }

    @Override
    public void onLeaveApplication(DGAdBannerAdapter adapter) {
        DGAdLog.v("onLeaveApplication:%s", adapter.getPlatformId());

        // Reports a click only when onBannerClicked has not already done so for this ad.
        if (!mClicked) {
            if (mListener != null) {
                mListener.onPlacementClick(this, adapter.getAdInfo(), null);
            }
        }
    }

}
