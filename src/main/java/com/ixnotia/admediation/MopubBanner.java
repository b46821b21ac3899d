/*
 * Connects a MoPub banner to the mediation layer's banner custom event. loadBanner validates its
 * inputs. If the MoPub SDK is not yet initialized, it starts initialization through DGMopub with
 * this object as the listener, so loading waits for onInitializationFinished; otherwise it loads
 * at once. loadAd replaces any previous MoPubView with a new one whose callbacks come back to this
 * object and are forwarded to the per-load listener. onInvalidate drops the context, the init
 * registration, the listener and the view.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.mopub.common.MoPub;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Map;

public class MopubBanner extends DGAdBannerCustomEvent implements MoPubView.BannerAdListener, SdkInitializationListener {
    /**
     * Key in the extras map that carries the MoPub ad unit id.
     */
    public final static String PLACEMENT_ID_KEY = "platform_ad_unit_id";

    private String mPlacementId = null;
    /**
     * Created by each loadAd and destroyed by cleanAdView; this object is its banner listener.
     */
    private MoPubView mMoPubView = null;
    private Context mContext = null;
    /**
     * Kept only in test mode, where loadAd reads an optional "adHeight" entry from it.
     */
    private Map<String, Object> mExtras = null;

    @Override
    public String sdkPlacementId(Map<String, Object> localExtras) {
        // In test mode loadAd overwrites mPlacementId with a test unit, so after a test load this
        // returns the test id rather than the configured one.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (localExtras.containsKey(PLACEMENT_ID_KEY)) {
            return (String) localExtras.get(PLACEMENT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadBanner(final Context context, final DGAdBannerCustomEventListener customEventListener, final Map<String, Object> extras) {
        setAdListener(customEventListener);
        if (context != null && extrasAreValid(extras)) {
            // Unlike the other adapters, the context is stored only when validation passes.
            mContext = context;
            mPlacementId = (String) extras.get(PLACEMENT_ID_KEY);
            if (DGAdSetting.isTestAdModel()) {
                mExtras = extras;
            }

            // When initialization is still pending, loading is deferred to
            // onInitializationFinished, which reuses the context and id stored above.
            if (!MoPub.isSdkInitialized()) {
                DGMopub.initSdk(context, mPlacementId, this);
            } else {
                loadAd();
            }
        } else {
            if (context == null) {
                DGAdLog.e("MopubBanner context is null!");
            }
            if (!extrasAreValid(extras)) {
                DGAdLog.e("MopubBanner extras invalid:%s", extras.toString());
            }
            // Reported before loadBanner returns; both kinds of invalid input map to the same
            // configuration error.
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    public void onInitializationFinished() {
        loadAd();
    }

    @Override
    public void onInvalidate() {
        mExtras = null;
        mContext = null;
        // Unregistering prevents a pending SDK initialization from starting a load after
        // invalidation.
        DGMopub.removeInitListener(this);

        setAdListener(null);
        cleanAdView();
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        DGAdLog.d("MopubBanner onBannerLoaded:%s", moPubView.getAdUnitId());
        if (getAdListener() != null) {
            // The view itself is handed on so the listener can place it.
            getAdListener().onBannerLoaded(moPubView);
        }
    }

    @Override
    public boolean isAutoLogImpression() {
        return true;
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        DGAdLog.d("MopubBanner onBannerFailed:%s", moPubErrorCode);
        if (getAdListener() != null) {
            // The MoPub error code is mapped to the mediation error type.
            getAdListener().onBannerFailed(ConvertError.fromMopub(moPubErrorCode));
        }
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {
        DGAdLog.d("MopubBanner onBannerClicked");
        if (getAdListener() != null) {
            getAdListener().onBannerClicked();
        }
    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {
        // Expand and collapse events are only logged.
        DGAdLog.v("MopubBanner onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {
        DGAdLog.v("MopubBanner onBannerCollapsed");
    }

    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(PLACEMENT_ID_KEY);
    }

    private void cleanAdView() {
        if (mMoPubView != null) {
            // Exceptions from removal or destroy are logged and not rethrown; if one occurs,
            // mMoPubView stays set, and the next cleanAdView tries the same view again.
            try {
                DGAdUtils.removeView(mMoPubView);
                mMoPubView.setBannerAdListener(null);
                mMoPubView.destroy();
                mMoPubView = null;
            } catch (Exception e) {
                DGAdLog.e("Exception: MopubBanner onInvalidate:" + e.getLocalizedMessage());
            }
        }
    }

    private void loadAd() {
        // The previous view is removed from its parent and destroyed first, so at most one banner
        // view exists per adapter.
        cleanAdView();

        mMoPubView = new MoPubView(mContext);
        mMoPubView.setBannerAdListener(this);
        // Autorefresh is off, so each banner comes only from an explicit load.
        mMoPubView.setAutorefreshEnabled(false);

        if (DGAdSetting.isTestAdModel()) {
            mMoPubView.setTesting(true);

            mPlacementId = "b195f8dd8ded45fe847ad89ed1d016da";
            // Heights in the range 51 to 250 select the second test unit. For example, adHeight
            // 250 picks it, while 50 or 300 keep the default; the value must be an Integer for the
            // cast to work.
            if (mExtras.containsKey("adHeight")) {
                int adHeight = (int) mExtras.get("adHeight");
                if (adHeight > 50 && adHeight <= 250) {
                    mPlacementId = "252412d5e9364a05ab77d9396346d73d";//mpu
                }
            }
        }
        mMoPubView.setAdUnitId(mPlacementId);
        DGAdLog.d("MopubBanner loadAd=%s", mMoPubView.getAdUnitId());
        mMoPubView.loadAd();
    }
}
