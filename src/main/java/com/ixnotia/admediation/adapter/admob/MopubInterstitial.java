/*
 * Adapts a Google Mobile Ads custom-event interstitial to a DGAdInterstitialAdapter on the Mopub
 * platform. requestInterstitialAd reads platform_ad_unit_id from the JSON server parameter and
 * rejects a missing id or an unsupported Interstitial type with an internal-error code. Otherwise
 * it creates and loads one adapter with this object as its listener. showInterstitial forwards to
 * that adapter, so it works only after a load has started and before the adapter is released.
 * Adapter events are relayed to the stored CustomEventInterstitialListener, and clean() releases
 * adapter and listener on a new request, on load failure, on dismissal and on onDestroy.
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

public class MopubInterstitial implements CustomEventInterstitial, DGAdInterstitialAdapter.DGAdInterstitialAdapterListener{

    /**
     * The same key reads the ad unit id from the server JSON and passes it on in serverExtras.
     */
    private static final String PLACEMENT_ID = "platform_ad_unit_id";

    private DGAdInterstitialAdapter mAdapter = null;
    private CustomEventInterstitialListener mListener = null;

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // Stays empty for null, empty or malformed JSON, or a missing key, and each of these fails
        // below.
        String adUnitId = "";
        JSONObject jsonADConfig = getJsonObject(serverParameter);
        if (jsonADConfig != null) {
            adUnitId = jsonADConfig.optString(PLACEMENT_ID, "");
        }
        // The early return comes before clean(), so a rejected request leaves any earlier adapter
        // untouched.
        if (adUnitId.isEmpty() || !DGAdFactory.isAdSupported(DGAdPlatform.Mopub, DGAdType.Interstitial)) {
            if(adUnitId.isEmpty()) {
                DGAdLog.e("[admob] MopubInterstitial requestInterstitialAd:invalid serverParameter=" + serverParameter);
            }else {
                DGAdLog.e("[admob] MopubInterstitial not supported!");
            }
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
            return;
        }
        DGAdLog.d("[admob] MopubInterstitial requestInterstitialAd:adUnitId=%s", adUnitId);

        // Drops any earlier adapter. mListener must be assigned after this line, since clean()
        // nulls it.
        clean();
        mListener = listener;

        Map<String, Object> serverExtras = new HashMap<String, Object>();
        serverExtras.put(PLACEMENT_ID, adUnitId);
        // For example, ad unit id abc123 gives mopub_abc123.
        String assetUniqueId = String.format("%s_%s", "mopub", adUnitId);
        mAdapter = new DGAdInterstitialAdapter(assetUniqueId, serverExtras, DGAdType.Interstitial, this);
        mAdapter.loadAd();
    }

    @Override
    public void showInterstitial() {
        DGAdLog.d("[admob] MopubInterstitial showInterstitial");
        // mAdapter is null before any request and after clean(), such as after a failed load or a
        // dismissal; in that case only an error is logged and the listener hears nothing.
        if (mAdapter != null) {
            mAdapter.showInterstitial();
        } else {
            DGAdLog.e("[admob] MopubInterstitial showInterstitial null!");
        }
    }

    @Override
    public void onDestroy() {
        DGAdLog.d("[admob] MopubInterstitial onDestroy");
        clean();
    }

    @Override
    public void onPause() {
        DGAdLog.d("[admob] MopubInterstitial onPause");
    }

    @Override
    public void onResume() {
        DGAdLog.d("[admob] MopubInterstitial onResume");
    }

    @Override
    public void onInterstitialLoaded(DGAdInterstitialAdapter adapter) {
        DGAdLog.d("[admob] MopubInterstitial onInterstitialLoaded");
        // The adapter is kept after loading so that showInterstitial can use it later.
        if (mListener != null) {
            mListener.onAdLoaded();
        }
    }

    @Override
    public void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.d("[admob] MopubInterstitial onInterstitialFailed");
        if (mListener != null) {
            // This uses the same mapping as the banner bridge: server error and timeout both
            // become network error, and anything else becomes internal error.
            switch (errorCode) {
                case NO_FILL:
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    break;
                case SERVER_ERROR:
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                    break;
                case NETWORK_TIMEOUT:
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                    break;
                default:
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    break;
            }
        }
        // Runs after the listener call, because clean() nulls mListener.
        clean();
    }

    @Override
    public void onInterstitialShown(DGAdInterstitialAdapter adapter) {
        DGAdLog.d("[admob] MopubInterstitial onInterstitialShown");
        if (mListener != null) {
            mListener.onAdOpened();
        }
    }

    @Override
    public void onInterstitialClicked(DGAdInterstitialAdapter adapter) {
        DGAdLog.d("[admob] MopubInterstitial onInterstitialClicked");
        if (mListener != null) {
            mListener.onAdClicked();
        }
    }

    @Override
    public void onLeaveApplication(DGAdInterstitialAdapter adapter) {
        DGAdLog.d("[admob] MopubInterstitial onLeaveApplication");
        if (mListener != null) {
            mListener.onAdLeftApplication();
        }
    }

    @Override
    public void onInterstitialDismissed(DGAdInterstitialAdapter adapter) {
        DGAdLog.d("[admob] MopubInterstitial onInterstitialDismissed");
        // A dismissed ad is finished, so the adapter is released after onAdClosed, and a new
        // request is needed before anything can be shown again.
        if (mListener != null) {
            mListener.onAdClosed();
        }
        clean();
    }

    @Override
    public void onInterstitialExpired(DGAdInterstitialAdapter adapter) {
        // Expiry is only logged: nothing reaches the listener and the adapter stays in place.
        DGAdLog.d("[admob] MopubInterstitial onInterstitialExpired");
    }

    private JSONObject getJsonObject(String jsonADConfig) {
        if(jsonADConfig != null && !jsonADConfig.isEmpty()) {
            JSONObject json = null;
            try {
                json = new JSONObject(jsonADConfig);
            } catch (JSONException ex) {
                json = null;
            }
            return json;
        }
        return null;
    }

    /**
     * Detaches this object as listener before invalidating, so no later event from the old adapter
     * is relayed.
     */
    private void clean(){
        DGAdLog.d("[admob] MopubInterstitial clean");
        mListener = null;
        if(mAdapter != null) {
            mAdapter.setListener(null);
            mAdapter.invalidate();
            mAdapter = null;
        }
    }
}
