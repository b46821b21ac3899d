// Stand-in for the AppLovin SDK's privacy settings (com.applovin.sdk.AppLovinPrivacySettings).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    /**
     * Consent is dropped in this stub; AppLovin records it.
     */
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
