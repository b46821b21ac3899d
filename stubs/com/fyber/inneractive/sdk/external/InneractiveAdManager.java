// Stand-in for the Fyber Marketplace SDK's entry point (InneractiveAdManager): initialisation succeeds at once.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public class InneractiveAdManager {
    private static boolean sInitialized = false;

    public static boolean wasInitialized() {
        return sInitialized;
    }

    /**
     * The consent value is ignored here; the SDK applies it to its ad requests.
     */
    public static void setGdprConsent(boolean consent) {
    }

    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        sInitialized = true;
        if (listener != null) {
            listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY);
        }
    }
}
