/*
 * Adapts Unity Ads banners to this library's banner custom event. loadBanner resolves the
 * placement through UnityRouter, requires a context plus adWidth and adHeight extras, and when
 * Unity Ads is not yet initialized starts initialization and fails this request. Otherwise it
 * replaces any earlier BannerView with a new one sized from the requested dimensions and loads it
 * with this object as listener. BannerView callbacks are forwarded to the adapter listener while
 * one is set, and onInvalidate destroys the view and clears the listener.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.Map;

public class UnityBanner extends DGAdBannerCustomEvent implements BannerView.IListener{

    /**
     * Placement passed to UnityRouter as the fallback when the extras name none.
     */
    public static final String DEFAULT_PLACEMENT = "banner";

    private BannerView mBannerView;
    private String mPlacementId;

    @Override
    public String sdkPlacementId(Map<String,Object> extras) {
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
       return UnityRouter.placementIdForExtras(extras,DEFAULT_PLACEMENT);
    }

    @Override
    public void loadBanner(Context context, DGAdBannerCustomEventListener listener, Map<String, Object> extras) {
        setAdListener(listener);
        // Resolved before validation, so sdkPlacementId can report it even when this load fails.
        mPlacementId = UnityRouter.placementIdForExtras(extras,DEFAULT_PLACEMENT);
        if (context == null || !extras.containsKey("adWidth") || !extras.containsKey("adHeight")) {
            // Only one problem is logged: a null context hides any missing size extras.
            if (context == null) {
                DGAdLog.e("UnityBanner context is null!");
            }else {
                DGAdLog.e("UnityBanner extras invalid:%s",extras.toString());
            }
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // The cast requires the size extras to be boxed Integers.
        int width = (int)extras.get("adWidth");
        int height = (int)extras.get("adHeight");
        if (!UnityAds.isInitialized()) {
            // The initialization listener only logs its outcome and does not load.
            UnityRouter.initUnityAds(extras, context, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    DGAdLog.d("UnityInterstitial onInitializationComplete");
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    if (message != null) {
                        DGAdLog.e("Unity Ads failed to initialize initialize with message: %s", message);
                    }
                }
            });
            // The request fails at once rather than waiting for initialization, so the caller must
            // load again once Unity Ads is ready.
            getAdListener().onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Destroying the previous view keeps a reload from leaving an old banner alive.
        if (mBannerView != null) {
            mBannerView.destroy();
            mBannerView = null;
        }
        UnityBannerSize bannerSize = getUnityAdsAdSize(width,height);
        // The cast requires the context given to loadBanner to be an Activity.
        mBannerView = new BannerView((Activity)context, mPlacementId, bannerSize);
        mBannerView.setListener(this);
        mBannerView.load();
    }

    /**
     * Picks the largest standard size that fits both dimensions; for example 500x70 gives 468x60,
     * 700x100 also gives 468x60 because the width is below 728, and anything smaller than 468x60
     * gives 320x50.
     */
    private UnityBannerSize getUnityAdsAdSize(int width, int height) {
        if (width >= 728 && height >= 90) {
            return new UnityBannerSize(728, 90);
        } else if (width >= 468 && height >= 60) {
            return new UnityBannerSize(468, 60);
        } else {
            return new UnityBannerSize(320, 50);
        }
    }

    @Override
    public void onInvalidate() {
        if (mBannerView != null) {
            // Destroy is wrapped so an exception still lets the listener be cleared below.
            try {
                mBannerView.destroy();
                mBannerView = null;
            }catch (Exception e) {
                DGAdLog.e("Exception: UnityBanner onInvalidate:"+e.getLocalizedMessage());
            }
        }
        setAdListener(null);
    }

    @Override
    public void onBannerLoaded(BannerView bannerView) {
        DGAdLog.d("UnityBanner onBannerLoaded");
        if (getAdListener() != null) {
            getAdListener().onBannerLoaded(bannerView);
        }
    }

    @Override
    public void onBannerClick(BannerView bannerView) {
        DGAdLog.d("UnityBanner onBannerClick");
        if (getAdListener() != null) {
            getAdListener().onBannerClicked();
        }
    }

    @Override
    public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
        DGAdLog.d("UnityBanner onBannerFailedToLoad:%s,code=%s",bannerErrorInfo.errorMessage,bannerErrorInfo.errorCode);
        if (getAdListener() != null) {
            getAdListener().onBannerFailed(UnityRouter.errorCode(bannerErrorInfo));
        }
    }

    @Override
    public void onBannerLeftApplication(BannerView bannerView) {
        DGAdLog.d("UnityBanner onBannerLeftApplication");
    }

    @Override
    public boolean isAutoLogImpression() {
        return true;
    }
}
