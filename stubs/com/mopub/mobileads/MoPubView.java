// Stand-in for the MoPub SDK's banner view (com.mopub.mobileads.MoPubView): a plain View; a load answers on the main looper.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class MoPubView extends View {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener mListener;
    private String mAdUnitId;
    private boolean mDestroyed = false;

    public MoPubView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    /**
     * Ignored here, so this stub never reloads on its own, while the MoPub banner reloads on a
     * timer when autorefresh is on.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setTesting(boolean testing) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /** Answers loaded, or no fill when the ad unit id is empty. */
    public void loadAd() {
        final boolean fill = !TextUtils.isEmpty(mAdUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                if (fill) {
                    mListener.onBannerLoaded(MoPubView.this);
                } else {
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
    }
}
