// Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinSdk): initialisation succeeds at once.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static boolean sInitialized = false;

    public static void initializeSdk(Context context) {
        sInitialized = true;
    }
}
