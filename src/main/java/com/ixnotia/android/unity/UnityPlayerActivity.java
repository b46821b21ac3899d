/*
 * Hosts the Unity player as the activity's content, forwards Android lifecycle, input and memory
 * events to it, and lays a full-screen ad overlay with a banner container on top of it. Most ad
 * calls from the game go through GameBaseHandlerInterface to the ADSupport singleton. Mediation,
 * house-ad, cloud and share callbacks are passed back to the game through UnityMessenger. A few
 * fields carry state between callbacks: the rewarded-video outcome, the reward-interstitial flag,
 * the open bbanner placement and a run-once guard. Order matters at startup: onCreate registers
 * listeners and configures ADSupport before it calls MeltenoSta.queryIP, whose onIP result runs
 * loadEcpm once.
 */
package com.ixnotia.android.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import coloring.daily.paint.by.number.R;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralerix.melteno.template.DDJni;
import com.dralerix.melteno.template.GameBaseHandlerInterface;
import com.dralerix.melteno.template.NativeHelper;
import com.dralerix.melteno.template.PubShareService;
import com.dralerix.melteno.template.SHNotification;
import com.dralerix.melteno.template.UnityFB;
import com.dralerix.melteno.template.UnityFirebase;
import com.dralerix.melteno.template.UnityShare;
import com.dralerix.melteno.template.UnityShareCallback;
import com.dralerix.melteno.template.Utils;
import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.MeltenoCloud;
import com.lanvavo.diguogameshow.MeltenoCloudListener;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoGameShowDelegate;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.MeltenoStaListener;
import com.lanvavo.diguogameshow.FGAppItem;
import com.lanvavo.diguogameshow.FGHelper;
import com.lanvavo.diguogameshow.FGHelperDelegate;
import com.lanvavo.diguogameshow.FGOnDeviceIdsRead;
import com.melteno.billing.DDIap;
import com.melteno.billing.UnityIap;
import com.fenrezo.UnityMessenger;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdRemoteConfig;
import com.ixnotia.admediation.Supports;
import com.ixnotia.admediation.adapter.admob.AdmobAdapterMgr;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdUtils;
import com.google.android.gms.ads.AdSize;
import com.raldefen.android.common.support.ADSupport;
import com.raldefen.android.common.support.ADSupportListener;
import com.raldefen.android.common.support.AdSupportListenerEx;
import com.raldefen.android.common.support.UISupport;
import com.zenbevio.melteno.ExceptionHandler;
import com.zenbevio.melteno.Permissions;
import com.zenbevio.melteno.RemoteConfig;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnitySta;
import com.zenbevio.melteno.iap.IUnityPurchase;
import com.zenbevio.melteno.iap.IUnitySkuDetails;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

/**
 * Acts as the game handler that the Unity side calls, and as the listener for IP lookup, FGHelper
 * and MeltenoCloud results, which it passes back to the game.
 */
public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents, GameBaseHandlerInterface, MeltenoStaListener, FGHelperDelegate, MeltenoCloudListener {
    /**
     * Created in onCreate; every lifecycle, key and touch method below calls it, so they all
     * assume onCreate has finished.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * One-shot flag: setWillPausingAllAdsOnNativeShow sets it, and the next native-ad show also
     * pauses the stickee and then clears it.
     */
    protected boolean mWillPausingAllAdsOnNativeShow = false;
    /**
     * When true, closing either a mediation interstitial or a house interstitial reports
     * videoDismiss(2) to the game and clears the flag; closing a rewarded video also clears it.
     */
    protected boolean willShowRewardInterstitial = false;
    protected String mVideoToken = null;
    private static final boolean AD_VIDEO_LOADING_OFF = true;
    /**
     * Built on the thread that constructs the activity, which is the main thread, so posted
     * runnables run on the UI thread; ADSupport is given this same handler.
     */
    public Handler mHandler = new Handler();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Guard that makes loadEcpm a one-time step, even if onIP arrives more than once.
     */
    private boolean mInitedSdk = false;

    public boolean isProductionEnvironment = true;
    /**
     * Placement of the bbanner most recently shown and not yet closed; onIabPurchaseFinished uses
     * it to close that bbanner after a no-ads purchase.
     */
    private String mBbannerPlacement = null;
    /**
     * Lazily filled by getBannerADLayout, so the same container is reused.
     */
    private RelativeLayout mADContentLayout = null;
    /**
     * Outcome of the current rewarded video: false on show and on play failure, true on
     * completion, and read on close to choose the dismiss code.
     */
    private boolean mRewardedCompletedSuccess = false;

    /**
     * Relays mediation events to the game; full-screen ad events also restore paused inline ads
     * and hide the system bars again.
     */
    private ADSupportListener mADSupportListener = new ADSupportListener() {
        @Override
        public void onAdMediationDidLaunch() {
            AdmobAdapterMgr.onAdMediationDidLaunch(getApplicationContext());
        }

        @Override
        public void onBannerDidLoad(String token, String platform) {

        }

        @Override
        public void onBannerDidShow(String token, String platform) {
            UnityMessenger.onBannerShown(token, platform);
        }

        @Override
        public void onBannerDidClick(String token, String platform) {
            UnityMessenger.onBannerClicked(token, platform);
        }

        @Override
        public void onBbannerDidLoad(String token, String platform) {

        }

        @Override
        public void onBbannerDidShow(String token, String platform) {
            UnityMessenger.onBbannerShown(token, platform);
        }

        @Override
        public void onBbannerDidClick(String token, String platform) {
            UnityMessenger.onBbannerClicked(token, platform);
        }

        @Override
        public void onInterstitialDidLoad(String token, String platform) {
            UnityMessenger.onInterstitialLoaded(token, platform);
        }

        @Override
        public void onInterstitialDidShow(String token, String platform) {
            UnityMessenger.onInterstitialShown(token, platform);
        }

        @Override
        public void onInterstitialDidClick(String token, String platform) {
            // A click does the same restore as a dismiss, so inline ads are not left paused if no
            // dismiss event follows.
            resumeADBanner();
            resumeNativeAD();
            resumeBbanner();
            hideSystemUI();
            UnityMessenger.onInterstitialClicked(token, platform);
        }

        @Override
        public void onInterstitialDidDismiss(String token, String platform) {
            resumeADBanner();
            resumeNativeAD();
            resumeBbanner();
            hideSystemUI();
            UnityMessenger.onInterstitialDismissed(token, platform);
            // This interstitial stood in for a reward, so the game also gets videoDismiss(2) after
            // the normal dismiss message.
            if (willShowRewardInterstitial) {
                setWillShowRewardInterstitial(false);
                UnityMessenger.videoDismiss(2);
            }
        }

        @Override
        public void onVideoDidLoad(String token, String platform) {
            UnityMessenger.onRewardedVideoLoaded(token, platform);
        }

        @Override
        public void onVideoDidShow(String token, String platform) {
            // Reset at show so that a completion left over from an earlier video cannot mark this
            // one as rewarded.
            mRewardedCompletedSuccess = false;
            UnityMessenger.onRewardedVideoShown(token, platform);
        }

        @Override
        public void onVideoDidClick(String token, String platform) {
            UnityMessenger.onRewardedVideoClicked(token, platform);
        }

        @Override
        public void onVideoDidClose(String token, String platform) {
            hideSystemUI();
            setWillShowRewardInterstitial(false);
            UnityMessenger.onRewardedVideoDismissed(token, platform);
            // Example: show, complete, close gives videoDismiss(1); show then close without
            // completing gives videoDismiss(0).
            if (mRewardedCompletedSuccess)
                UnityMessenger.videoDismiss(1);
            else
                UnityMessenger.videoDismiss(0);

            // Cleared again so the next close starts from "not rewarded".
            mRewardedCompletedSuccess = false;
        }

        @Override
        public void onVideoDidComplete(String token, String platform) {
            mRewardedCompletedSuccess = true;
            UnityMessenger.onRewardedVideoCompleted(token, platform);
        }

        @Override
        public void onVideoDidFailToPlay(String token, String platform) {
            // A failed play counts as not rewarded if a close event follows.
            mRewardedCompletedSuccess = false;
        }

        @Override
        public void onNativeDidLoad(String token, String platform) {

        }

        @Override
        public void onNativeDidShow(String token, String platform) {
            UnityMessenger.onNativeAdShown(token, platform);
        }

        @Override
        public void onNativeDidClick(String token, String platform) {
            UnityMessenger.onNativeAdClicked(token, platform);
        }

        @Override
        public void onExitDialogDidCancel() {
            // Resumes the ad kinds that onPauseDialogDidShow pauses, apart from the exit dialog
            // itself.
            resumeADBanner();
            resumeNativeAD();
            resumeBbanner();
            resumeMCAdStickee();
        }

        @Override
        public void onPauseDialogDidShow() {
            // Pauses every inline ad kind and the exit dialog while the pause dialog is up;
            // onPauseDialogDidClose undoes each of these.
            pauseADBanner();
            pauseNativeAD();
            pauseBbanner();
            pauseMCAdStickee();
            pauseExitDialog();
        }

        @Override
        public void onPauseDialogDidClose() {

            resumeADBanner();
            resumeNativeAD();
            resumeBbanner();
            resumeMCAdStickee();
            resumeExitDialog();
            // Sends an empty token because this callback carries no token.
            UnityMessenger.onNativeXDismissed("");
        }

        @Override
        public void tapjoyContentIsReady() {
            UnityMessenger.tapjoyContentIsReady();
        }

        @Override
        public void addTapjoyCurrency(int currency) {
            UnityMessenger.addTapjoyCurrency(currency);
        }
    };
    private static final boolean EVENT_LOAD_REWARDEDVIDEO = true;
    private static final boolean EVENT_LOAD_BANNER = false;
    private static final boolean EVENT_LOAD_NATIVE = false;
    private static final boolean EVENT_LOAD_INTERSTITIAL = true;
    private static final boolean EVENT_LOAD_BBANNER = false;

    /**
     * Callbacks from MeltenoGameShow house ads. Interstitials are always allowed, while "more" is
     * gated by install attribution.
     */
    private MeltenoGameShowDelegate dgGameDelegate = new MeltenoGameShowDelegate() {

        @Override
        public boolean shouldDisplayInterstitial() {
            return true;
        }

        @Override
        public boolean shouldDisplayMore() {
            // Trace: missing attribution or network gives false; a non-organic install gives true;
            // an organic install gives true only while the "Non-Organic" test switch is on.
            AdjustAttribution adjustAttribution = Adjust.getAttribution();
            if (adjustAttribution != null && adjustAttribution.network != null) {
                if (!UnityAdjust.isOrganic(adjustAttribution)) {
                    return true;
                } else {
                    if (DDJni.isTestOn("Non-Organic")) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void didRefreshMore(final long code, final long cache) {
            // Posts to the UI thread before messaging the game, as the other house-ad callbacks
            // below that use runOnUiThread also do.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.moreDidRefresh(code, cache);
                }
            });
        }

        @Override
        public void didDisplayAlert(String placement) {
        }

        @Override
        public void didClickAlert(String placement) {
        }

        @Override
        public void didCloseInterstitial() {
            // Mirrors the mediation dismiss path: report the close, then, if it stood in for a
            // reward, send videoDismiss(2) and clear the flag.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.interstitialDidClose("");
                    if (willShowRewardInterstitial) {
                        setWillShowRewardInterstitial(false);
                        UnityMessenger.videoDismiss(2);
                    }
                }
            });
        }

        @Override
        public void didReceiveError(String placement, String code, String message) {

        }

        @Override
        public void didCacheAlertData() {

        }

        @Override
        public void didDisplayInterstitial(String placement, FGAppItem data) {
            UnityMessenger.interstitialDidShow(placement);
            // Tracking fires only for items with a non-empty Adjust tracker; display uses the
            // impression template and the "interstitial" type, with the item's creative passed
            // along.
            if (data != null && data.adjust_tracker != null && !data.adjust_tracker.isEmpty()) {
                UnityAdjust.adjustTrackUrl("https://view.adjust.com/impression/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}&gps_adid={gaid}&android_id={andid}&fire_adid={fireadid}", data.adjust_tracker, UnityPlayerActivity.this.getPackageName(), "interstitial", data.adjust_creative);
            }
        }

        @Override
        public void didClickInterstitial(String placement, FGAppItem data) {
            UnityMessenger.interstitialDidClick(placement);
            if (data != null && data.adjust_tracker != null && !data.adjust_tracker.isEmpty()) {
                // Same check as on display, but a click reports through the click template instead
                // of the impression one.
                UnityAdjust.adjustTrackUrl("https://app.adjust.com/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}&gps_adid={gaid}&android_id={andid}&fire_adid={fireadid}", data.adjust_tracker, UnityPlayerActivity.this.getPackageName(), "interstitial", data.adjust_creative);
            }
        }

        @Override
        public void didDisplayBanner(String placement, FGAppItem data) {
            // Banner impressions are tracked like interstitial ones, with the type set to "banner"
            // and no message sent to the game.
            if (data != null && data.adjust_tracker != null && !data.adjust_tracker.isEmpty()) {
                UnityAdjust.adjustTrackUrl("https://view.adjust.com/impression/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}&gps_adid={gaid}&android_id={andid}&fire_adid={fireadid}", data.adjust_tracker, UnityPlayerActivity.this.getPackageName(), "banner", data.adjust_creative);
            }
        }

        @Override
        public void didClickBanner(String placement, FGAppItem data) {
            if (data != null && data.adjust_tracker != null && !data.adjust_tracker.isEmpty()) {
                UnityAdjust.adjustTrackUrl("https://app.adjust.com/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}&gps_adid={gaid}&android_id={andid}&fire_adid={fireadid}", data.adjust_tracker, UnityPlayerActivity.this.getPackageName(), "banner", data.adjust_creative);
            }
        }

        @Override
        public void didDisplayStartInterstitial(final String placement) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.startInterstitialDidShow(placement);
                }
            });
        }

        @Override
        public void didClickStartInterstitial(final String placement) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.startInterstitialDidClick(placement);
                }
            });
        }

        @Override
        public void didDisplayStickee(final String placement) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.stickeeDidShow(placement);
                }
            });
        }

        @Override
        public void didClickStickee(final String placement) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.stickeeDidClick(placement);
                }
            });
        }

        @Override
        public void didDisplayNative(String placement) {
        }

        @Override
        public void didClickNative(String placement) {
        }

        @Override
        public void didDisplayMore(final String placement) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.moreDidShow(placement);
                }
            });
        }

        @Override
        public void didClickMore(String placement) {
        }

        @Override
        public void didHideBanner(String placement) {

        }

        @Override
        public void didHideNative(String placement) {

        }

    };

    /**
     * Subclass hook; here it returns the value unchanged, which may be null when the intent has no
     * "unity" extra.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Loads the "fungame" native library before any other setup, so later code that needs it
        // finds it loaded.
        System.loadLibrary("fungame");
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Let the content extend into the display cutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The cutout mode is set on the window attributes before super.onCreate and before any
            // content is attached.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        super.onCreate(bundle);
        // Utils gets the activity early so that helpers called later in onCreate can reach it.
        Utils.setActivity(this);

        // Both listeners are registered before MeltenoSta.queryIP further down, so the onIP result
        // can reach this activity and trigger loadEcpm.
        MeltenoSta.setListener(this);
        MeltenoCloud.setListener(this);
        Intent intent = getIntent();
        String commandLine = intent.getStringExtra("unity");
        commandLine = updateUnityCommandLineArguments(commandLine);
        // The adjusted arguments are written back to the intent before the UnityPlayer is
        // constructed below.
        intent.putExtra("unity", commandLine);

        mUnityPlayer = new UnityPlayer(this);

        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Create AD Banner Layout
        // Add Banner Layout at adOverlayLayout
        ViewGroup.LayoutParams adLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A full-screen RelativeLayout is added as a child of the Unity view so that ads draw
        // above the game.
        RelativeLayout adOverlayLayout = new RelativeLayout(this);
        adOverlayLayout.setLayoutParams(adLayoutParams);
        mUnityPlayer.addView(adOverlayLayout);

        // Create Banner View
        RelativeLayout adContentLayout = getBannerADLayout();
        // The 320x50 dp banner container lives inside the overlay; ADSupport receives the same
        // instance further down.
        adOverlayLayout.addView(adContentLayout);

        // Set MainView Layout
        UISupport.getInstance().setMainView(mUnityPlayer);
        //增加分享回调
        PubShareService.getInstance().setGameHandler(this);
        UnityFB.getInstance().onCreate();
        UnityFirebase.getInstance().initFirebase(this);
        // Replaces the process-wide default handler, so uncaught exceptions on any thread reach
        // ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }

        // ADSupport gets its handler, banner container and listeners before loadMeltenoGameShow and
        // before the first showAD below.
        ADSupport.getInstance(this).setGameHandle(mHandler);
        ADSupport.getInstance(this).setBannerContentLayout(adContentLayout);
        ADSupport.getInstance(this).setADSupportListener(mADSupportListener);
        ADSupport.getInstance(this).setAdListener(new AdSupportListenerEx() {
            @Override
            public void onAdImpression(String placement, ADSupport.AdInfo info) {
                UnitySta.onAdImpressionEvent(info,placement);
            }

            @Override
            public void onAdRewarded(String placement, ADSupport.AdInfo info) {
                UnitySta.onAdRewarded(info,placement);
            }

            @Override
            public void onAdDidClick(String placementId, ADSupport.AdInfo adInfo) {
                UnitySta.onAdDidClick(adInfo,placementId);
            }

            @Override
            public void onAdDidDismiss(String placementId, ADSupport.AdInfo adInfo) {
                UnitySta.onAdDidDismiss(adInfo,placementId);
            }
        });
        // UnitySta hands each ad impression on to Firebase; nothing here takes its other events.
        UnitySta.setListener(new UnitySta.Listener() {
            @Override
            public void onAdImpression(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment) {
                UnityFirebase.logAdImpressionEvent(adInfo);
            }

            @Override
            public void onAdRewarded(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment) {
            }

            @Override
            public void onAdDidClick(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment) {
            }

            @Override
            public void onAdDidDismiss(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment) {
            }

            @Override
            public void onIapStartPurchase(@NonNull String sku, @Nullable IUnitySkuDetails skuDetails) {
            }

            @Override
            public void onIapPurchased(@NonNull IUnityPurchase purchase, @Nullable IUnitySkuDetails skuDetails) {
            }

            @Override
            public void onIabPurchaseFailed(@NonNull String sku, @Nullable IUnitySkuDetails skuDetails, @Nullable String error) {
            }
        });

        // House ads start loading with dgGameDelegate, which gates what may be shown and forwards
        // events to the game.
        ADSupport.getInstance(this).loadMeltenoGameShow(dgGameDelegate);
        FGHelper.setDelegate(this);
        // Kept so the anonymous callback below can pass the activity to ADSupport and DGAdUtils.
        final Activity ctx = this;
        // Everything that depends on the advertising id waits for this callback. A null id still
        // starts MeltenoGameShow; only Utils.setPlayAdId is skipped.
        FGHelper.getGoogleAdId(this, new FGOnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String id) {

                if (id != null) {
                    Utils.setPlayAdId(id);
                }
                MeltenoGameShow.start();
                MeltenoGameShow.cacheAppConfig();
                // The manifest meta-data flag turns on automatic banner spreading.
                if (DGAdUtils.getMetaDataBoolean(ctx, "com.melteno.dcb.banner.on")) {
                    ADSupport.getInstance(ctx).setAutoSpreadBanner(true);
                }
                DGAdUtils.getMetaDataBoolean(ctx, "com.melteno.dcb.more.on");
                // Interstitials are cached only when both the config and the manifest flag allow
                // it; then non-organic installs cache, organic installs cache only under the
                // "Non-Organic" test switch and are otherwise disabled, and with no attribution
                // nothing changes.
                if (AppConfig.getIsLocalCBInterstitial() && DGAdUtils.getMetaDataBoolean(ctx, "com.melteno.dcb.interstitial.on")) {
                    AdjustAttribution adjustAttribution = Adjust.getAttribution();
                    if (adjustAttribution != null && adjustAttribution.network != null) {
                        if (!UnityAdjust.isOrganic(adjustAttribution)) {
                            MeltenoGameShow.cacheInterstitial();
                        } else {
                            if (DDJni.isTestOn("Non-Organic")) {
                                MeltenoGameShow.cacheInterstitial();
                            } else {
                                MeltenoGameShow.setInterstitialEnable(false);
                            }

                        }
                    }
                }
            }
        });

        if (DGAdUtils.isAdmobAdaptiveBannerOn()) {
            // Width is the screen width in dp; the height is whatever the Google Mobile Ads
            // anchored adaptive size gives for that width in the current orientation.
            int adWidth = DGAdDips.screenWidthAsIntDips(this);
            int adHeight = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    this, adWidth).getHeight();
            DGAdBannerView.setBannerSize(new Point(adWidth,
                    adHeight));
        }
        // Initial country from FGHelper; onIP replaces it later if the IP lookup returns a
        // non-empty country.
        DGAdUtils.setCountryCode(FGHelper.getCountryCode());
        // Starts the IP lookup; its onIP result is what calls loadEcpm, so ad loading waits for
        // it.
        MeltenoSta.queryIP();
        // Goes through showAD, with show=false, so the banner starts hidden, using the configured
        // banner delay.
        showAD(false, false, 0);

        // Static callback field: the result of the latest share is passed to the game.
        UnityShare.sUnityShareCallback = new UnityShareCallback() {
            @Override
            public void onUnityShareResult(boolean success) {
                UnityMessenger.onUnityShareResult(success);
            }
        };

        Supports.checkGooglePlayServices(this);

    }

    /**
     * Returns the cached banner container, creating it at 320x50 dp the first time.
     */
    private RelativeLayout getBannerADLayout() {
        if (mADContentLayout == null) {
            mADContentLayout = new RelativeLayout(this);
            // applyDimension multiplies dp by display density; at density 2.0 this gives 640 by
            // 100 px, and the int casts below drop any fraction.
            float x = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 320,
                    getResources().getDisplayMetrics());
            float y = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50,
                    getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams computedParams = new RelativeLayout.LayoutParams(
                    (int) x, (int) y);
            mADContentLayout.setLayoutParams(computedParams);
        }
        return mADContentLayout;
    }

    public void hideSystemUI() {
        UISupport.getInstance().hideSystemUI();
    }

    protected void delayedShowNormalAlert(float value) {
    }

    @Override
    public void loadHandlerPostMethod(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public void saveAssetsFileToSD(String fileName) {
    }

    @Override
    public float showAD(boolean show, boolean top, int position) {
        return showBanner(AppConfig.getHBannerShowTime(), show, top, position, null, null);
    }

    @Override
    public float showBanner(float delayTime, boolean show, boolean top, int position, String adId, String key) {
        return ADSupport.getInstance(this).showBanner(delayTime, show, top, position, adId, key);
    }

    @Override
    public void pauseADBanner() {
        ADSupport.getInstance(this).pauseADBanner();
    }

    @Override
    public void resumeADBanner() {
        ADSupport.getInstance(this).resumeADBanner();
    }

    @Override
    public void loadAD() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        UnityIap.getInstance().onStart();
        hideSystemUI();

        // ADSupport is started after billing and after the system bars are hidden.
        ADSupport.getInstance(this).onStart();
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // When the Unity player unloads, the task moves to the back and the activity is not
        // finished.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
        // A Unity quit ends the whole process at once, without going through the normal activity
        // teardown.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that later getIntent calls return it, then hands it to Unity
        // and to ADSupport.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
        ADSupport.getInstance(this).onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Ads are torn down before the Unity player, then the framework and billing, and
        // System.exit ends the process last.
        ADSupport.getInstance(this).onDestroy();
        mUnityPlayer.destroy();
        super.onDestroy();
        DDIap.getInstance().onDestroy();
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();

        ADSupport.getInstance(this).onPause();
        // Marks ADSupport as suspended after its own onPause; onResume only calls
        // ADSupport.onResume.
        ADSupport.getInstance(this).setSuspend(true);
        MeltenoGameShow.onPause();
        UnityIap.getInstance().onPause();
        // Passes true while the activity is paused and false again in onResume.
        SHNotification.switchNotification(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        hideSystemUI();
        ADSupport.getInstance(this).onResume();

        MeltenoGameShow.onResume();
        UnityIap.getInstance().onResume();
        SHNotification.switchNotification(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UnityIap.getInstance().onStop();
        ADSupport.getInstance(this).onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Release Unity memory when the system runs critically low while the app is running
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    /**
     * Asks the native side for the exit confirmation, which may come back through
     * showExitConfirmDlg.
     */
    public void _onBackPressed() {
        DDJni.showExitConfirmDlg();
    }

    @Override
    public void onBackPressed() {

        // If ADSupport handled the back press, it stops here; otherwise the exit prompt is posted
        // to the handler instead of being run directly.
        if (ADSupport.getInstance(this).onBackPressed()) {
            return;
        }

        loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                _onBackPressed();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        mUnityPlayer.configurationChanged(config);

    }

    @Override
    public void onRestart() {
        super.onRestart();

        ADSupport.getInstance(this).onRestart();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Multi-character key events go straight to Unity; the rest take normal dispatch, which
        // reaches the onKeyDown and onKeyUp overrides that also inject into Unity.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to billing, then to the Facebook SDK helper, then to the
        // framework, then to ADSupport, whatever the request code.
        DDIap.getInstance().onActivityResult(requestCode, resultCode, data);
        UnityFB.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        ADSupport.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean showAdWithPlatforms(String token, String placement,
                                       long platforms) {
        return ADSupport.getInstance(this).showAdWithPlatforms(token, placement, platforms);

    }

    @Override
    public boolean hasAdWithPlatforms(String placement, long platforms) {
        return ADSupport.getInstance(this).hasAdWithPlatforms(placement, platforms);
    }

    @Override
    public boolean showGameInterstitialAd(String token, String placement) {
        return ADSupport.getInstance(this).showGameInterstitialAd(token, placement);
    }

    @Override
    public boolean isGameInterstitialAdReady(String placement) {
        return ADSupport.getInstance(this).isGameInterstitialAdReady(placement);
    }


    @Override
    public boolean showGameRewardedInterstitialAd() {
        return ADSupport.getInstance(this).showRewardedGameInterstitialAd();
    }

    @Override
    public boolean isGameRewardedInterstitialAdReady() {
        return ADSupport.getInstance(this).isGameRewardedInterstitialAdReady();
    }


    @Override
    public boolean isRewardVideoReady() {
        if (ADSupport.getInstance(this).isRewardVideoReady())
            return true;
        return false;
    }

    @Override
    public void showRewardVideo() {
        // Does nothing when no video is ready, and no callback reports that to the game.
        if (ADSupport.getInstance(this).isRewardVideoReady()) {
            ADSupport.getInstance(this).showRewardVideo();
        }
    }

    @Override
    public void setRewardVideoToken(String token) {
        // The token is kept here and also passed to ADSupport for the next rewarded video.
        mVideoToken = token;
        ADSupport.getInstance(this).setRewardedVideoToken(token);
    }

    @Override
    public void setWillShowRewardInterstitial(boolean value) {
        willShowRewardInterstitial = value;
    }

    @Override
    public void startGAIScreenForApp(final String screenName) {
    }

    @Override
    public void setWillPausingAllAdsOnNativeShow() {
        mWillPausingAllAdsOnNativeShow = true;
    }

    @Override
    public boolean hasNativeAd() {
        return ADSupport.getInstance(this).hasNativeAd();
    }

    @Override
    public boolean hasAdMobNativeAd() {
        return ADSupport.getInstance(this).hasAdmobNativeAd();
    }

    @Override
    public void setNativeAdRect(float x, float y, float w, float h) {
        ADSupport.getInstance(this).setNativeAdRect(x, y, w, h, true);
    }

    /**
     * Example: ("", "level_end") still shows, because one non-empty argument is enough; both null
     * or empty instead resume a native ad with that eventName.
     */
    @Override
    public void showNativeAD(String placement, String eventName) {
        if ((placement != null && !placement.isEmpty())
                || (eventName != null && !eventName.isEmpty())) {
            ADSupport.getInstance(this).showNativeAd(eventName,placement);
            // Showing a native ad pauses the banner and the bbanner; hideNativeAD resumes them.
            pauseADBanner();
            pauseBbanner();
            if (mWillPausingAllAdsOnNativeShow) {
                pauseMCAdStickee();
                mWillPausingAllAdsOnNativeShow = false;
            }
        } else {
            resumeNativeAD(eventName);
        }
    }

    @Override
    public void showNativeAD(String placement, float x, float y, float w, float h, String eventName) {
        // Always shows, after setting the rect, and pauses the same ads as the two-argument form.
        ADSupport.getInstance(this).setNativeAdRect(x, y, w, h, true);
        ADSupport.getInstance(this).showNativeAd(eventName,placement);
        pauseADBanner();
        pauseBbanner();
        if (mWillPausingAllAdsOnNativeShow) {
            pauseMCAdStickee();
            mWillPausingAllAdsOnNativeShow = false;
        }
    }

    @Override
    public void hideNativeAD(boolean release) {
        // Reverses the pausing done by the show methods, and also resumes the stickee whether or
        // not it was paused.
        ADSupport.getInstance(this).hideNativeAd(release);
        resumeADBanner();
        resumeBbanner();
        resumeMCAdStickee();
    }

    @Override
    public void doPresentAnimation(NativeHelper.NativeAnimation animation,
                                   long duration) {
        ADSupport.getInstance(this).doPresentAnimation(animation, duration);
    }

    @Override
    public void pauseNativeAD() {
        ADSupport.getInstance(this).pauseNativeAd();
    }

    public void resumeNativeAD() {
        ADSupport.getInstance(this).resumeNativeAd();
    }

    @Override
    public void resumeNativeAD(String eventName) {
        ADSupport.getInstance(this).resumeNativeAd(eventName);
    }

    /**
     * Empty here, so every pause or resume of the stickee in this class has no effect unless a
     * subclass overrides it.
     */
    @Override
    public void pauseMCAdStickee() {
    }

    @Override
    public void resumeMCAdStickee() {
    }

    public void pauseExitDialog() {
        ADSupport.getInstance(this).pauseExitDialog();
    }

    public void resumeExitDialog() {
        ADSupport.getInstance(this).resumeExitDialog();
    }

    @Override
    public boolean hasTapjoyRewards() {
        return ADSupport.getInstance(this).hasTapjoyRewards();
    }

    @Override
    public void showTapjoyRewards() {
        ADSupport.getInstance(this).showTapjoyRewards();
    }

    @Override
    public int getPlatform() {
        return 2;
    }

    @Override
    public boolean isAmazon() {
        return false;
    }

    @Override
    public boolean isAndroid() {
        return true;
    }

    @Override
    public void initSdk() {
        // Billing is set up only once; if setup fails, the assert is given that failure with its
        // message.
        if (!UnityIap.getInstance().isInited()) {
            DGAdAssert.checkState(UnityIap.getInstance().setup(this), "Iap 配置错误！");
        }
    }

    @Override
    public void loadEcpm() {
        // The later calls of the guarded setup below return at once.
        if (mInitedSdk) {
            return;
        }
        mInitedSdk = true;

        // Mediation remote-config reads are answered from the game-function settings in AppConfig.
        DGAdRemoteConfig.getInstance().setListener(new DGAdRemoteConfig.Listener() {
            @Override
            public boolean getBoolForKey(@NonNull String key, boolean defaultValue) {
                return AppConfig.getGameFunctionSettingBool(key, defaultValue);
            }

            @Override
            public int getIntForKey(@NonNull String key, int defaultValue) {
                // Ints are read as floats and truncated, so a stored 2.9 gives 2, and large ints
                // can lose precision.
                return (int) AppConfig.getGameFunctionSettingFloat(key, defaultValue);
            }

            @Override
            public double getDoubleForKey(@NonNull String key, double defaultValue) {
                // The default is narrowed to float and the result widened back, so doubles keep
                // only float precision.
                return AppConfig.getGameFunctionSettingFloat(key, (float) defaultValue);
            }

            @Override
            public String getStringForKey(@NonNull String key, String defaultValue) {
                return AppConfig.getGameFunctionSettingString(key, defaultValue);
            }
        });
        // RemoteConfig reads come from AppConfig too, with defaults of false, 0 and "" for missing
        // keys.
        RemoteConfig.setImpl(new RemoteConfig.Impl() {
            @Override
            public void fetch(Activity activity, RemoteConfig.OnCompleteListener onCompleteListener) {
                // AppConfig already holds the settings, so a fetch completes at once.
                if (onCompleteListener != null) {
                    onCompleteListener.onComplete(true, true);
                }
            }

            @Override
            public boolean getBoolean(@NonNull String key) {
                return AppConfig.getGameFunctionSettingBool(key, false);
            }

            @Override
            public double getDouble(@NonNull String key) {
                return AppConfig.getGameFunctionSettingDouble(key, 0);
            }

            @Override
            public long getLong(@NonNull String key) {
                return AppConfig.getGameFunctionSettingLong(key, 0);
            }

            @Override
            public String getString(@NonNull String key) {
                return AppConfig.getGameFunctionSettingString(key, "");
            }
        });

        // The "ad" test switch turns on mediation debug toasts before ads start loading.
        if (DDJni.isTestOn("ad")) {
            DGAdMediationManager.getInstance().enableToastDebug(true);
        }

        // Ad loading starts only after both config bridges are installed, and the AdMob adapters
        // are initialized after it.
        ADSupport.getInstance(this).loadEcpm();

        AdmobAdapterMgr.initializeAdapters(this);
    }

    @Override
    public void onIabPurchaseFinished(String sku) {
        // The sku is not looked at; only the no-ads state decides, and it hides the banner, closes
        // any open bbanner and sets mediation to the no-ads default.
        if (UnityIap.isIAPNoAD()) {
            showAD(false, false, 0);
            if (mBbannerPlacement != null) {
                hideBbanner(mBbannerPlacement, true);
            }
            DGAdMediationManager.getInstance().setNoAdDefault();
        }
    }

    @Override
    public boolean hasBbanner(String placement) {
        return ADSupport.getInstance(this).hasBbanner(placement);
    }

    @Override
    public void showBbanner(String token, String placement, Rect bound, boolean isMatchBg) {
        // Recorded so that a later no-ads purchase can close it.
        mBbannerPlacement = placement;
        ADSupport.getInstance(this).showBbanner(token, placement, bound, isMatchBg);
    }

    @Override
    public void hideBbanner(String placement, boolean isClose) {
        // Only a close forgets the placement; a hide with isClose false keeps it.
        if (isClose)
            mBbannerPlacement = null;
        ADSupport.getInstance(this).hideBbanner(placement, isClose);
    }

    @Override
    public void resumeBbanner(String placement, String token) {
        ADSupport.getInstance(this).resumeBbanner(placement, token);
    }

    public void pauseBbanner() {
        ADSupport.getInstance(this).pauseBbanner();
    }

    public void resumeBbanner() {
        ADSupport.getInstance(this).resumeBbanner();
    }

    @Override
    public void showExitConfirmDlg() {
        // Confirming tells the game to quit; cancel has no listener and just dismisses the dialog.
        new AlertDialog.Builder(this,
                AlertDialog.THEME_TRADITIONAL).setTitle(R.string.app_name)
                .setMessage(R.string.dlg_exit_title).setPositiveButton(R.string.dlg_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                UnityMessenger.onAppQuit();

                            }
                        }).setNegativeButton(R.string.dlg_cancel, null).show();

    }

    @Override
    public boolean hasMeltenoInterstitial() {
        return ADSupport.getInstance(this).hasMeltenoInterstitial();
    }

    @Override
    public void showMeltenoInterstitial(String spaceid) {
        ADSupport.getInstance(this).showMeltenoInterstitial(spaceid);
    }

    @Override
    public boolean hasNativeAdX() {
        return ADSupport.getInstance(this).hasNativeAdX();
    }

    @Override
    public void showNativeAdX(String eventName, String placement, int delay) {
        // Every inline ad kind is paused before the native X ad is shown.
        pauseADBanner();
        pauseNativeAD();
        pauseBbanner();
        pauseMCAdStickee();
        ADSupport.getInstance(this).showNativeAdX(eventName, placement, delay);
    }

    @Override
    public void onCloudAuth(String message) {
        // Cloud results are passed to the game unchanged.
        UnityMessenger.onCloudAuth(message);
    }

    @Override
    public void onCloudPullData(String message) {
        UnityMessenger.onCloudPullData(message);
    }

    @Override
    public void onCloudPushData(String message) {
        UnityMessenger.onCloudPushData(message);
    }

    @Override
    public void onCloudPullDeviceData(String message) {
        UnityMessenger.onCloudPullDeviceData(message);
    }

    @Override
    public void onCloudPushDeviceData(String message) {
        UnityMessenger.onCloudPushDeviceData(message);
    }

    @Override
    public void onNetworkInfo(String message) {
        UnityMessenger.onNetworkInfo(message);
    }

    @Override
    public void onIP(String ip, String country, boolean isUTC) {
        // An empty or null country keeps the code that onCreate set from FGHelper.
        if (!TextUtils.isEmpty(country)) {
            DGAdUtils.setCountryCode(country);
        }
        // The first IP result starts ad loading; later results only update the country.
        loadEcpm();
    }

    @Override
    public String getAdjustId() {
        // Returns "" instead of null while Adjust has no id yet.
        String id = Adjust.getAdid();
        if (id != null) {
            return id;
        } else {
            return "";
        }
    }

    @Override
    public void runOnGameThread(Runnable runnable) {
        // The "game thread" here is whatever FGHelper.runOnUIThread runs on.
        FGHelper.runOnUIThread(runnable);
    }

    @Override
    public void setIsPlayingMiniGame(boolean isready) {
    }

    @Override
    public void setADLayoutUp(boolean flag) {

    }

    public void showChartboost(String location) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only results with the Permissions request code are handled; any other code is ignored
        // and the super method is not called.
        if (Permissions.REQUEST_CODE == requestCode) {
            Permissions.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }
}
