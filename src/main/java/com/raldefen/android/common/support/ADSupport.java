/*
 * Puts the ad mediation, the native helper and the house ads behind one facade per activity, which
 * the game calls to show, hide, pause and resume each kind of ad. Most show requests first set a
 * token on the placement, filling an empty placement name from the DGAdConstant defaults through
 * orDefault. Events come back through the mediation listener, which switches on the placement's ad
 * type to call ADSupportListener; impressions, clicks, dismissals and rewards also reach
 * AdSupportListenerEx. A shown flag and a paused flag per ad kind let full-screen ads and the exit
 * dialog take the banner, native ad and block banner off the screen, so the host can later put
 * back only what was taken. Delayed banner and X-ad requests are posted to mHandler, so a handler
 * set through setGameHandle must be in place before them.
 */
package com.raldefen.android.common.support;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.dralerix.melteno.template.NativeHelper;
import com.dralerix.melteno.template.NativeHelperListener;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdNativeHelper;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.common.DGAdConstant;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;
import com.lanvavo.diguogameshow.FGNativeAd;
import com.lanvavo.diguogameshow.FGNativeHelper;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoGameShowDelegate;

/**
 * The host activity's ad facade. It creates the mediation with the activity, forwards the
 * lifecycle, shows and hides the placements of DGAdConstant, the native, X and exit ads through
 * NativeHelper, and the house ads through MeltenoGameShow. Mediation events go to the
 * ADSupportListener with the placement's token and the network's name, and to the
 * AdSupportListenerEx with an AdInfo.
 */
public class ADSupport {
    private static final String TAG = "ADSupport";

    /**
     * The facade of the last activity passed to getInstance; a different activity replaces it.
     */
    private static ADSupport sInstance;

    private final Activity mActivity;
    /**
     * Delayed requests post here; it starts on the main thread's looper.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ADSupportListener mListener;
    private AdSupportListenerEx mAdListener;
    /**
     * Banner area: getAdHeight reads it and the spread banner is drawn into it, so
     * setBannerContentLayout must run before either.
     */
    private RelativeLayout mBannerContentLayout;
    /** Set while the activity is paused: no full-screen ad is shown then. */
    private boolean mSuspended = false;

    /**
     * The host's last showBanner request: true after a show, false after a hide.
     */
    private boolean mBannerShown = false;
    /**
     * True while pauseADBanner has the banner hidden; it stops both the pending delayed show and
     * the spread banner.
     */
    private boolean mBannerPaused = false;
    /**
     * Edge of the last requested banner, reused by resumeADBanner and showSpreadBanner.
     */
    private boolean mBannerTop = false;
    /**
     * Delayed show not yet run; cleared by the runnable itself or by the next showBanner.
     */
    private Runnable mPendingBanner;
    private boolean mAutoSpreadBanner = false;
    private boolean mSpreadBannerShown = false;

    /**
     * Block banner placement last shown or resumed; pauseBbanner and resumeBbanner act on this
     * one.
     */
    private String mBbannerPlacement;
    private boolean mBbannerShown = false;
    private boolean mBbannerPaused = false;

    /**
     * Set only by pauseNativeAd, so resumeNativeAd() brings back only an ad that it hid.
     */
    private boolean mNativePaused = false;
    /**
     * True from the back press that opens the exit dialog until onCloseExit; while true, a back
     * press goes to the open dialog instead of opening it again.
     */
    private boolean mExitDialogShown = false;

    /**
     * An ad as the listeners see it: the mediation's DGAdInfo with its type and network as
     * strings.
     */
    public static class AdInfo {
        /**
         * Every getter reads this info when it is called.
         */
        private final DGAdInfo mInfo;

        /**
         * Package-private: only code in this package creates these, and the listeners receive
         * them.
         */
        AdInfo(DGAdInfo info) {
            mInfo = info;
        }

        public String getAdType() {
            return mInfo.getAdType().toString();
        }

        public String getPlatform() {
            return mInfo.getPlatform().toString();
        }

        public String getNetworkPlacementId() {
            return mInfo.getNetworkPlacementId();
        }

        public String getCurrency() {
            return mInfo.getCurrency();
        }

        public double getPrice() {
            return mInfo.getPrice();
        }

        public String getTransactionId() {
            return mInfo.getTransactionId();
        }

        public boolean isBanner() {
            return mInfo.getAdType().isBanner();
        }

        /**
         * Only the exact Interstitial type counts, while isBanner, isRewardedAd and isFullScreenAd
         * ask the type itself.
         */
        public boolean isInterstitialAd() {
            return mInfo.getAdType() == DGAdType.Interstitial;
        }

        public boolean isRewardedAd() {
            return mInfo.getAdType().isRewardedAd();
        }

        public boolean isFullScreenAd() {
            return mInfo.getAdType().isFullScreenAd();
        }

        public boolean isHighGradeAd() {
            return mInfo.getGrade() == DGAdCacheGroupGrade.High;
        }

        public boolean isFacebookAd() {
            return mInfo.getPlatform() == DGAdPlatform.Facebook;
        }
    }

    /**
     * One instance per activity: a new activity gets a new facade, and the mediation is created
     * with it. The mediation launches only when loadEcpm asks for it.
     */
    public static synchronized ADSupport getInstance(Activity activity) {
        // Compared by identity, so a recreated activity gets a new facade and a new mediation
        // onCreate; listeners and layout set on the old facade are not carried over and must be
        // set again.
        if (sInstance == null || sInstance.mActivity != activity) {
            sInstance = new ADSupport(activity);
        }
        return sInstance;
    }

    private ADSupport(Activity activity) {
        mActivity = activity;
        DGAdMediationManager manager = DGAdMediationManager.getInstance();
        // Auto launch is switched off before onCreate, which leaves the launch to loadEcpm.
        manager.setAutoLaunch(false);
        manager.setListener(mMediationListener);
        manager.onCreate(activity, null);
        // The newest facade's listener is the one handed to NativeHelper, so exit-dialog and close
        // events reach that facade.
        NativeHelper.getInstance().setListener(mNativeListener);
    }

    public void setGameHandle(Handler handler) {
        // Only later requests use the new handler; a runnable already posted stays on the handler
        // it was posted to.
        mHandler = handler;
    }

    public void setBannerContentLayout(RelativeLayout layout) {
        mBannerContentLayout = layout;
        // The mediation gets the layout's parent as its content view, so the layout should already
        // have a parent; otherwise null is passed.
        DGAdMediationManager.getInstance().setContentView((View) layout.getParent());
    }

    public void setADSupportListener(ADSupportListener listener) {
        mListener = listener;
    }

    public void setAdListener(AdSupportListenerEx listener) {
        mAdListener = listener;
    }

    /** Launches the mediation: placements are built and start caching. */
    public void loadEcpm() {
        DGAdMediationManager.getInstance().launch();
    }

    // ----------------------------------------------------------------------------- lifecycle

    public void onStart() {
        DGAdMediationManager.getInstance().onStart(mActivity);
    }

    public void onRestart() {
        DGAdMediationManager.getInstance().onRestart(mActivity);
    }

    public void onPause() {
        DGAdMediationManager.getInstance().onPause(mActivity);
    }

    public void setSuspend(boolean suspend) {
        // onResume clears this flag, but onPause never sets it: only the host's call marks the
        // activity suspended.
        mSuspended = suspend;
    }

    public void onResume() {
        // Cleared so that full-screen ads can show again once the activity is back.
        mSuspended = false;
        DGAdMediationManager.getInstance().onResume(mActivity);
    }

    public void onStop() {
        DGAdMediationManager.getInstance().onStop(mActivity);
    }

    public void onDestroy() {
        DGAdMediationManager.getInstance().onDestroy(mActivity);
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * A network's own screen may take the back press first. Then, when an exit ad is cached, the
     * exit dialog with the ad opens (or, when open, closes as a cancel) and the press is consumed.
     */
    public boolean onBackPressed() {
        // When the mediation takes the press, the exit dialog is neither opened nor closed.
        if (DGAdMediationManager.getInstance().onBackPressed(mActivity)) {
            return true;
        }
        if (mExitDialogShown) {
            // A press while the dialog is open is always consumed here, so the activity's default
            // back handling never runs.
            NativeHelper.showExitNativeDlg(NativeHelper.nativeXTheme, null);
            return true;
        }
        if (NativeHelper.hasNativeAdExit()) {
            // Everything on the screen is paused before the dialog opens; onCloseExit does not
            // resume any of it, so the host must.
            pauseADBanner();
            pauseNativeAd();
            pauseBbanner();
            mExitDialogShown = true;
            NativeHelper.showExitNativeDlg(NativeHelper.nativeXTheme, null);
            return true;
        }
        // No exit ad: the host's own back handling runs.
        return false;
    }

    // -------------------------------------------------------------------------------- banner

    /**
     * Shows the banner (at the top or the bottom) after delayTime seconds, or hides it at once.
     * A non-empty key becomes the banner's token. Returns the banner's height in pixels while it
     * shows, else 0.
     */
    public float showBanner(float delayTime, boolean show, final boolean top, int position, String adId, String key) {
        // A newer request cancels the pending delayed show, so only the latest delay and edge
        // count.
        if (mPendingBanner != null) {
            mHandler.removeCallbacks(mPendingBanner);
            mPendingBanner = null;
        }
        // Each show or hide request starts unpaused.
        mBannerPaused = false;
        mBannerShown = show;
        if (!show) {
            hideSpreadBanner();
            DGAdMediationManager.getInstance().hidePlacement(DGAdConstant.PLACEMENT_BANNER);
            return 0;
        }
        // A null or empty key leaves the previous banner token in place.
        if (!TextUtils.isEmpty(key)) {
            DGAdMediationManager.getInstance().setToken(DGAdConstant.PLACEMENT_BANNER, key);
        }
        mBannerTop = top;
        mPendingBanner = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a later showBanner finds nothing pending to remove.
                mPendingBanner = null;
                // Paused meanwhile: resumeADBanner shows it.
                if (!mBannerPaused) {
                    DGAdMediationManager.getInstance().showBanner(DGAdConstant.PLACEMENT_BANNER, top, false);
                }
            }
        };
        // Seconds to milliseconds: 1.5 gives 1500; the cast truncates, so 0.0005 gives 0 and the
        // show runs on the next message loop.
        mHandler.postDelayed(mPendingBanner, (long) (delayTime * 1000));
        // The height is returned at once, before the delayed banner appears.
        return getAdHeight();
    }

    /** The height in pixels of the banner area. */
    public float getAdHeight() {
        // This is the layout params height, not the measured height, so MATCH_PARENT and
        // WRAP_CONTENT come back as -1 and -2.
        return mBannerContentLayout.getLayoutParams().height;
    }

    /** Takes a shown (or about to show) banner off the screen until resumeADBanner. */
    public void pauseADBanner() {
        // Pauses only when the host asked for the banner; a banner still pending counts too, and
        // its runnable then skips the show.
        if (mBannerShown && !mBannerPaused) {
            mBannerPaused = true;
            hideSpreadBanner();
            DGAdMediationManager.getInstance().hidePlacement(DGAdConstant.PLACEMENT_BANNER);
        }
    }

    public void resumeADBanner() {
        if (mBannerPaused) {
            mBannerPaused = false;
            // Shows at once at the stored edge; the delay of the original request is not used
            // again.
            DGAdMediationManager.getInstance().showBanner(DGAdConstant.PLACEMENT_BANNER, mBannerTop, false);
        }
    }

    /**
     * With auto spread on, the house banner fills the banner area (the banner content layout)
     * while the mediation banner has no ad, until the mediation banner refreshes.
     */
    public void setAutoSpreadBanner(boolean autoSpread) {
        mAutoSpreadBanner = autoSpread;
    }

    private void showSpreadBanner() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBannerContentLayout.getLayoutParams();
        // Anchors the layout to the banner's edge: for a top banner the bottom rule is removed and
        // the top rule added, and the reverse for a bottom banner.
        lp.removeRule(mBannerTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(mBannerTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBannerContentLayout.setLayoutParams(lp);
        // Records whether the house banner really showed, so hideSpreadBanner acts only when it is
        // up and the next refresh failure can try again.
        mSpreadBannerShown = MeltenoGameShow.showBanner(mBannerContentLayout, DGAdConstant.PLACEMENT_BANNER);
    }

    private void hideSpreadBanner() {
        if (mSpreadBannerShown) {
            mSpreadBannerShown = false;
            MeltenoGameShow.hideBanner();
        }
    }

    // --------------------------------------------------------------------------- full screen

    private static String orDefault(String placement, String def) {
        // Null and empty names both fall back to def; any other name is kept as given.
        return TextUtils.isEmpty(placement) ? def : placement;
    }

    /**
     * Shows a cached interstitial (placement empty: fullscreen_0) under the token; the banner,
     * native and bbanner pause until the host resumes them when it is dismissed.
     */
    public boolean showGameInterstitialAd(String token, String placement) {
        placement = orDefault(placement, DGAdConstant.PLACEMENT_INTERSTITIAL);
        // When suspended or with no cached ad, this returns false before anything is paused, so
        // the ads on the screen stay.
        if (mSuspended || !DGAdMediationManager.getInstance().hasCached(placement)) {
            return false;
        }
        // The token goes on the placement before the show; tokenOf later reads the top of the
        // placement's tokens for the relayed events.
        DGAdMediationManager.getInstance().setToken(placement, token);
        // Pausing happens only once a show is certain; nothing here resumes these ads, so the host
        // does that after the dismiss event.
        pauseADBanner();
        pauseNativeAd();
        pauseBbanner();
        DGAdMediationManager.getInstance().showPlacement(placement);
        return true;
    }

    public boolean isGameInterstitialAdReady(String placement) {
        return DGAdMediationManager.getInstance().hasCached(orDefault(placement, DGAdConstant.PLACEMENT_INTERSTITIAL));
    }

    /** Shows only an ad of the networks in the platforms mask (DGAdPlatform bits). */
    public boolean showAdWithPlatforms(String token, String placement, long platforms) {
        placement = orDefault(placement, DGAdConstant.PLACEMENT_INTERSTITIAL);
        // The same platforms mask goes to the check and to the show, so both look at the same
        // networks.
        if (mSuspended || !DGAdMediationManager.getInstance().hasCacheByPlatforms(placement, platforms)) {
            return false;
        }
        DGAdMediationManager.getInstance().setToken(placement, token);
        // Unlike showGameInterstitialAd, nothing on the screen is paused here.
        DGAdMediationManager.getInstance().showPlacementByPlatforms(placement, platforms);
        return true;
    }

    public boolean hasAdWithPlatforms(String placement, long platforms) {
        return DGAdMediationManager.getInstance().hasCacheByPlatforms(orDefault(placement, DGAdConstant.PLACEMENT_INTERSTITIAL), platforms);
    }

    /** The rewarded interstitial is the interstitial placement's ad. */
    public boolean showRewardedGameInterstitialAd() {
        return showGameInterstitialAd(null, DGAdConstant.PLACEMENT_INTERSTITIAL);
    }

    public boolean isGameRewardedInterstitialAdReady() {
        return isGameInterstitialAdReady(DGAdConstant.PLACEMENT_INTERSTITIAL);
    }

    public boolean isRewardVideoReady() {
        return DGAdMediationManager.getInstance().hasCached(DGAdConstant.PLACEMENT_REWARDEDVIDEO);
    }

    public void setRewardedVideoToken(String token) {
        DGAdMediationManager.getInstance().setToken(DGAdConstant.PLACEMENT_REWARDEDVIDEO, token);
    }

    public void showRewardVideo() {
        // No cache check and no pausing of other ads here, unlike the interstitial; a call while
        // suspended is dropped without notice.
        if (!mSuspended) {
            DGAdMediationManager.getInstance().showPlacement(DGAdConstant.PLACEMENT_REWARDEDVIDEO);
        }
    }

    // -------------------------------------------------------------------------------- native

    public boolean hasNativeAd() {
        return NativeHelper.hasNativeAd();
    }

    public boolean hasAdmobNativeAd() {
        return NativeHelper.hasAdmobNativeAd();
    }

    public void setNativeAdRect(float x, float y, float w, float h, boolean atBottom) {
        NativeHelper.setNativeAdRect(x, y, w, h, atBottom);
    }

    /** Shows a new native ad of the placement (empty: native_0) under the token eventName. */
    public void showNativeAd(String eventName, String placement) {
        if (!TextUtils.isEmpty(placement)) {
            // An empty placement leaves whatever native placement was set last.
            DGAdNativeHelper.setNativeAdPlacement(placement);
        }
        // A fresh show clears any pause, so a later resumeNativeAd() does nothing.
        mNativePaused = false;
        NativeHelper.showNativeAd(false, DGAdNativeHelper.nativeTheme, eventName);
    }

    public void hideNativeAd(boolean release) {
        // Clearing the pause here stops resumeNativeAd() from bringing back an ad the host hid.
        mNativePaused = false;
        NativeHelper.hideNativeAd(release);
    }

    public void doPresentAnimation(NativeHelper.NativeAnimation animation, long duration) {
        NativeHelper.doPresentAnimation(animation, duration);
    }

    /** Takes a showing native ad off the screen, keeping it for resumeNativeAd. */
    public void pauseNativeAd() {
        // Only an ad that is visible is paused, so a resume never shows an ad the host did not
        // show.
        if (!mNativePaused && NativeHelper.isNativeVisible()) {
            mNativePaused = true;
            NativeHelper.hideNativeAd(false);
        }
    }

    public void resumeNativeAd() {
        if (mNativePaused) {
            mNativePaused = false;
            NativeHelper.showNativeAd(true, DGAdNativeHelper.nativeTheme, null);
        }
    }

    /** Puts the kept native ad back on the screen, adding eventName to its tokens. */
    public void resumeNativeAd(String eventName) {
        // Unlike resumeNativeAd(), this shows the ad even when nothing was paused.
        mNativePaused = false;
        NativeHelper.showNativeAd(true, DGAdNativeHelper.nativeTheme, eventName);
    }

    // ---------------------------------------------------------------------- X ad, exit dialog

    public boolean hasNativeAdX() {
        return NativeHelper.hasNativeAdX();
    }

    /**
     * After delay seconds, shows the X native ad (the pause dialog) of the placement under the
     * token eventName. Without an ad the pause dialog closes at once.
     */
    public void showNativeAdX(final String eventName, final String placement, int delay) {
        // The runnable is not kept, so a pending X ad can't be cancelled; delay is in whole
        // seconds, for example 2 gives 2000 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The placement is set inside the delayed run, just before the check, so it holds
                // at the moment of the show.
                if (!TextUtils.isEmpty(placement)) {
                    NativeHelper.setNativeAdPlacementX(placement);
                }
                if (NativeHelper.hasNativeAdX()) {
                    NativeHelper.showNativeAdX(null, eventName);
                    if (mListener != null) mListener.onPauseDialogDidShow();
                } else {
                    // Without an X ad the host still gets the close event, so its pause flow can
                    // go on.
                    if (mListener != null) mListener.onPauseDialogDidClose();
                }
            }
        }, delay * 1000L);
    }

    /** Takes the exit dialog's ad off the screen while the pause dialog shows. */
    public void pauseExitDialog() {
        if (mExitDialogShown) {
            // Only the dialog's ad is hidden; the flag stays true, so resumeExitDialog can bring
            // the ad back.
            NativeHelper.hideNativeAdExit(false);
        }
    }

    public void resumeExitDialog() {
        if (mExitDialogShown) {
            NativeHelper.showNativeAdExit(true, NativeHelper.nativeXTheme, null);
        }
    }

    // ------------------------------------------------------------------------------- bbanner

    public boolean hasBbanner(String placement) {
        return DGAdMediationManager.getInstance().hasCached(orDefault(placement, DGAdConstant.PLACEMENT_BBANNER));
    }

    /** Shows the block banner of the placement in bound under the token. */
    public void showBbanner(String token, String placement, Rect bound, boolean isMatchBg) {
        // A new show moves pauseBbanner and resumeBbanner to this placement.
        mBbannerPlacement = orDefault(placement, DGAdConstant.PLACEMENT_BBANNER);
        mBbannerShown = true;
        mBbannerPaused = false;
        DGAdMediationManager.getInstance().setToken(mBbannerPlacement, token);
        DGAdMediationManager.getInstance().showBbanner(mBbannerPlacement, bound, isMatchBg);
    }

    /** Hides the block banner; isClose also drops its ad and tokens. */
    public void hideBbanner(String placement, boolean isClose) {
        placement = orDefault(placement, DGAdConstant.PLACEMENT_BBANNER);
        // Hiding any other placement leaves the remembered placement's flags as they are.
        if (placement.equals(mBbannerPlacement)) {
            mBbannerShown = false;
            mBbannerPaused = false;
        }
        DGAdMediationManager.getInstance().hideBbanner(placement, isClose);
    }

    /** Shows the block banner again where it was, under a new token when one is given. */
    public void resumeBbanner(String placement, String token) {
        mBbannerPlacement = orDefault(placement, DGAdConstant.PLACEMENT_BBANNER);
        mBbannerShown = true;
        mBbannerPaused = false;
        DGAdMediationManager.getInstance().resumeBbanner(mBbannerPlacement, token);
    }

    public void pauseBbanner() {
        // Called before full-screen ads and the exit dialog; the false argument, unlike the
        // isClose of a closing hide, keeps the ad and its tokens, so resumeBbanner can show it
        // again.
        if (mBbannerShown && !mBbannerPaused) {
            mBbannerPaused = true;
            DGAdMediationManager.getInstance().hideBbanner(mBbannerPlacement, false);
        }
    }

    public void resumeBbanner() {
        if (mBbannerPaused) {
            mBbannerPaused = false;
            DGAdMediationManager.getInstance().resumeBbanner(mBbannerPlacement);
        }
    }

    // ---------------------------------------------------------------------------- house ads

    public void loadMeltenoGameShow(MeltenoGameShowDelegate delegate) {
        // Sets the house ads' delegate.
        MeltenoGameShow.setDelegate(delegate);
        // The house native ad shows in the same parent layout as the mediation's ads.
        FGNativeHelper.setAdParentLayout(DGAdUtils.getAdParentLayout());
    }

    public boolean hasMeltenoInterstitial() {
        return MeltenoGameShow.hasInterstitial();
    }

    public void showMeltenoInterstitial(String spaceid) {
        MeltenoGameShow.showInterstitial(spaceid);
    }

    // -------------------------------------------------------------------------------- Tapjoy

    /** This build has no Tapjoy SDK: there are never rewards to show. */
    public boolean hasTapjoyRewards() {
        return false;
    }

    public void showTapjoyRewards() {
        Log.d(TAG, "showTapjoyRewards: no Tapjoy SDK");
    }

    // ----------------------------------------------------------------------- relayed events

    private static String tokenOf(DGAdPlacement placement, Object nativeAd) {
        // A native ad object supplies its own tokens; for null or any other object, the
        // placement's tokens are read.
        if (nativeAd instanceof DGAdNativeAd) {
            return ((DGAdNativeAd) nativeAd).getTokens().top();
        }
        return placement.getTokens().top();
    }

    /**
     * Each callback checks both listeners for null, because either one may never have been set.
     */
    private final DGAdMediationManager.DGAdMediationManagerListener mMediationListener = new DGAdMediationManager.DGAdMediationManagerListener() {
        @Override
        public void onAdMediationDidLaunch() {
            if (mListener != null) mListener.onAdMediationDidLaunch();
        }

        @Override
        public void onPlacementFilled(DGAdPlacement placement, DGAdInfo info) {
            // Fill events go only to ADSupportListener; AdSupportListenerEx hears impressions,
            // clicks, dismissals and rewards.
            if (mListener == null) return;
            // No native object comes with a fill event, so the placement's token is used.
            String token = tokenOf(placement, null);
            String platform = info.getPlatform().toString();
            // Banner and Hbanner share the banner callbacks; any other type is dropped.
            switch (placement.getAdtype()) {
                case Banner:
                case Hbanner:
                    mListener.onBannerDidLoad(token, platform);
                    break;
                case Bbanner:
                    mListener.onBbannerDidLoad(token, platform);
                    break;
                case Interstitial:
                    mListener.onInterstitialDidLoad(token, platform);
                    break;
                case RewardedVideo:
                    mListener.onVideoDidLoad(token, platform);
                    break;
                case Native:
                    mListener.onNativeDidLoad(token, platform);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object nativeAd) {
            if (mListener != null) {
                String token = tokenOf(placement, nativeAd);
                String platform = info.getPlatform().toString();
                switch (placement.getAdtype()) {
                    case Banner:
                    case Hbanner:
                        mListener.onBannerDidShow(token, platform);
                        break;
                    case Bbanner:
                        mListener.onBbannerDidShow(token, platform);
                        break;
                    case Interstitial:
                        mListener.onInterstitialDidShow(token, platform);
                        break;
                    case RewardedVideo:
                        mListener.onVideoDidShow(token, platform);
                        break;
                    case Native:
                        mListener.onNativeDidShow(token, platform);
                        break;
                    default:
                        break;
                }
            }
            // AdSupportListenerEx is told of every ad type, including those the switch drops, and
            // gets the placement name rather than the token.
            if (mAdListener != null) mAdListener.onAdImpression(placement.getPlacement(), new AdInfo(info));
        }

        @Override
        public void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object nativeAd) {
            if (mListener != null) {
                String token = tokenOf(placement, nativeAd);
                String platform = info.getPlatform().toString();
                switch (placement.getAdtype()) {
                    case Banner:
                    case Hbanner:
                        mListener.onBannerDidClick(token, platform);
                        break;
                    case Bbanner:
                        mListener.onBbannerDidClick(token, platform);
                        break;
                    case Interstitial:
                        mListener.onInterstitialDidClick(token, platform);
                        break;
                    case RewardedVideo:
                        mListener.onVideoDidClick(token, platform);
                        break;
                    case Native:
                        mListener.onNativeDidClick(token, platform);
                        break;
                    default:
                        break;
                }
            }
            if (mAdListener != null) mAdListener.onAdDidClick(placement.getPlacement(), new AdInfo(info));
        }

        @Override
        public void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info) {
            if (mListener != null) {
                String token = tokenOf(placement, null);
                String platform = info.getPlatform().toString();
                // Only interstitials and rewarded videos have dismiss callbacks; other types reach
                // only AdSupportListenerEx.
                if (placement.getAdtype() == DGAdType.Interstitial) {
                    mListener.onInterstitialDidDismiss(token, platform);
                } else if (placement.getAdtype() == DGAdType.RewardedVideo) {
                    mListener.onVideoDidClose(token, platform);
                }
            }
            if (mAdListener != null) mAdListener.onAdDidDismiss(placement.getPlacement(), new AdInfo(info));
        }

        @Override
        public void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info) {
            // Only rewarded video failures are relayed; for other types this event reaches no
            // listener.
            if (mListener != null && placement.getAdtype() == DGAdType.RewardedVideo) {
                mListener.onVideoDidFailToPlay(tokenOf(placement, null), info.getPlatform().toString());
            }
        }

        @Override
        public void onRewardedVideoPlayCompleted(DGAdPlacement placement, DGAdInfo info) {
            if (mListener != null) mListener.onVideoDidComplete(tokenOf(placement, null), info.getPlatform().toString());
            // The reward event goes to AdSupportListenerEx after the completion event.
            if (mAdListener != null) mAdListener.onAdRewarded(placement.getPlacement(), new AdInfo(info));
        }

        @Override
        public void onRewardedVideoDidFailToPlay(DGAdPlacement placement, DGAdInfo info) {
            if (mListener != null) mListener.onVideoDidFailToPlay(tokenOf(placement, null), info.getPlatform().toString());
        }

        @Override
        public void onBannerDidRefresh(DGAdPlacement placement, String platformId) {
            // A successful refresh of the main banner takes the house banner down; an Hbanner
            // refresh does not.
            if (placement.getAdtype() == DGAdType.Banner) {
                hideSpreadBanner();
            }
        }

        @Override
        public void onBannerDidFailToRefresh(DGAdPlacement placement, String platformId) {
            // The spread banner shows only when auto spread is on, the host asked for the banner,
            // it is not paused and the house banner is not already up; a paused banner whose
            // refresh fails shows nothing.
            if (placement.getAdtype() == DGAdType.Banner && mAutoSpreadBanner && mBannerShown
                    && !mBannerPaused && !mSpreadBannerShown) {
                showSpreadBanner();
            }
        }
    };

    private final NativeHelperListener mNativeListener = new NativeHelperListener() {
        /** cancel: "no" or a second back press; otherwise "yes": the player quits. */
        @Override
        public void onCloseExit(boolean cancel) {
            // Cleared either way, so the next back press can open the dialog again.
            mExitDialogShown = false;
            if (cancel) {
                if (mListener != null) mListener.onExitDialogDidCancel();
            } else {
                // A confirm finishes the activity; the paused ads are left as they are.
                mActivity.finish();
            }
        }

        @Override
        public void onCloseNative(DGAdNativeHelper.NativeAd ad) {
            // Identity check against the X ad: only its close counts as the pause dialog closing,
            // and other native closes are ignored.
            if (ad == NativeHelper.getNativeAdX()) {
                if (mListener != null) mListener.onPauseDialogDidClose();
            }
        }

        // Closes of the house native ad are ignored.
        @Override
        public void onCloseNative(FGNativeAd ad) {
        }
    };
}
