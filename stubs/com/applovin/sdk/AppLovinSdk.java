// Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinSdk): initialisation succeeds at once.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }
}
