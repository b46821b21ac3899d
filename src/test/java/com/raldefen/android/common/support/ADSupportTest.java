/*
 * Robolectric tests of ADSupport on a plain activity, with placements written as the local
 * DGAdConfig file and the config and device URLs at a loopback port where no test starts a server.
 * start builds the activity, writes the placements and puts a 640x100 banner area under an
 * overlay. It then creates the facade, hands it that area, calls loadEcpm and idles before any
 * show. setUp resets mediation state and nulls the native helpers' statics, which Robolectric
 * keeps between tests. Tests check visibility through bannerView and NativeHelper.isNativeVisible
 * across show, pause, resume and hide.
 */
package com.raldefen.android.common.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.dralerix.melteno.template.NativeHelper;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdNativeHelper;
import com.ixnotia.admediation.MediationTestSupport;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.zenbevio.melteno.UnityAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ADSupportTest {
    private static final String NOWHERE = "http://127.0.0.1:1/";

    private Activity mActivity;
    private RelativeLayout mBannerArea;
    private ADSupport mAds;

    /**
     * Builds one config entry with unquoted keys and single quotes: one platform with the given
     * IDs, the same platform for all countries at ecpm 10, one strategy with index 0, and a
     * queue_time of 100.
     */
    private static String placement(String name, String platform, String ids) {
        return "'" + name + "':{platforms:{" + platform + ":{" + ids + "}},countries:{all:[{platform:'" + platform
                + "',ecpm:10}]},strategies:[{grade:1,indexs:{all:[0]}}],options:{queue_time:100}}";
    }

    @Before
    public void setUp() throws Exception {
        MediationTestSupport.reset();
        // The native helpers keep their ads and layouts in statics, which Robolectric keeps
        // between tests.
        for (String name : new String[]{"mNativeAdX", "mNativeAdXLayout", "mNativeAdXInstance", "mExitLayout", "mNativeAdExit"}) {
            Field f = NativeHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // DGAdNativeHelper keeps its own static native ad, cleared for the same reason.
        Field f = DGAdNativeHelper.class.getDeclaredField("mNativeAd");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Native ads cache their images on a background thread before they count as loaded. */
    private void waitForNativeAd() throws InterruptedException {
        MediationTestSupport.await(mAds::hasNativeAd);
    }

    /** Starts the facade on a plain activity the way the host does, with the given placements. */
    private void start(String... placements) {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The placements are joined with commas inside one object and written before the facade is
        // created.
        DGAdFileHelper.writeFile(DGAdFileHelper.getFilePath(mActivity, "DGAdConfig"), "{" + String.join(",", placements) + "}");
        DGAdConfig.setURL(NOWHERE + "config.json");
        DGS3Devices.setURL(NOWHERE + "devices.json");

        RelativeLayout overlay = new RelativeLayout(mActivity);
        mActivity.setContentView(overlay);
        mBannerArea = new RelativeLayout(mActivity);
        // A fixed 640x100 size for the banner area inside the overlay.
        mBannerArea.setLayoutParams(new RelativeLayout.LayoutParams(640, 100));
        overlay.addView(mBannerArea);

        mAds = ADSupport.getInstance(mActivity);
        mAds.setBannerContentLayout(mBannerArea);
        mAds.loadEcpm();
        // Lets the loads started by loadEcpm finish before a test shows anything.
        MediationTestSupport.idle(3000);
    }

    private DGAdBannerView bannerView() {
        // Banner views sit in the ad parent layout; this returns the first DGAdBannerView child,
        // or null.
        RelativeLayout parent = DGAdUtils.getAdParentLayout();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof DGAdBannerView) {
                return (DGAdBannerView) parent.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void bannerHiddenByTheGameStaysHiddenOnResume() {
        start(placement("banner_0", "adsense_banner", "platform_id:'banner-unit'"));
        mAds.showBanner(2.0f, true, false, 0, "home", "home");
        MediationTestSupport.idle(3000);
        assertEquals(View.VISIBLE, bannerView().getVisibility());

        // Hiding returns 0 and makes the banner invisible; it is not detached.
        assertEquals(0, mAds.showBanner(2.0f, false, false, 0, "", ""), 0);
        assertEquals(View.INVISIBLE, bannerView().getVisibility());
        // A resume does not undo the game's hide.
        mAds.resumeADBanner();
        assertEquals(View.INVISIBLE, bannerView().getVisibility());
    }

    @Test
    public void interstitialWaitsForTheResumeAndADisabledPlacementCachesNoNewAd() {
        start(placement("fullscreen_0", "adsense_fs", "platform_id:'fs-unit'"));
        // The load at start has already cached an ad for the placement.
        assertTrue(mAds.isGameInterstitialAdReady("fullscreen_0"));

        // No full-screen ad shows while the activity is paused.
        mAds.setSuspend(true);
        assertFalse(mAds.showGameInterstitialAd("level1", "fullscreen_0"));
        // After the resume, the ad cached before the placement was disabled can still be shown.
        mAds.onResume();
        UnityAd.enableAdPlacement("fullscreen_0", false);
        assertTrue(mAds.showGameInterstitialAd("level1", "fullscreen_0"));
        MediationTestSupport.idle(3000);

        // Disabled, the placement caches no new ad, so there is nothing more to show.
        assertFalse(mAds.isGameInterstitialAdReady("fullscreen_0"));
        assertFalse(mAds.showGameInterstitialAd("level2", "fullscreen_0"));
        UnityAd.enableAdPlacement("fullscreen_0", true);
        // Re-enabled, the placement caches a new ad again.
        MediationTestSupport.idle(3000);
        assertTrue(mAds.isGameInterstitialAdReady("fullscreen_0"));
    }

    @Test
    public void nativeAdPausesAndResumesButAHiddenOneStaysHidden() throws Exception {
        start(placement("native_0", "adsense_native", "platform_id:'native-unit'"));
        waitForNativeAd();
        // The rectangle is set before the show so the native ad is laid out in it.
        mAds.setNativeAdRect(0, 0, 600, 300, false);
        mAds.showNativeAd("menu", "native_0");
        MediationTestSupport.idle(1000);
        assertTrue(NativeHelper.isNativeVisible());

        // A pause hides the shown ad and a resume brings it back.
        mAds.pauseNativeAd();
        assertFalse(NativeHelper.isNativeVisible());
        mAds.resumeNativeAd();
        assertTrue(NativeHelper.isNativeVisible());

        mAds.hideNativeAd(true);
        assertFalse(NativeHelper.isNativeVisible());
        // Nothing was paused, so a resume leaves it hidden.
        mAds.resumeNativeAd();
        assertFalse(NativeHelper.isNativeVisible());
    }

    @Test
    public void exitDialogYesFinishesTheActivity() throws Exception {
        start(placement("native_0", "adsense_native", "platform_id:'native-unit'"));
        waitForNativeAd();
        // Back returns true, as the exit layout is shown in the ad parent; its yes button finishes
        // the activity.
        assertTrue(mAds.onBackPressed());
        DGAdUtils.getAdParentLayout().findViewById(com.raldefen.android.common.R.id.yes).performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void blockBannerPausesResumesAndComesBackUnderANewToken() {
        start(placement("bbanner_0", "adsense_bbanner", "platform_id:'bb-unit'"));
        // The block banner's bounds are 600 by 500, at 10,20.
        mAds.showBbanner("shop", "bbanner_0", new Rect(10, 20, 610, 520), false);
        MediationTestSupport.idle(1000);
        assertEquals(View.VISIBLE, bannerView().getVisibility());

        mAds.pauseBbanner();
        assertEquals(View.INVISIBLE, bannerView().getVisibility());
        mAds.resumeBbanner();
        assertEquals(View.VISIBLE, bannerView().getVisibility());

        // Unlike a pause, a hide is undone only by resumeBbanner with the placement and a new
        // token.
        mAds.hideBbanner("bbanner_0", false);
        assertEquals(View.INVISIBLE, bannerView().getVisibility());
        mAds.resumeBbanner("bbanner_0", "menu");
        MediationTestSupport.idle(1000);
        assertEquals(View.VISIBLE, bannerView().getVisibility());
    }

    @Test
    public void consentIsAskedInTheEuUntilRevoked() {
        start(placement("fullscreen_0", "adsense_fs", "platform_id:'fs-unit'"));
        // A German country code puts the user under GDPR, so consent is asked.
        DGAdUtils.setCountryCode("DE");
        assertTrue(UnityAd.needConsent());

        UnityAd.revokeConsent();
        MediationTestSupport.idle(100);
        // After a revoke consent is no longer asked, yet the country still falls under GDPR.
        assertFalse(UnityAd.needConsent());
        assertTrue(DGAdUtils.fallUnderGDPR());
    }
}
