/*
 * Launches the Unity host activity through Start.launch and waits for the mediation to come up. It
 * then drives ad, consent, billing and config jobs through the static entry points the game calls,
 * such as UnityAd, UnitySta, UnityIap and the activity's own methods. Results are checked two
 * ways: through the UnityMessenger text that mGame captures and that sent() drains, and through
 * the visibility of views in the overlay that is the player's first child. setUp and tearDown
 * clear the static state that tests change, since it outlives a single test.
 */
package com.ixnotia.android.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dralerix.melteno.template.NativeHelper;
import com.fenrezo.SentToGame;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdNativeHelper;
import com.ixnotia.admediation.MediationTestSupport;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.lanvavo.diguogameshow.FGInterstitialActivity;
import com.lanvavo.diguogameshow.FGNativeAd;
import com.lanvavo.diguogameshow.FGNativeHelper;
import com.melteno.billing.DDIap;
import com.melteno.billing.UnityIap;
import com.unity3d.ads.UnityAds;
import com.zenbevio.melteno.ABTest;
import com.zenbevio.melteno.RemoteConfig;
import com.zenbevio.melteno.UnityAd;
import com.zenbevio.melteno.UnitySta;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * Each job from the started activity, called the way the game calls it, to the messages the
 * game gets (the Unity player stand-in prints them) and the views it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * Captures the messages sent to the game. Each sent() returns the text gathered since the
     * previous call, which is why tests call it once on its own to drop earlier output.
     */
    @Rule
    public final SentToGame mGame = new SentToGame();
    private UnityPlayerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Clears the mediation singletons left by the previous test before the next launch builds
        // new ones.
        MediationTestSupport.reset();
    }

    @After
    public void tearDown() {
        // Restores the attribution, revenue flag and completion state that some tests change,
        // since these are static and would otherwise leak into later tests.
        Adjust.setAttribution(null);
        UnitySta.setAdRevenueEnabled(false);
        UnityAds.setCompletionState(UnityAds.UnityAdsShowCompletionState.COMPLETED);
    }

    /** Starts the activity, waits for the IP query to fail and launch the mediation, and lets it fill its placements. */
    private void start() throws Exception {
        mActivity = Start.launch();
        // mInitedSdk is private, so it is read by reflection and polled until the activity has
        // started its SDKs. await fails the test if that never happens.
        Field inited = UnityPlayerActivity.class.getDeclaredField("mInitedSdk");
        inited.setAccessible(true);
        MediationTestSupport.await(() -> {
            try {
                return inited.getBoolean(mActivity);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Three more seconds of looper and clock time lets the placements fill.
        Start.run(3000);
        // Native ads cache their images on a background thread.
        DGAdMediationManager manager = DGAdMediationManager.getInstance();
        // Passes at once when the config has no native_0 placement, as when a test writes its own
        // ad config; otherwise it waits for the native images to be cached.
        MediationTestSupport.await(() -> manager.getPlacement("native_0") == null || manager.hasCached("native_0"));
    }

    /**
     * Formats one message as the game receives it. For example, ad("onBannerShown", "home",
     * "Adsense") gives UnityMessenger.onBannerShown({"token":"home","platform":"Adsense"})
     * followed by a newline.
     */
    private static String ad(String method, String token, String platform) {
        return "UnityMessenger." + method + "({\"token\":\"" + token + "\",\"platform\":\"" + platform + "\"})\n";
    }

    /** Stores a file as the online copy of the named config, which wins over the bundled one. */
    private static void writeFile(String name, String text) {
        // Must be called before start, because the configs are read during launch.
        DGAdFileHelper.writeFile(DGAdFileHelper.getFilePath(RuntimeEnvironment.getApplication(), name), text);
    }

    /** The index-th banner view of the mediation over the player, in the order they first showed. */
    private View shownBanner(int index) {
        ViewGroup overlay = (ViewGroup) mActivity.mUnityPlayer.getChildAt(0);
        for (int i = 0; i < overlay.getChildCount(); ++i) {
            // Only DGAdBannerView children decrement index, so index 1 returns the second banner
            // and other views are skipped. Null means the overlay holds fewer than index + 1
            // banners.
            if (overlay.getChildAt(i) instanceof DGAdBannerView && index-- == 0) {
                return overlay.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void startShowsThePlayerWithTheBannerAreaAndLaunchesTheMediation() throws Exception {
        start();
        // The Unity player is the root child of the activity's content view.
        assertEquals(mActivity.mUnityPlayer, ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0));
        ViewGroup overlay = (ViewGroup) mActivity.mUnityPlayer.getChildAt(0);
        // The overlay's first child is the banner area, with a layout height of 50.
        assertEquals(50, overlay.getChildAt(0).getLayoutParams().height);
        NotificationManager nm = mActivity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("default"));
        String sent = mGame.sent();
        // Both full-screen placements were loaded from Adsense during start and are reported with
        // an empty token.
        assertTrue(sent.contains(ad("onInterstitialLoaded", "", "Adsense")));
        assertTrue(sent.contains(ad("onRewardedVideoLoaded", "", "Adsense")));
    }

    @Test
    public void bannerShowsUnderTheTokenAndHides() throws Exception {
        start();
        // Drops the launch messages so the check below sees only this banner's output.
        mGame.sent();
        UnityAd.showBanner(false, "home");
        Start.run(3000);
        assertTrue(mGame.sent().contains(ad("onBannerShown", "home", "Adsense")));
        View banner = shownBanner(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner height reported to the game matches the banner area's height of 50.
        assertEquals(50f, UnityAd.getBannerHeight(), 0);
        UnityAd.hideBanner();
        Start.run(100);
        // Hiding keeps the view attached and makes it INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void interstitialsShowByPlacementAndByPlatformAndTheRewardedOneEndsWithVideoDismiss2Once() throws Exception {
        start();
        mGame.sent();
        // Revenue reporting is turned on so the impressions below reach UnitySta's revenue total
        // and the Firebase log.
        UnitySta.setAdRevenueEnabled(true);
        assertTrue(UnityAd.hasAd("fullscreen_0"));
        assertEquals(2, UnityAd.countAd(8));
        mActivity.setWillShowRewardInterstitial(true);
        // With the reward flag set, this show ends with videoDismiss(2) right after the dismiss
        // message, as the next assertion checks in order.
        assertTrue(mActivity.showGameRewardedInterstitialAd());
        Start.run(3000);
        assertTrue(mGame.sent().startsWith(ad("onInterstitialShown", "", "Adsense") + ad("onInterstitialDismissed", "", "Adsense") + "UnityMessenger.videoDismiss(2)\n"));

        UnityAd.showAd("fullscreen_0", "shop", 2);
        Start.run(10000);
        String sent = mGame.sent();
        // This show is reported from Facebook, not Adsense, under the token shop.
        assertTrue(sent.startsWith(ad("onInterstitialShown", "shop", "Facebook") + ad("onInterstitialDismissed", "shop", "Facebook")));
        // No videoDismiss follows this show, unlike the rewarded interstitial above.
        assertFalse(sent.contains("videoDismiss"));

        UnityAd.showInterstitialAd("fullscreen_0", "level");
        Start.run(3000);
        assertTrue(mGame.sent().startsWith(ad("onInterstitialShown", "level", "Adsense")));
        // the activity's ad listener hands each impression to the analytics, and UnitySta's listener to Firebase
        assertTrue(UnitySta.getAdRevenue() > 0);
        List<ShadowLog.LogItem> firebase = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The last FirebaseAnalytics log entry is taken as this impression. It must be an
        // ad_impression event carrying value 0.01 and Adsense as the platform.
        String impression = firebase.get(firebase.size() - 1).msg;
        assertTrue(impression, impression.startsWith("logEvent ad_impression ") && impression.contains("value=0.01,")
                && impression.contains("ad_platform=Adsense"));
    }

    @Test
    public void rewardedVideoEndsWithVideoDismiss1WhenCompletedAnd0WhenSkipped() throws Exception {
        // Replaces the ad config before start with a single Unity Ads rewarded placement. There is
        // no native_0 in it, which start's native wait allows.
        writeFile("DGAdConfig", "{rewardedvideo_0:{platforms:{unity_rv:{platform_game_id:'g',platform_zone_id:'rv'}},"
                + "countries:{all:[{platform:'unity_rv',ecpm:8}]},strategies:[{grade:1,indexs:{all:[0]}}],options:{queue_time:100}}}");
        start();
        mGame.sent();
        UnityAd.showRewardedVideo("coins");
        Start.run(3000);
        // A completed view sends completed, dismissed and then videoDismiss(1), in that order.
        assertTrue(mGame.sent().contains(ad("onRewardedVideoCompleted", "coins", "Unity") + ad("onRewardedVideoDismissed", "coins", "Unity") + "UnityMessenger.videoDismiss(1)\n"));
        // Ten seconds lets the placement reload before the second show.
        Start.run(10000);
        // The next show reports SKIPPED, and tearDown puts COMPLETED back.
        UnityAds.setCompletionState(UnityAds.UnityAdsShowCompletionState.SKIPPED);
        UnityAd.showRewardedVideo("lives");
        Start.run(3000);
        String sent = mGame.sent();
        // A skipped view sends only the dismissal, followed by videoDismiss(0).
        assertTrue(sent.contains(ad("onRewardedVideoDismissed", "lives", "Unity") + "UnityMessenger.videoDismiss(0)\n"));
        assertFalse(sent.contains("onRewardedVideoCompleted"));
    }

    @Test
    public void nativeAdShowsOverThePausedBannerAndHidingBringsTheBannerBack() throws Exception {
        start();
        UnityAd.showBanner(false, "home");
        Start.run(3000);
        mGame.sent();
        UnityAd.showNativeAd("native_0", "menu", 10, 20, 300, 250, false);
        Start.run(100);
        // Exactly one message arrives: the native show under the token menu.
        assertEquals(ad("onNativeAdShown", "menu", "Adsense"), mGame.sent());
        assertTrue(NativeHelper.isNativeVisible());
        // The banner that was showing is made INVISIBLE while the native ad covers it.
        assertEquals(View.INVISIBLE, shownBanner(0).getVisibility());
        mActivity.doPresentAnimation(NativeHelper.NativeAnimation.TOP, 15);
        Start.run(1000);
        // After a second of the present animation, the ad layout ends at translationY 0.
        assertEquals(0f, DGAdNativeHelper.getNativeAd().getAdLayout().getTranslationY(), 0f);
        UnityAd.hideNativeAd(false);
        Start.run(100);
        assertFalse(NativeHelper.isNativeVisible());
        // Hiding the native ad makes the paused banner VISIBLE again.
        assertEquals(View.VISIBLE, shownBanner(0).getVisibility());
    }

    @Test
    public void backPressOpensTheExitDialogWithTheNativeAdAndTheXAdClosesAsThePauseDialog() throws Exception {
        start();
        mActivity.onBackPressed();
        // A back press with ads loaded opens the exit dialog inside the activity. Clicking its no
        // view removes it again.
        View no = mActivity.findViewById(com.raldefen.android.common.R.id.no);
        assertNotNull(no);
        no.performClick();
        assertNull(mActivity.findViewById(com.raldefen.android.common.R.id.no));
        Start.run(10000);
        // Waits until native_0 is cached again after the exit dialog, before showing it as the X
        // ad.
        MediationTestSupport.await(() -> UnityAd.hasAd("native_0"));
        mGame.sent();

        mActivity.showNativeAdX("pause", "native_0", 0);
        Start.run(100);
        assertEquals(ad("onNativeAdShown", "pause", "Adsense"), mGame.sent());
        // The first ImageButton found depth-first in the X ad's layout is clicked, which sends
        // onNativeXDismissed with no arguments.
        find(NativeHelper.getNativeAdX().getAdLayout(), ImageButton.class).performClick();
        Start.run(100);
        assertEquals("UnityMessenger.onNativeXDismissed()\n", mGame.sent());
    }

    @Test
    public void bbannerShowsInItsFrameUnderTheTokenAndACloseHidesIt() throws Exception {
        start();
        mGame.sent();
        assertTrue(mActivity.hasBbanner("bbanner_0"));
        UnityAd.showBbanner("bbanner_0", "shop", 0, 100, 300, 250, false);
        Start.run(100);
        // The bbanner shows under its own token, separately from the main banner.
        assertEquals(ad("onBbannerShown", "shop", "Adsense"), mGame.sent());
        View bbanner = shownBanner(0);
        assertEquals(View.VISIBLE, bbanner.getVisibility());
        UnityAd.hideBbanner("bbanner_0", true);
        Start.run(100);
        // hideBbanner leaves the view attached but INVISIBLE.
        assertEquals(View.INVISIBLE, bbanner.getVisibility());
    }

    @Test
    public void consentInAGdprCountryIsAskedAndGranted() throws Exception {
        // Sets the SIM country to "de" before start, so the consent check treats the user as being
        // in a GDPR country.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        start();
        mGame.sent();
        assertTrue(UnityAd.needConsent());
        UnityAd.showConsent();
        Start.run(100);
        // Clicking content_bt in the consent dialog sends result 1, after which consent is no
        // longer needed.
        ShadowDialog.getLatestDialog().findViewById(com.ixnotia.admediation.base.R.id.content_bt).performClick();
        assertEquals("UnityMessenger.onConsentDismissWithResult(1)\n", mGame.sent());
        assertFalse(UnityAd.needConsent());
    }

    @Test
    public void houseInterstitialForANonOrganicInstallShowsAndReportsToTheGame() throws Exception {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Facebook Installs";
        // A non-organic attribution is set before start, so the house ads are set up; tearDown
        // clears it.
        Adjust.setAttribution(attribution);
        start();
        MediationTestSupport.await(mActivity::hasMeltenoInterstitial);
        mGame.sent();
        mActivity.showMeltenoInterstitial("level_end");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The house interstitial runs as its own activity, which the test builds from the intent
        // the app started.
        ActivityController<FGInterstitialActivity> house = Robolectric.buildActivity(FGInterstitialActivity.class, intent).setup();
        ViewGroup content = house.get().findViewById(com.lanvavo.diguogameshow.R.id.ScreenChartboostContentLayout);
        // Clicking the second-to-last child of the content layout sends interstitialDidClick.
        // Destroying the activity then sends interstitialDidClose.
        content.getChildAt(content.getChildCount() - 2).performClick();
        house.destroy();
        Start.run(100);
        assertEquals("UnityMessenger.interstitialDidShow(level_end)\nUnityMessenger.interstitialDidClick(level_end)\nUnityMessenger.interstitialDidClose()\n", mGame.sent());

        MediationTestSupport.await(FGNativeHelper::hasNative);
        FGNativeHelper.showNativeAd(false, "", "menu");
        FGNativeAd nativeAd = FGNativeHelper.getNativeAd();
        // The house native ad attaches to the same overlay as the mediation banners.
        assertEquals(mActivity.mUnityPlayer.getChildAt(0), nativeAd.getAdLayout().getParent());
        assertTrue(nativeAd.isVisible());
        // The title comes from the bundled catalogue, because the server query answers nothing.
        assertEquals("Puzzle Garden", ((TextView) nativeAd.getAdLayout().findViewById(com.lanvavo.diguogameshow.R.id.native_title)).getText().toString());
        FGNativeHelper.hideNativeAd(false);
        assertFalse(nativeAd.isVisible());
    }

    @Test
    public void backPressWithoutAnExitAdAsksToQuitAndOkSendsOnAppQuit() throws Exception {
        // Launches without waiting for the mediation, so no exit ad is ready and back press falls
        // back to a plain AlertDialog.
        mActivity = Start.launch();
        mActivity.onBackPressed();
        Start.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.run(100);
        assertTrue(mGame.sent().contains("UnityMessenger.onAppQuit()\n"));
    }

    @Test
    public void noAdsPurchaseHidesTheBannerAndTurnsOffAllButFullScreenAds() throws Exception {
        for (Class<?> c : new Class<?>[]{UnityIap.class, DDIap.class}) {
            Field instance = c.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            // Clears both billing singletons so that UnityIap.init below builds fresh ones for
            // this test.
            instance.set(null, null);
        }
        start();
        UnityAd.showBanner(false, "home");
        UnityAd.showBbanner("bbanner_0", "shop", 0, 100, 300, 250, false);
        UnityIap.init();
        Start.run(3000);
        View banner = shownBanner(0);
        View bbanner = shownBanner(1);
        assertEquals(View.VISIBLE, bbanner.getVisibility());
        assertTrue(UnityAd.hasAd("native_0"));
        // handed on as BillingManager hands on a purchase whose signature verified
        DDIap.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"no_ads\",\"purchaseTime\":1,"
                        + "\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "c2ln")));
        // Lets the purchase update of no_ads, with state 0 and acknowledged, reach the ad views.
        Start.run(100);
        assertTrue(UnityIap.isIAPNoAD());
        // After the no-ads purchase, both banners are INVISIBLE and native_0 reports no ad, while
        // fullscreen_0 still has one.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(View.INVISIBLE, bbanner.getVisibility());
        assertFalse(UnityAd.hasAd("native_0"));
        assertTrue(UnityAd.hasAd("fullscreen_0"));
    }

    @Test
    public void abTestReadsTheRemoteCodeFromTheAppConfig() throws Exception {
        // Written before start so the app config read at launch uses it. The value of since is
        // beyond int range, which checks that getLong keeps every digit.
        writeFile("gameshow_appconfig.json", "{\"game_function_settings\":{\"ab_code\":2,\"since\":1700000000123,\"rate\":0.1}}");
        start();
        assertEquals(2, ABTest.getRemoteCode());
        assertEquals(1700000000123L, RemoteConfig.getLong("since"));
        assertEquals(0.1, RemoteConfig.getDouble("rate"), 0);
    }

    /**
     * Searches depth-first in pre-order, checking the view itself before its children, and returns
     * the first match of the type or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
