// Stand-in for the Google Mobile Ads SDK native ad: a headline, body, call to action and icon.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;

public class NativeAd {
    private final String mHeadline;
    private final String mBody;
    private final String mCallToAction;
    private final Image mIcon;
    private AdListener mAdListener;

    public NativeAd(Context context, String adUnitId, AdListener adListener) {
        // Content is fixed here; the SDK's native ads come from an AdLoader with served content.
        mHeadline = "Test ad";
        mBody = "Native ad for unit " + adUnitId;
        mCallToAction = "Open";
        // The icon is the platform's app icon, read through the app's resources: no network.
        mIcon = new Image(Uri.parse("android.resource://" + context.getPackageName() + "/"
                + android.R.drawable.sym_def_app_icon));
        mAdListener = adListener;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Uri mUri;

        Image(Uri uri) {
            mUri = uri;
        }

        public Uri getUri() {
            return mUri;
        }
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getBody() {
        return mBody;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public Image getIcon() {
        return mIcon;
    }

    public Double getStarRating() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public void cancelUnconfirmedClick() {
    }

    public void destroy() {
        mAdListener = null;
    }

    /** Called by the NativeAdView that shows this ad. */
    void reportImpression() {
        if (mAdListener != null) {
            mAdListener.onAdImpression();
        }
    }

    void reportClick() {
        if (mAdListener != null) {
            mAdListener.onAdClicked();
        }
    }
}
