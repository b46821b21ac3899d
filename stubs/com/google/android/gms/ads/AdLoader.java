// Stand-in for the Google Mobile Ads SDK native ad loader: a load answers on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final Context mContext;
    private final String mAdUnitId;
    private final NativeAd.OnNativeAdLoadedListener mNativeAdLoadedListener;
    private final AdListener mAdListener;

    private AdLoader(Builder builder) {
        mContext = builder.mContext;
        mAdUnitId = builder.mAdUnitId;
        mNativeAdLoadedListener = builder.mNativeAdLoadedListener;
        mAdListener = builder.mAdListener;
    }

    /** Answers with a native ad, or no-fill when the ad unit id is empty. */
    public void loadAd(AdRequest request) {
        // The request is never read and nothing goes over the network: any non-empty ad unit id
        // fills.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    if (mAdListener != null) {
                        mAdListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                                "No fill.", "com.google.android.gms.ads"));
                    }
                    return;
                }
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
                if (mNativeAdLoadedListener != null) {
                    mNativeAdLoadedListener.onNativeAdLoaded(new NativeAd(mContext, mAdUnitId, mAdListener));
                }
            }
        });
    }

    public static class Builder {
        private final Context mContext;
        private final String mAdUnitId;
        private NativeAd.OnNativeAdLoadedListener mNativeAdLoadedListener;
        private AdListener mAdListener;

        public Builder(Context context, String adUnitId) {
            mContext = context;
            mAdUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            mNativeAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            // The options are dropped here, whereas the SDK applies them, for example to image
            // loading and to where the AdChoices icon sits.
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
