/*
 * Helpers for the Fyber Marketplace (Inneractive) SDK. They check that mediation extras carry both
 * an app id and a placement id, map Inneractive error codes onto DGAdErrorCode, and initialize the
 * SDK. init does nothing if the SDK reports it was already initialized. GDPR consent is set only
 * from the initialization callback.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;

import java.util.Map;

public class DGFyber {
    /**
     * Keys that extrasAreValid looks up. Only their presence is checked, so a key mapped to null
     * still passes.
     */
    public static final String APP_ID = "platform_app_id";
    public static final String SPOT_ID = "platform_placement_id";

    /**
     * Test-mode ids. init uses TEST_APPID in place of the caller's id when
     * DGAdSetting.isTestAdModel() is true.
     */
    public final static String TEST_APPID = "114159";
    public final static String TEST_SPOT_BANNER = "233470";
    public final static String TEST_SPOT_INTERSTITIAL = "233471";
    public final static String TEST_SPOT_REWARDEDVIDEO = "233472";

    public static boolean wasInitialized() {
        return InneractiveAdManager.wasInitialized();
    }

    public static boolean extrasAreValid(Map<String, Object> localExtras) {
        return (localExtras.containsKey(APP_ID) &&
                localExtras.containsKey(SPOT_ID));
    }

    /**
     * NO_FILL, LOAD_TIMEOUT and CONNECTION_ERROR map one to one. SDK and initialization errors
     * become INTERNAL_ERROR, and app-id, input and spot configuration errors become
     * NETWORK_INVALID_STATE. Anything else, including null, falls through to UNSPECIFIED.
     */
    public static DGAdErrorCode convert(InneractiveErrorCode error) {

        if (InneractiveErrorCode.NO_FILL == error) {
            return DGAdErrorCode.NO_FILL;
        } else if (InneractiveErrorCode.LOAD_TIMEOUT == error) {
            return DGAdErrorCode.NETWORK_TIMEOUT;
        } else if (InneractiveErrorCode.CONNECTION_ERROR == error) {
            return DGAdErrorCode.NO_CONNECTION;
        } else if (InneractiveErrorCode.SDK_INTERNAL_ERROR == error ||
                InneractiveErrorCode.SDK_NOT_INITIALIZED == error ||
                InneractiveErrorCode.SDK_NOT_INITIALIZED_OR_CONFIG_ERROR == error) {
            return DGAdErrorCode.INTERNAL_ERROR;
        } else if (InneractiveErrorCode.UNKNOWN_APP_ID == error ||
                InneractiveErrorCode.INVALID_INPUT == error ||
                InneractiveErrorCode.SPOT_DISABLED == error ||
                InneractiveErrorCode.UNSUPPORTED_SPOT == error ||
                InneractiveErrorCode.ERROR_CONFIGURATION_MISMATCH == error ||
                InneractiveErrorCode.ERROR_CONFIGURATION_NO_SUCH_SPOT == error) {
            return DGAdErrorCode.NETWORK_INVALID_STATE;
        }
        return DGAdErrorCode.UNSPECIFIED;
    }

    public static void init(Context context, String appId) {
        if (!wasInitialized()) {
            OnFyberMarketplaceInitializedListener initialListener = new OnFyberMarketplaceInitializedListener() {
                @Override
                public void onFyberMarketplaceInitialized(FyberInitStatus fyberInitStatus) {
                    DGAdLog.d("onFyberMarketplaceInitialized:%s", fyberInitStatus);
                    // Consent is the inverse of the GDPR check, so a user under GDPR gets
                    // setGdprConsent(false). It runs on the callback whatever status is reported.
                    InneractiveAdManager.setGdprConsent(!DGAdUtils.fallUnderGDPR());
                }
            };

            // Test mode ignores appId and initializes with TEST_APPID.
            if (DGAdSetting.isTestAdModel()) {
                InneractiveAdManager.initialize(context, TEST_APPID, initialListener);
            } else {
                InneractiveAdManager.initialize(context, appId, initialListener);
            }
        }
    }
}
