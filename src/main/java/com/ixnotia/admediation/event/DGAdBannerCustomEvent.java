package com.ixnotia.admediation.event;

import android.content.Context;
import android.view.View;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Base for banner adapters. The listener kept by setAdListener is separate from the one passed to
 * loadBanner, so a subclass decides which one receives callbacks.
 */
public abstract class DGAdBannerCustomEvent {

    private DGAdBannerCustomEventListener mAdListener = null;

    public DGAdBannerCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(DGAdBannerCustomEventListener listener) {
        mAdListener = listener;
    }

    public boolean isSingleton() {
        return false;
    }

    /**
     * Defaults to false; a subclass returns true when it reports impressions through
     * onBannerImpression itself.
     */
    public boolean isAutoLogImpression() {
        return false;
    }

    /**
     * By default, banners never expire.
     */
    public boolean isExpired() {
        return false;
    }

    public abstract void loadBanner(Context context, DGAdBannerCustomEventListener listener,
                                    Map<String, Object> localExtras);
    public abstract void onInvalidate();
    public abstract String sdkPlacementId(Map<String, Object> localExtras);

    public interface DGAdBannerCustomEventListener {
        void onBannerLoaded(View bannerView);
        void onBannerFailed(DGAdErrorCode errorCode);
        void onBannerClicked();
        // before the banner view is expanded (full screen)
        void onBannerExpanded();
        // after the banner view is collapsed (not full screen)
        void onBannerCollapsed();
        // when an intent is fired to launch an external app
        void onLeaveApplication();
        void onBannerImpression();
    }
}
