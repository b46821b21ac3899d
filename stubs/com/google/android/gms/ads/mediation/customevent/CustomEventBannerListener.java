// Stand-in for the Google Mobile Ads SDK custom-event banner listener.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

import com.google.android.gms.ads.AdError;

public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(AdError adError);

    void onAdFailedToLoad(int errorCode);

    void onAdClicked();

    void onAdOpened();

    void onAdLeftApplication();
}
