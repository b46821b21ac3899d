/*
 * Bridges a Google Mobile Ads custom-event banner request to a DGAdBannerAdapter on the Mopub
 * platform. requestBannerAd parses the server parameter as JSON and takes the ad unit id from it.
 * It picks a DGAdType from the requested size and fails at once with an internal-error code when
 * the id is missing or the factory reports the type unsupported. Otherwise it creates one adapter
 * with this object as its listener and starts the load, and the adapter's callbacks are forwarded
 * to the stored CustomEventBannerListener. clean() detaches and invalidates the adapter and nulls
 * both fields on a new request, on failure and on onDestroy, so later callbacks from an old
 * adapter reach no one.
 */
package com.ixnotia.admediation.adapter.admob;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ixnotia.admediation.adapter.DGAdBannerAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.factory.DGAdFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MopubCustomEvent implements CustomEventBanner, DGAdBannerAdapter.DGAdBannerAdapterListener{

    private DGAdBannerAdapter mAdapter = null;
    private CustomEventBannerListener mListener = null;

    private final String kSERVER_BANNER_ID = "mp_banner_id";
    private final String kSERVER_PAD_BANNER_ID = "mp_banner_pad_id";

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // Starts empty, so null, empty or unparsable JSON, or JSON without mp_banner_id, all end
        // in the invalid-parameter failure below.
        String adUnitId = "";
        JSONObject jsonADConfig = getJsonObject(serverParameter);
        if (jsonADConfig != null) {
            adUnitId = jsonADConfig.optString(kSERVER_BANNER_ID, "");
        }
        DGAdType adType = getBannerType(adSize);
        // Failure is reported before any state changes, so a rejected request leaves an earlier
        // adapter and listener in place.
        if (adUnitId.isEmpty() || !DGAdFactory.isAdSupported(DGAdPlatform.Mopub, adType)) {
            if(adUnitId.isEmpty()) {
                DGAdLog.e("MopubCustomEvent requestBannerAd:invalid serverParameter=" + serverParameter);
            }else {
                DGAdLog.e("MopubCustomEvent not supported!");
            }
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
            return;
        }
        DGAdLog.d("MopubCustomEvent requestBannerAd:adUnitId=%s", adUnitId);

        // Drops an earlier request's adapter first; clean() also clears mListener.
        clean();
        // Assigned only after clean(), because clean() nulls mListener; swapping the two lines
        // would lose the new listener.
        mListener = listener;

        // The adapter receives the requested width and height plus the ad unit id under
        // platform_ad_unit_id.
        Map<String, Object> serverExtras = new HashMap<String, Object>();
        serverExtras.put("adWidth", adSize.getWidth());
        serverExtras.put("adHeight", adSize.getHeight());
        serverExtras.put("platform_ad_unit_id", adUnitId);

        // For example, ad unit id abc123 gives the asset id mopub_abc123.
        String assetUniqueId = String.format("%s_%s", "mopub", adUnitId);
        mAdapter = new DGAdBannerAdapter(assetUniqueId, serverExtras, adType, this);
        mAdapter.loadAd();
    }

    @Override
    public void onDestroy() {
        DGAdLog.d("MopubCustomEvent onDestroy");
        clean();
    }

    @Override
    public void onPause() {
        DGAdLog.d("MopubCustomEvent onPause");
    }

    @Override
    public void onResume() {
        DGAdLog.d("MopubCustomEvent onResume");
    }

    @Override
    public void onBannerLoaded(DGAdBannerAdapter adapter, View moPubBannerView) {
        // There is no clean() here: the adapter is kept after a load until onDestroy or a new
        // request.
        if (mListener != null) {
            mListener.onAdLoaded(moPubBannerView);
        }
    }

    @Override
    public void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode errorCode) {
        if (mListener != null) {
            // SERVER_ERROR and NETWORK_TIMEOUT both become the network-error code, and any other
            // code becomes internal error.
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
    public void onBannerClicked(DGAdBannerAdapter adapter) {
        // A click is reported to the SDK as both a click and an ad opening, in that order.
        if (mListener != null) {
            mListener.onAdClicked();
            mListener.onAdOpened();
        }
    }

    @Override
    public void onBannerExpanded(DGAdBannerAdapter adapter){
    }

    @Override
    public void onBannerCollapsed(DGAdBannerAdapter adapter){
    }

    @Override
    public void onBannerImpression(DGAdBannerAdapter adapter) {
    }

    @Override
    public void onLeaveApplication(DGAdBannerAdapter adapter) {
        if (mListener != null) {
            mListener.onAdLeftApplication();
        }
    }

    /**
     * Sizes are classed by bounds. 320x50 fits BANNER and gives Banner. 300x250 is taller than
     * BANNER but fits MEDIUM_RECTANGLE, so it gives Bbanner. 728x90 is wider than both and falls
     * back to Banner.
     */
    private DGAdType getBannerType(AdSize adSize) {
        if (adSize.getWidth() <= AdSize.BANNER.getWidth()
                &&adSize.getHeight() <= AdSize.BANNER.getHeight()) {
            return DGAdType.Banner;
        } else if (adSize.getWidth() <= AdSize.MEDIUM_RECTANGLE.getWidth()
                &&adSize.getHeight() <= AdSize.MEDIUM_RECTANGLE.getHeight()) {
            return DGAdType.Bbanner;
        } else {
            return DGAdType.Banner;
        }
    }

    /**
     * Returns null for null, empty or malformed JSON, and the caller treats that like a missing ad
     * unit id.
     */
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

    private void clean(){
        DGAdLog.d("MopubCustomEvent clean");
        mListener = null;
        // The listener is detached before invalidate(), so no further callback from this adapter
        // reaches this object.
        if(mAdapter != null) {
            mAdapter.setListener(null);
            mAdapter.invalidate();
            mAdapter = null;
        }
    }

}
