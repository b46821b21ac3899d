/*
 * Loads a banner for AdMob mediation by reading a game id and zone id from the JSON server
 * parameter, choosing a banner type from the requested size, and driving a DGAdBannerAdapter whose
 * events are forwarded to the AdMob listener. The mAdapter and mListener fields hold the state of
 * one request at a time, and each valid request and onDestroy call clean to drop the previous
 * pair. Adapter callbacks reach AdMob only while mListener is set, so events arriving after a
 * failure or teardown are dropped.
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

public class UnityBanner implements CustomEventBanner, DGAdBannerAdapter.DGAdBannerAdapterListener {

    //json:{"platform_game_id":"","platform_zone_id":""}
    private static final String GAME_ID_KEY = "platform_game_id";
    private static final String ZONE_ID_KEY = "platform_zone_id";

    private DGAdBannerAdapter mAdapter = null;
    private CustomEventBannerListener mListener = null;

    /**
     * Returns null for a null, empty or malformed string, so the caller keeps empty ids and takes
     * the failure branch.
     */
    private JSONObject getJsonObject(String jsonData) {
        JSONObject jsonObject = null;
        if (jsonData != null && !jsonData.isEmpty()) {
            try {
                jsonObject = new JSONObject(jsonData);
            } catch (JSONException e) {
            }
        }

        return jsonObject;
    }

    /**
     * Sizes that fit within the standard 320x50 banner map to Banner, those within 300x250 to
     * Bbanner, and anything larger also to Banner; for example 320x50 gives Banner, 300x250 gives
     * Bbanner because its height exceeds 50, and 728x90 fits neither and gives Banner.
     */
    private DGAdType getBannerType(AdSize adSize){
        if(adSize.getWidth() <= AdSize.BANNER.getWidth() && adSize.getHeight() <= AdSize.BANNER.getHeight()){
            return DGAdType.Banner;
        }else if(adSize.getWidth() <= AdSize.MEDIUM_RECTANGLE.getWidth() && adSize.getHeight() <= AdSize.MEDIUM_RECTANGLE.getHeight()){
            return DGAdType.Bbanner;
        }
        return DGAdType.Banner;
    }
    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        JSONObject jsonObject = getJsonObject(serverParameter);
        String gameId = "";
        String zoneId = "";
        if (jsonObject != null) {
            gameId = jsonObject.optString(GAME_ID_KEY, "");
            zoneId = jsonObject.optString(ZONE_ID_KEY, "");
        }
        DGAdType type = getBannerType(adSize);
        // Both ids must be non-empty and the Unity platform must support the chosen type;
        // otherwise no adapter is created.
        if (!gameId.isEmpty() && !zoneId.isEmpty() && DGAdFactory.isAdSupported(DGAdPlatform.Unity, type)) {
            DGAdLog.d("UnityBanner requestBannerAd:gameId=%s,zoneId=%s",gameId,zoneId);
            // The listener is kept only on this path. The failure branch reports through the
            // parameter directly. An earlier request's adapter is dropped first.
            clean();
            mListener = customEventBannerListener;

            //create adapter
            Map<String, Object> extrasMap = new HashMap<>();
            extrasMap.put("adWidth", adSize.getWidth());
            extrasMap.put("adHeight", adSize.getHeight());
            extrasMap.put(GAME_ID_KEY, gameId);
            extrasMap.put(ZONE_ID_KEY, zoneId);
            // The tag joins a fixed prefix and the zone id, so zone "z1" yields "unity_z1".
            String tag = String.format("%s_%s", "unity", zoneId);
            mAdapter = new DGAdBannerAdapter(tag, extrasMap, type, this);

            //start load
            mAdapter.loadAd();
        } else {
            // Missing ids are logged separately from an unsupported type, but both report the same
            // code 201 to AdMob.
            if (gameId.isEmpty() || zoneId.isEmpty()) {
                DGAdLog.e("UnityBanner requestBannerAd:invalid serverParameter="+serverParameter);
            } else {
                DGAdLog.e("UnityBanner not supported!");
            }

            if (customEventBannerListener != null) {
                customEventBannerListener.onAdFailedToLoad(new AdError(201, "invalid serverParameter", "UnityBanner"));
            }
        }
    }
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Detaches this object from the adapter before invalidating it and dropping the reference, and
     * clears mListener, so any later adapter event forwards nothing.
     */
    private void clean(){
        DGAdLog.d("UnityBanner clean");
        mListener = null;
        if(mAdapter != null){
            mAdapter.setListener(null);
            mAdapter.invalidate();
            mAdapter = null;
        }
    }
    @Override
    public void onDestroy() {
        clean();
    }

    //DGAdBannerAdapterListener

    @Override
    public void onBannerLoaded(DGAdBannerAdapter adapter, View bannerView) {
        if(mListener != null){
            mListener.onAdLoaded(bannerView);
        }
    }

    @Override
    public void onBannerImpression(DGAdBannerAdapter adapter) {

    }

    /**
     * NO_FILL maps to code 204 and every other error to 201; clean runs after the report because
     * it clears mListener, which the report needs.
     */
    @Override
    public void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode errorCode) {
        if(mListener != null){
            switch (errorCode){
                case NO_FILL:
                    mListener.onAdFailedToLoad(new AdError(204, "No fill", "UnityBanner"));
                    break;
                default:
                    mListener.onAdFailedToLoad(new AdError(201, "UNKNOWN", "UnityBanner"));
                    break;
            }
        }
        clean();
    }

    @Override
    public void onBannerCollapsed(DGAdBannerAdapter adapter) {

    }

    @Override
    public void onBannerExpanded(DGAdBannerAdapter adapter) {

    }

    /**
     * A single click is forwarded to AdMob as both a click and an open.
     */
    @Override
    public void onBannerClicked(DGAdBannerAdapter adapter) {
        if(mListener != null){
            mListener.onAdClicked();
            mListener.onAdOpened();
        }
    }

    @Override
    public void onLeaveApplication(DGAdBannerAdapter adapter) {
        if(mListener != null){
            mListener.onAdLeftApplication();
        }
    }
}
