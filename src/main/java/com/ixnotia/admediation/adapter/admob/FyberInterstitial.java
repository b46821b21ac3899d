/*
 * Adapts an AdMob custom-event interstitial to the mediation layer's Fyber interstitial adapter.
 * requestInterstitialAd reads the app and placement ids from the JSON server parameter, then
 * creates a DGAdInterstitialAdapter keyed by placement and loads it. The adapter's callbacks come
 * back to this object and are forwarded to AdMob's CustomEventInterstitialListener.
 * showInterstitial delegates to the adapter held from the last request, and only logs when there
 * is none. mListener and mAdapter cover one ad at a time; clean() releases both after a failure, a
 * dismissal or destroy, and before a new request.
 */
package com.ixnotia.admediation.adapter.admob;

import android.content.Context;
import android.os.Bundle;

import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.factory.DGAdFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FyberInterstitial implements CustomEventInterstitial, DGAdInterstitialAdapter.DGAdInterstitialAdapterListener {

    private DGAdInterstitialAdapter mAdapter = null;
    private CustomEventInterstitialListener mListener = null;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParams, MediationAdRequest mediationAdRequest, Bundle bundle) {
        String appId = "";
        String spotId = "";
        // getJsonObject yields null for null, empty or malformed input. Both ids then stay empty
        // and the failure branch is taken.
        JSONObject jsonObject = getJsonObject(serverParams);
        if (jsonObject != null) {
            appId = jsonObject.optString("platform_app_id", "");
        }
        if (jsonObject != null) {
            spotId = jsonObject.optString("platform_placement_id", "");
        }

        // Both ids and factory support for Fyber interstitials are required before any adapter is
        // created.
        if (!appId.isEmpty() && !spotId.isEmpty() && DGAdFactory.isAdSupported(DGAdPlatform.Fyber, DGAdType.Interstitial)) {
            DGAdLog.d("[admob] FyberInterstitial requestInterstitialAd:appId=%s,spotId=%s", appId, spotId);
            // clean() must run before mListener is assigned, because clean() also nulls the
            // listener; in the reverse order the new listener would be lost.
            clean();
            mListener = listener;

            Map<String, Object> config = new HashMap<>();
            config.put("platform_app_id", appId);
            config.put("platform_placement_id", spotId);
            // For example, placement "abc" gives the key "fyber_abc".
            String adKey = String.format("%s_%s", "fyber", spotId);

            mAdapter = new DGAdInterstitialAdapter(adKey, config, DGAdType.Interstitial, this);
            mAdapter.loadAd();
        } else {
            //装载失败
            if (listener != null) {
                // ERROR_CODE_INTERNAL_ERROR is reported whether the ids were missing or the
                // platform is unsupported.
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        }
    }

    @Override
    public void showInterstitial() {
        DGAdLog.d("[admob] FyberInterstitial showInterstitial");
        // The adapter is null when no request started one, or when the ad has already failed or
        // been dismissed and cleaned up. In that case nothing is reported to AdMob.
        if (mAdapter != null) {
            mAdapter.showInterstitial();
        } else {
            DGAdLog.e("[admob] FyberInterstitial showInterstitial null!");
        }
    }

    @Override
    public void onDestroy() {
        DGAdLog.d("[admob] FyberInterstitial onDestroy");
        clean();
    }

    /**
     * Pause and resume are only logged; the adapter is not told about them.
     */
    @Override
    public void onPause() {
        DGAdLog.d("[admob] FyberInterstitial onPause");
    }

    @Override
    public void onResume() {
        DGAdLog.d("[admob] FyberInterstitial onResume");
    }

    @Override
    public void onInterstitialLoaded(DGAdInterstitialAdapter dgAdInterstitialAdapter) {
        DGAdLog.d("[admob] FyberInterstitial onInterstitialLoaded");
        if (mListener != null) {
            mListener.onAdLoaded();
        }
    }

    @Override
    public void onInterstitialFailed(DGAdInterstitialAdapter dgAdInterstitialAdapter, DGAdErrorCode errCode) {
        DGAdLog.d("[admob] FyberInterstitial onInterstitialFailed");
        if (mListener != null) {
            // NETWORK_TIMEOUT and SERVER_ERROR share ERROR_CODE_NETWORK_ERROR, NO_FILL gets
            // ERROR_CODE_NO_FILL, and any other code gets ERROR_CODE_INTERNAL_ERROR.
            switch (errCode) {
                case NETWORK_TIMEOUT:
                case SERVER_ERROR:
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                    break;

                case NO_FILL:
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    break;

                default:
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    break;
            }
        }
        // The adapter is released only after the listener hears of the failure, because clean()
        // nulls mListener.
        clean();
    }

    @Override
    public void onInterstitialShown(DGAdInterstitialAdapter dgAdInterstitialAdapter) {
        DGAdLog.d("[admob] FyberInterstitial onInterstitialShown");
        // The adapter's shown event maps to AdMob's opened event.
        if (mListener != null) {
            mListener.onAdOpened();
        }
    }

    @Override
    public void onInterstitialClicked(DGAdInterstitialAdapter dgAdInterstitialAdapter) {
        DGAdLog.d("[admob] FyberInterstitial onInterstitialClicked");
        if (mListener != null) {
            mListener.onAdClicked();
        }
    }

    @Override
    public void onLeaveApplication(DGAdInterstitialAdapter dgAdInterstitialAdapter) {
        DGAdLog.d("[admob] FyberInterstitial onLeaveApplication");
        if (mListener != null) {
            mListener.onAdLeftApplication();
        }
    }

    @Override
    public void onInterstitialDismissed(DGAdInterstitialAdapter dgAdInterstitialAdapter) {
        DGAdLog.d("[admob] FyberInterstitial onInterstitialDismissed");
        if (mListener != null) {
            mListener.onAdClosed();
        }
        // Dismissal ends this ad, so the adapter and listener are released right after onAdClosed.
        clean();
    }

    /**
     * Expiry is only logged. The adapter stays held and AdMob is not told, so a later
     * showInterstitial still delegates to it.
     */
    @Override
    public void onInterstitialExpired(DGAdInterstitialAdapter dgAdInterstitialAdapter) {
        DGAdLog.d("[admob] FyberInterstitial onInterstitialExpired");
    }

    /**
     * Returns null instead of throwing for null, empty or unparsable text.
     */
    private JSONObject getJsonObject(String str) {
        try {
            if (str != null && !str.isEmpty()) {
                return new JSONObject(str);
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Detaches this object as the adapter's listener before invalidating the adapter. Both
     * references are then dropped, so a new request starts from an empty state.
     */
    private void clean() {
        DGAdLog.d("[admob] FyberInterstitial clean");
        mListener = null;
        if (mAdapter != null) {
            mAdapter.setListener(null);
            mAdapter.invalidate();
            mAdapter = null;
        }
    }
}
