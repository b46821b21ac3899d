// Stand-in for the Facebook Audience Network SDK entry point: initialisation succeeds at once.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    private static boolean sInitialized;

    public static boolean isInitialized(Context context) {
        return sInitialized;
    }

    public static void initialize(Context context) {
        Log.d("AudienceNetworkAds", "initialize");
        sInitialized = true;
    }
}
