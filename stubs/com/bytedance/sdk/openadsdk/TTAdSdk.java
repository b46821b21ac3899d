// Stand-in for the Pangle SDK's entry point (com.bytedance.sdk.openadsdk.TTAdSdk): initialisation succeeds at once.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager sAdManager = new TTAdManager();

    public static void init(Context context, TTAdConfig config) {
    }

    public static TTAdManager getAdManager() {
        return sAdManager;
    }
}
