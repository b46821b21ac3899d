// Stand-in for the Unity Ads SDK's banner (com.unity3d.services.banners.BannerView): a plain View; a load answers on the main looper.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class BannerView extends View {
    public interface IListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerClick(BannerView bannerView);

        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final String mPlacementId;
    private IListener mListener;
    private boolean mDestroyed = false;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        mPlacementId = placementId;
    }

    public void setListener(IListener listener) {
        mListener = listener;
    }

    /** Answers loaded, or no fill when the placement id is empty. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(mPlacementId)) {
                    mListener.onBannerFailedToLoad(BannerView.this, new BannerErrorInfo("No fill", BannerErrorCode.NO_FILL));
                } else {
                    mListener.onBannerLoaded(BannerView.this);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
    }
}
