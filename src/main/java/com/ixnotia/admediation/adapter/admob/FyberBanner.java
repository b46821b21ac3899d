/*
 * Bridges an AdMob custom-event banner request to the mediation layer's Fyber banner adapter.
 * requestBannerAd parses the JSON server parameter for an app id and a placement id, builds a
 * config that includes the requested size, and starts a DGAdBannerAdapter. That adapter reports
 * back through the listener methods here, which forward to AdMob's CustomEventBannerListener.
 * mListener and mAdapter hold one request at a time. clean() detaches and invalidates the adapter
 * after a failure, on destroy, or before a new request.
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
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fyber 的Admob 的Banner 适配代码
 */
public class FyberBanner implements CustomEventBanner, DGAdBannerAdapter.DGAdBannerAdapterListener {

    /**
     * These key names are used both to read the server-parameter JSON and to fill the adapter
     * config map.
     */
    private static final String APP_ID = "platform_app_id";
    private static final String SPOT_ID = "platform_placement_id";

    private DGAdBannerAdapter mAdapter = null;
    private CustomEventBannerListener mListener = null;

    /**
     * Returns null for null, empty or malformed JSON, so the caller keeps empty ids and takes the
     * failure path.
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

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParams, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        String appId = "";
        String spotId = "";
        JSONObject jsonObject = getJsonObject(serverParams);
        if (jsonObject != null) {
            appId = jsonObject.optString(APP_ID,"");
            spotId = jsonObject.optString(SPOT_ID,"");
        }

        // A request goes ahead only when both ids are present and the factory supports Fyber
        // banners; otherwise it fails at once.
        if (!appId.isEmpty() && !spotId.isEmpty() && DGAdFactory.isAdSupported(DGAdPlatform.Fyber, DGAdType.Banner)) {
            DGAdLog.d("FyberBanner requestBannerAd:appId=%s,spotId=%s", appId, spotId);
            // Drops an earlier request's adapter first; clean() also clears mListener.
            clean();
            mListener = listener;

            Map<String, Object> config = new HashMap<>();
            config.put("adWidth",adSize.getWidth());
            config.put("adHeight",adSize.getHeight());
            config.put(APP_ID,appId);
            config.put(SPOT_ID,spotId);
            // The key joins the network name and the placement id; for example, placement "123"
            // gives "fyber_123".
            String adKey = String.format("%s_%s", "fyber",spotId);
            mAdapter = new DGAdBannerAdapter(adKey,config, DGAdType.Banner,this);
            mAdapter.loadAd();
        } else {
            // Both failure causes report AdMob error 201 to the listener; only the log text
            // differs.
            if (!appId.isEmpty() && !spotId.isEmpty()) {
                DGAdLog.e("FyberBanner not supported!");
            }else{
                DGAdLog.e("FyberBanner requestBannerAd:invalid serverParameter=" + serverParams);
            }
            if (listener != null) {
                listener.onAdFailedToLoad(new AdError(201,"invalid serverParameter","FyberBanner"));
            }
        }
    }

    private void clean() {
        DGAdLog.d("FyberBanner clean");
        mListener = null;
        if (mAdapter != null) {
            mAdapter.setListener(null);
            mAdapter.invalidate();
            mAdapter = null;
        }
    }

    @Override
    public void onDestroy() {
        clean();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onBannerLoaded(DGAdBannerAdapter dgAdBannerAdapter, View bannerView) {
        if (mListener != null) {
            mListener.onAdLoaded(bannerView);
        }
    }

    @Override
    public void onBannerFailed(DGAdBannerAdapter dgAdBannerAdapter, DGAdErrorCode errCode) {
        if (mListener != null) {
            // NO_FILL becomes error 204 "No fill"; every other code, including timeouts and server
            // errors, becomes 201 "UNKNOWN".
            switch (errCode) {
                case NO_FILL:
                    mListener.onAdFailedToLoad(new AdError(204,"No fill","FyberBanner"));
                    break;

                case NETWORK_TIMEOUT:
                case SERVER_ERROR:
                default:
                    mListener.onAdFailedToLoad(new AdError(201,"UNKNOWN","FyberBanner"));
                    break;
            }
        }
        // clean() runs after the listener is told, because it nulls mListener; the failed adapter
        // is dropped, so the next request starts a fresh one.
        clean();
    }

    /**
     * Expand, collapse and impression events are not forwarded to AdMob.
     */
    @Override
    public void onBannerExpanded(DGAdBannerAdapter dgAdBannerAdapter) {

    }

    @Override
    public void onBannerClicked(DGAdBannerAdapter dgAdBannerAdapter) {
        // A click is reported to AdMob as a click and then as an opened ad, in that order.
        if (mListener != null) {
            mListener.onAdClicked();
            mListener.onAdOpened();
        }
    }

    @Override
    public void onBannerCollapsed(DGAdBannerAdapter dgAdBannerAdapter) {

    }

    @Override
    public void onBannerImpression(DGAdBannerAdapter dgAdBannerAdapter) {

    }

    @Override
    public void onLeaveApplication(DGAdBannerAdapter dgAdBannerAdapter) {
        if (mListener != null) {
            mListener.onAdLeftApplication();
        }
    }
}
