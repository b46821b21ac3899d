/*
 * Shared helpers for the Unity adapters: starting the Unity Ads SDK from server extras, picking a
 * placement id with a fallback, and mapping a banner error to a mediation error code.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorCode;
import com.unity3d.services.banners.BannerErrorInfo;

import java.util.Map;

public class UnityRouter {

    private static final String GAME_ID_KEY = "platform_game_id";
    private static final String ZONE_ID_KEY = "platform_zone_id";

    public static void initUnityAds(Map<String, Object> serverExtras, Context context, IUnityAdsInitializationListener listener) {
        // Consent is the inverse of DGAdUtils.fallUnderGDPR() and is committed as metadata before
        // initialize is called.
        boolean consent = !DGAdUtils.fallUnderGDPR();
        MetaData metaData = new MetaData(context);
        metaData.set("gdpr.consent", consent);
        metaData.commit();

        String gameId = (String) serverExtras.get(GAME_ID_KEY);
        // Without a non-empty game id the SDK is not started, and the listener, if any, gets
        // INTERNAL_ERROR with an empty message.
        if (gameId != null && !gameId.isEmpty()) {
            DGAdLog.d("UnityRouter initUnityAds gameId  = " + gameId);
            UnityAds.initialize(context,
                    gameId,
                    DGAdSetting.isTestAdModel(),
                    true, listener);
        } else {
            DGAdLog.e("initUnityAds platform_game_id is missing!");
            if (listener != null) {
                listener.onInitializationFailed(UnityAds.UnityAdsInitializationError.INTERNAL_ERROR, "");
            }
        }
    }

    static String placementIdForExtras(final Map<String, Object> serverExtras, String defaultPlacement) {
        String placementId = defaultPlacement;
        // serverExtras must not be null; a zone id that is present but empty or null still falls
        // back, e.g. "" gives defaultPlacement, while "rv1" gives "rv1".
        if (serverExtras.containsKey(ZONE_ID_KEY)) {
            placementId = (String) serverExtras.get(ZONE_ID_KEY);
        }

        if (TextUtils.isEmpty(placementId)) {
            placementId = defaultPlacement;
        }

        return placementId;
    }

    static DGAdErrorCode errorCode(BannerErrorInfo unityAdsError) {
        DGAdErrorCode errorCode = DGAdErrorCode.UNSPECIFIED;
        // Only NO_FILL is kept; every other banner error becomes UNSPECIFIED.
        if (BannerErrorCode.NO_FILL == unityAdsError.errorCode) {
            errorCode = DGAdErrorCode.NO_FILL;
        }

        return errorCode;
    }
}
