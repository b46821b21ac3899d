// Stand-in for the Google Mobile Ads SDK entry point: initialisation succeeds at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context) {
        Log.d("MobileAds", "initialize");
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.d("MobileAds", "setRequestConfiguration " + configuration);
    }
}
