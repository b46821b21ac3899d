/*
 * Serves Fyber rewarded video through AdMob's mediation Adapter API. loadRewardedAd takes the app
 * and placement ids from the JSON string under the "parameter" server key, keeps AdMob's load
 * callback and starts a DGAdRewardedVideoAdapter. On load success, the callback's onSuccess
 * returns a MediationRewardedAdCallback, which then receives the show-phase events: started,
 * completed, clicked, closed and playback error. Those events reach AdMob only after load success
 * has set that callback. clean() drops the adapter and both callbacks after a load failure, a
 * playback error or a close.
 */
package com.ixnotia.admediation.adapter.admob;

import android.content.Context;
import android.text.TextUtils;

import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FyberRewardedVideo extends Adapter implements MediationRewardedAd, DGAdRewardedVideoAdapter.DGAdRewardedVideoAdapterListener {

    private DGAdRewardedVideoAdapter mAdapter = null;
    /**
     * mAdLoadCallback is set by loadRewardedAd, and mRewardedAdCallback is set by load success;
     * clean() nulls both.
     */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mAdLoadCallback;
    private MediationRewardedAdCallback mRewardedAdCallback;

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
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        // Reports success at once; no network set-up is done in this method.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public VersionInfo getVersionInfo() {
        // The string is split on dots and its first three parts are parsed, so "7.10.0" yields
        // VersionInfo(7, 10, 0). With fewer than three parts, the fallback is 1.0.0.
        String appVersion = "7.10.0";
        String[] split = appVersion.split("\\.");
        if (split.length >= 3) {
            int major = Integer.parseInt(split[0]);
            int minor = Integer.parseInt(split[1]);
            int micro = Integer.parseInt(split[2]);
            return new VersionInfo(major, minor, micro);
        }
        return new VersionInfo(1, 0, 0);
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        // Returns fixed numbers rather than querying any SDK.
        return new VersionInfo(5, 8, 0);
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration adConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        // Bundle.getString returns null when the "parameter" key is absent. getJsonObject turns
        // null, empty or malformed text into null, which leaves both ids empty.
        JSONObject jsonObject = getJsonObject(adConfiguration.getServerParameters().getString("parameter"));
        String appId = "";
        String spotId = "";

        if (jsonObject != null) {
            appId = jsonObject.optString("platform_app_id", "");
        }
        if (jsonObject != null) {
            spotId = jsonObject.optString("platform_placement_id", "");
        }

        // Missing ids fail the load before clean() runs, so an adapter from an earlier load is
        // left in place.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(spotId)) {
            callback.onFailure("invalid adConfiguration");
            return;
        }

        // clean() runs first because it also nulls mAdLoadCallback; assigning the new callback
        // before it would lose that callback.
        clean();
        mAdLoadCallback = callback;

        Map<String, Object> config = new HashMap<>();
        config.put("platform_app_id", appId);
        config.put("platform_placement_id", spotId);
        // For example, placement "abc" gives the key "fyber_abc".
        String adKey = String.format("%s_%s", "fyber", spotId);
        mAdapter = new DGAdRewardedVideoAdapter(adKey, config, DGAdType.RewardedVideo, this);
        mAdapter.loadAd();
    }

    @Override
    public void showAd(Context context) {
        DGAdLog.d("[admob] FyberRewardedVideo showAd");
        if (mAdapter != null) {
            // Playback results come back through onRewardedVideoStarted, onRewardedVideoCompleted,
            // onRewardedVideoClosed or onRewardedVideoPlaybackError.
            mAdapter.show();
        } else {
            DGAdLog.e("[admob] FyberRewardedVideo showAd null!");
            if (mRewardedAdCallback != null) {
                mRewardedAdCallback.onAdFailedToShow("Failed to playback FyberRewardedVideo");
            }
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] FyberRewardedVideo onRewardedVideoLoadSuccess");
        if (mAdLoadCallback != null) {
            // onSuccess returns the callback for show-phase events. It is stored so that later
            // adapter events can be forwarded to it.
            mRewardedAdCallback = mAdLoadCallback.onSuccess(this);
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errCode) {
        DGAdLog.d("[admob] FyberRewardedVideo onRewardedVideoLoadFailure");
        if (mAdLoadCallback != null) {
            // Only the message text tells these cases apart; this path gives AdMob no numeric
            // code.
            switch (errCode) {
                case NO_FILL:
                    mAdLoadCallback.onFailure("No Fill.");
                    break;
                case NETWORK_TIMEOUT:
                    mAdLoadCallback.onFailure("Network error.");
                    break;
                case SERVER_ERROR:
                    mAdLoadCallback.onFailure("Invalid Request.");
                    break;
                default:
                    mAdLoadCallback.onFailure("Internal Error.");
                    break;
            }
        }

        // The callbacks are released only after AdMob hears of the failure, since clean() nulls
        // mAdLoadCallback.
        clean();
    }

    @Override
    public void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] FyberRewardedVideo onRewardedVideoStarted");
        if (mRewardedAdCallback != null) {
            // The start of a video is reported as an opened ad and then as a video start, in that
            // order.
            mRewardedAdCallback.onAdOpened();
            mRewardedAdCallback.onVideoStart();
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errCode) {
        DGAdLog.d("[admob] FyberRewardedVideo onRewardedVideoPlaybackError");
        if (mRewardedAdCallback != null) {
            // The error code's name is appended to the message, giving for example "Failed to
            // playback FyberRewardedVideo: NO_FILL".
            mRewardedAdCallback.onAdFailedToShow("Failed to playback FyberRewardedVideo: " + errCode.toString());
        }
        // After a playback error, the adapter and both callbacks are released.
        clean();
    }

    @Override
    public void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] FyberRewardedVideo onRewardedVideoClicked");
        if (mRewardedAdCallback != null) {
            mRewardedAdCallback.reportAdClicked();
        }
    }

    @Override
    public void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] FyberRewardedVideo onRewardedVideoClosed");
        if (mRewardedAdCallback != null) {
            mRewardedAdCallback.onAdClosed();
        }
        // Closing releases the adapter and both callbacks, so showing again needs a new load.
        clean();
    }

    @Override
    public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] FyberRewardedVideo onRewardedVideoCompleted");
        if (mRewardedAdCallback != null) {
            // Completion grants AdMob's default reward item; no reward amount is read from the
            // adapter.
            mRewardedAdCallback.onVideoComplete();
            mRewardedAdCallback.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
        }
    }

    /**
     * Expiry is only logged; the loaded adapter is kept and AdMob is not told.
     */
    @Override
    public void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] FyberRewardedVideo onRewardedVideoExpired");
    }

    /**
     * Both callbacks are nulled first. The listener is then detached before invalidate(), so this
     * object stops receiving the old adapter's events.
     */
    private void clean() {
        DGAdLog.d("[admob] FyberRewardedVideo clean");
        mAdLoadCallback = null;
        mRewardedAdCallback = null;
        if (mAdapter != null) {
            mAdapter.setListener(null);
            mAdapter.invalidate();
            mAdapter = null;
        }
    }
}
