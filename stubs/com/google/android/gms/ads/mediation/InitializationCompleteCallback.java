// Stand-in for the Google Mobile Ads SDK adapter init callback.
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationSucceeded();
}
