// Stand-in for the Google Mobile Ads SDK native ad: a headline, body, call to action and icon.
package com.google.android.gms.ads.nativead;

import android.net.Uri;

public class NativeAd {
    private final String mHeadline;
    private final String mBody;
    private final String mCallToAction;
    private final Image mIcon;

    public NativeAd(String adUnitId) {
        mHeadline = "Test ad";
        mBody = "Native ad for unit " + adUnitId;
        mCallToAction = "Open";
        // The icon is the platform's own app icon, so showing it needs no network.
        mIcon = new Image(Uri.parse("android.resource://android/" + android.R.drawable.sym_def_app_icon));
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
    }
}
