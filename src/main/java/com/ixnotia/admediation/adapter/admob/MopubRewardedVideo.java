/*
 * Implements the Google Mobile Ads mediation Adapter and MediationRewardedAd for rewarded video on
 * the Mopub platform, backed by DGAdRewardedVideoAdapter. loadRewardedAd reads a JSON string from
 * the server-parameter bundle under "parameter" and extracts platform_ad_unit_id. When the id is
 * present it creates and loads one adapter with this object as its listener. The load result goes
 * to mAdLoadCallback, whose onSuccess returns the MediationRewardedAdCallback kept for every later
 * start, click, completion and close event. clean() drops both callbacks and the adapter after
 * load failure, playback error, close, or before a new load.
 */
package com.ixnotia.admediation.adapter.admob;

import android.content.Context;
import android.os.Bundle;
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

public class MopubRewardedVideo extends Adapter implements MediationRewardedAd, DGAdRewardedVideoAdapter.DGAdRewardedVideoAdapterListener {

    private static final String PLACEMENT_ID = "platform_ad_unit_id";

    private DGAdRewardedVideoAdapter mAdapter = null;

    /**
     * Null until onSuccess returns it, so show-time events before a successful load are dropped by
     * the null checks.
     */
    private MediationRewardedAdCallback mRewardedAdCallback;
    /**
     * Held from loadRewardedAd until clean(); onSuccess does not clear it.
     */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mAdLoadCallback;

    @Override
    public void initialize(Context context,
                           InitializationCompleteCallback initializationCompleteCallback,
                           List<MediationConfiguration> list) {
        // Reports success at once, without doing any setup or reading the configuration list.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public VersionInfo getVersionInfo() {
        String versionString = "7.10.0";
        // Splits on dots, so 7.10.0 gives the parts 7, 10 and 0 and returns VersionInfo(7, 10, 0).
        // Fewer than three parts would give 1.0.0, and a non-numeric part would make parseInt
        // throw.
        String[] splits = versionString.split("\\.");

        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]);
            return new VersionInfo(major, minor, micro);
        }

        return new VersionInfo(1, 0, 0);
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        return new VersionInfo(5, 8, 0);
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                               MediationAdLoadCallback<MediationRewardedAd,
                                       MediationRewardedAdCallback> mediationAdLoadCallback) {

        Bundle bundle = mediationRewardedAdConfiguration.getServerParameters();

        // Bundle.getString returns null for an absent key, and getJsonObject turns that into null,
        // so the id stays empty.
        JSONObject jsonADConfig = getJsonObject(bundle.getString("parameter"));

        String adUnitId = "";
        if (jsonADConfig != null) {
            adUnitId = jsonADConfig.optString(PLACEMENT_ID, "");
        }
        // Fails before clean(), so an earlier adapter and its callbacks stay as they were.
        if (TextUtils.isEmpty(adUnitId)) {
            mediationAdLoadCallback.onFailure("invalid adConfiguration");
            return;
        }

        // Must come before storing the new load callback, since clean() nulls mAdLoadCallback.
        clean();
        mAdLoadCallback = mediationAdLoadCallback;

        Map<String, Object> serverExtras = new HashMap<String, Object>();
        serverExtras.put(PLACEMENT_ID, adUnitId);
        String assetUniqueId = String.format("%s_%s", "mopub", adUnitId);
        mAdapter = new DGAdRewardedVideoAdapter(assetUniqueId, serverExtras, DGAdType.RewardedVideo, this);
        mAdapter.loadAd();
    }

    @Override
    public void showAd(Context context) {
        DGAdLog.d("[admob] MopubRewardedVideo showAd");
        if (mAdapter != null) {
            // Uses the adapter kept since loading; start, click, completion and close then come
            // back through the listener methods below.
            mAdapter.show();
        } else {
            DGAdLog.e("[admob] MopubRewardedVideo showAd null!");
            if (mRewardedAdCallback != null) {
                mRewardedAdCallback.onAdFailedToShow("Failed to playback MoPub rewarded video");
            }
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] MopubRewardedVideo onRewardedVideoLoadSuccess");
        if (mAdLoadCallback != null) {
            // The returned callback is kept for show-time events; there is no clean() on success,
            // so the adapter stays available for showAd.
            mRewardedAdCallback = mAdLoadCallback.onSuccess(this);
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.d("[admob] MopubRewardedVideo onRewardedVideoLoadFailure");
        if (mAdLoadCallback != null) {
            // Here errors reach the SDK as message strings, not as the numeric codes the banner
            // and interstitial bridges use.
            switch (errorCode) {
                case NO_FILL:
                    mAdLoadCallback.onFailure("No Fill.");
                    break;
                case SERVER_ERROR:
                    mAdLoadCallback.onFailure("Invalid Request.");
                    break;
                case NETWORK_TIMEOUT:
                    mAdLoadCallback.onFailure("Network error.");
                    break;
                default:
                    mAdLoadCallback.onFailure("Internal Error.");
                    break;
            }
        }
        // Runs after the failure is reported, since clean() nulls mAdLoadCallback.
        clean();
    }

    @Override
    public void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] MopubRewardedVideo onRewardedVideoStarted");
        if (mRewardedAdCallback != null) {
            // A start is reported as both an ad opening and a video start, in that order.
            mRewardedAdCallback.onAdOpened();
            mRewardedAdCallback.onVideoStart();
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.d("[admob] MopubRewardedVideo onRewardedVideoPlaybackError");
        if (mRewardedAdCallback != null) {
            mRewardedAdCallback.onAdFailedToShow(
                    "Failed to playback MoPub rewarded video: " + errorCode.toString());
        }
        // Releases the adapter after a playback error, so a later showAd finds no adapter.
        clean();
    }

    @Override
    public void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] MopubRewardedVideo onRewardedVideoClicked");
        if (mRewardedAdCallback != null) {
            mRewardedAdCallback.reportAdClicked();
        }
    }

    @Override
    public void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] MopubRewardedVideo onRewardedVideoClosed");
        if (mRewardedAdCallback != null) {
            mRewardedAdCallback.onAdClosed();
        }
        // Must run after onAdClosed, because clean() nulls mRewardedAdCallback.
        clean();
    }

    @Override
    public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.d("[admob] MopubRewardedVideo onRewardedVideoCompleted");
        if (mRewardedAdCallback != null) {
            mRewardedAdCallback.onVideoComplete();
            // The reward is the fixed RewardItem.DEFAULT_REWARD, not any value from the server
            // JSON.
            mRewardedAdCallback.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
        }
    }

    @Override
    public void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter) {
        // Expiry is only logged: nothing is reported to the SDK and the adapter is kept.
        DGAdLog.d("[admob] MopubRewardedVideo onRewardedVideoExpired");
    }

    private void clean() {
        DGAdLog.d("[admob] MopubRewardedVideo clean");
        // Both callbacks are nulled, so events arriving after release fall through the null checks
        // above.
        mAdLoadCallback = null;
        mRewardedAdCallback = null;
        if(mAdapter != null) {
            mAdapter.setListener(null);
            mAdapter.invalidate();
            mAdapter = null;
        }
    }

    /**
     * Returns null for null, empty or malformed input; a JSONException never escapes this method.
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
}
