// Stand-in for the Google Mobile Ads SDK native ad view: reports one impression once shown, and a click on its call to action.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd mNativeAd;
    private boolean mImpressed;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setCallToActionView(View view) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNativeAd != null) {
                    mNativeAd.reportClick();
                }
            }
        });
    }

    public void setNativeAd(NativeAd nativeAd) {
        mNativeAd = nativeAd;
        mImpressed = false;
        reportImpression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    /**
     * An impression here needs only attachment, once per setNativeAd call; the SDK also waits for
     * visibility.
     */
    private void reportImpression() {
        if (mNativeAd != null && !mImpressed && isAttachedToWindow()) {
            mImpressed = true;
            final NativeAd nativeAd = mNativeAd;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    nativeAd.reportImpression();
                }
            });
        }
    }
}
