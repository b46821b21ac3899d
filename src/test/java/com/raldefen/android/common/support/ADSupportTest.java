package com.raldefen.android.common.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dralerix.melteno.template.NativeHelper;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdNativeHelper;
import com.ixnotia.admediation.MediationTestSupport;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.raldefen.android.common.R;
import com.zenbevio.melteno.UnityAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADSupportTest {
    private static final String NOWHERE = "http://127.0.0.1:1/";

    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;
    private RelativeLayout mBannerArea;
    private ADSupport mAds;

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
        DGAdFileHelper.writeFile(DGAdFileHelper.getFilePath(mActivity, "DGAdConfig"), "{" + String.join(",", placements) + "}");
        DGAdConfig.setURL(NOWHERE + "config.json");
        DGS3Devices.setURL(NOWHERE + "devices.json");

        RelativeLayout overlay = new RelativeLayout(mActivity);
        mActivity.setContentView(overlay);
        mBannerArea = new RelativeLayout(mActivity);
        mBannerArea.setLayoutParams(new RelativeLayout.LayoutParams(640, 100));
        overlay.addView(mBannerArea);

        mAds = ADSupport.getInstance(mActivity);
        mAds.setBannerContentLayout(mBannerArea);
        mAds.setADSupportListener((ADSupportListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ADSupportListener.class}, (proxy, method, args) -> {
                    mEvents.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
        mAds.setAdListener((AdSupportListenerEx) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AdSupportListenerEx.class}, (proxy, method, args) -> {
                    ADSupport.AdInfo info = (ADSupport.AdInfo) args[1];
                    mEvents.add(method.getName() + "[" + args[0] + ", " + info.getAdType() + ", " + info.getPlatform()
                            + ", " + info.getPrice() + "]");
                    return null;
                }));
        mAds.loadEcpm();
        MediationTestSupport.idle(3000);
    }

    private DGAdBannerView bannerView() {
        RelativeLayout parent = DGAdUtils.getAdParentLayout();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof DGAdBannerView) {
                return (DGAdBannerView) parent.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void bannerShowsPausesResumesAndHides() {
        start(placement("banner_0", "adsense_banner", "platform_id:'banner-unit'"));

        assertEquals(100, mAds.showBanner(2.0f, true, false, 0, "home", "home"), 0);
        MediationTestSupport.idle(3000);
        assertEquals(View.VISIBLE, bannerView().getVisibility());
        assertTrue(mEvents.contains("onBannerDidShow[home, Adsense]"));
        assertTrue(mEvents.contains("onAdImpression[banner_0, Banner, Adsense, 10.0]"));

        mAds.pauseADBanner();
        assertEquals(View.INVISIBLE, bannerView().getVisibility());
        mAds.resumeADBanner();
        assertEquals(View.VISIBLE, bannerView().getVisibility());

        assertEquals(0, mAds.showBanner(2.0f, false, false, 0, "", ""), 0);
        assertEquals(View.INVISIBLE, bannerView().getVisibility());
        // A resume after a hide leaves the banner hidden.
        mAds.resumeADBanner();
        assertEquals(View.INVISIBLE, bannerView().getVisibility());
    }

    @Test
    public void interstitialShowsWhenCachedAndReportsItsEvents() {
        start(placement("fullscreen_0", "adsense_fs", "platform_id:'fs-unit'"));
        assertTrue(mAds.isGameInterstitialAdReady("fullscreen_0"));
        assertTrue(UnityAd.hasAd("fullscreen_0"));
        assertEquals(1, UnityAd.countAd(8));
        mEvents.clear();

        // No full-screen ad shows while the activity is paused.
        mAds.setSuspend(true);
        assertFalse(mAds.showGameInterstitialAd("level1", "fullscreen_0"));
        mAds.onResume();
        UnityAd.enableAdPlacement("fullscreen_0", false);
        assertTrue(mAds.showGameInterstitialAd("level1", "fullscreen_0"));
        MediationTestSupport.idle(3000);

        assertEquals(Arrays.asList("onInterstitialDidShow[level1, Adsense]",
                "onAdImpression[fullscreen_0, Interstitial, Adsense, 10.0]",
                "onInterstitialDidDismiss[level1, Adsense]",
                "onAdDidDismiss[fullscreen_0, Interstitial, Adsense, 10.0]"), mEvents);
        // Disabled, the placement caches no new ad, so there is nothing more to show.
        assertFalse(mAds.isGameInterstitialAdReady("fullscreen_0"));
        assertFalse(mAds.showGameInterstitialAd("level2", "fullscreen_0"));
        UnityAd.enableAdPlacement("fullscreen_0", true);
        MediationTestSupport.idle(3000);
        assertTrue(mAds.isGameInterstitialAdReady("fullscreen_0"));
    }

    @Test
    public void rewardedVideoReportsCompletionBeforeClose() {
        start(placement("rewardedvideo_0", "unity_rv", "platform_game_id:'game',platform_zone_id:'rewardedVideo'"));
        // The first load only starts the SDK; the cache asks again a little later.
        MediationTestSupport.idle(15000);
        assertTrue(mAds.isRewardVideoReady());
        mEvents.clear();

        mAds.setRewardedVideoToken("coins");
        mAds.showRewardVideo();
        MediationTestSupport.idle(100);
        assertEquals(Arrays.asList("onVideoDidShow[coins, Unity]",
                "onAdImpression[rewardedvideo_0, RewardedVideo, Unity, 10.0]",
                "onVideoDidComplete[coins, Unity]",
                "onAdRewarded[rewardedvideo_0, RewardedVideo, Unity, 10.0]",
                "onVideoDidClose[coins, Unity]",
                "onAdDidDismiss[rewardedvideo_0, RewardedVideo, Unity, 10.0]"), mEvents);

    }

    @Test
    public void nativeAdShowsUnderItsTokenPausesResumesAndHides() throws Exception {
        start(placement("native_0", "adsense_native", "platform_id:'native-unit'"));
        waitForNativeAd();
        assertTrue(mAds.hasNativeAd());

        mAds.setNativeAdRect(0, 0, 600, 300, false);
        mAds.showNativeAd("menu", "native_0");
        MediationTestSupport.idle(1000);
        assertTrue(NativeHelper.isNativeVisible());
        assertTrue(mEvents.contains("onNativeDidShow[menu, Adsense]"));
        assertTrue(mEvents.contains("onAdImpression[native_0, Native, Adsense, 10.0]"));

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

    private View find(Class<? extends View> type, ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && child.getVisibility() == View.VISIBLE) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = find(type, (ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void nativeXAdIsThePauseDialogAndBackOpensTheExitDialog() throws Exception {
        start(placement("native_0", "adsense_native", "platform_id:'native-unit'"));
        waitForNativeAd();
        assertTrue(mAds.hasNativeAdX());

        mAds.showNativeAdX("pause", "native_0", 0);
        MediationTestSupport.idle(1000);
        assertTrue(mEvents.contains("onPauseDialogDidShow"));
        assertTrue(mEvents.contains("onNativeDidShow[pause, Adsense]"));
        View xLayout = DGAdUtils.getAdParentLayout().findViewById(R.id.ContentLayout);
        find(ImageButton.class, (ViewGroup) xLayout).performClick();
        assertTrue(mEvents.contains("onPauseDialogDidClose"));
        assertNull(DGAdUtils.getAdParentLayout().findViewById(R.id.ContentLayout));

        MediationTestSupport.idle(12000);
        waitForNativeAd();
        mEvents.clear();
        assertTrue(mAds.onBackPressed());
        MediationTestSupport.idle(1000);
        assertTrue(mEvents.contains("onAdImpression[native_0, Native, Adsense, 10.0]"));
        mEvents.clear();
        DGAdUtils.getAdParentLayout().findViewById(R.id.no).performClick();
        assertEquals(Arrays.asList("onExitDialogDidCancel"), mEvents);
        assertNull(DGAdUtils.getAdParentLayout().findViewById(R.id.no));

        MediationTestSupport.idle(12000);
        waitForNativeAd();
        assertTrue(mAds.onBackPressed());
        DGAdUtils.getAdParentLayout().findViewById(R.id.yes).performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void blockBannerShowsInItsFrameHidesAndResumes() {
        start(placement("bbanner_0", "adsense_bbanner", "platform_id:'bb-unit'"));
        assertTrue(mAds.hasBbanner("bbanner_0"));

        mAds.showBbanner("shop", "bbanner_0", new Rect(10, 20, 610, 520), false);
        MediationTestSupport.idle(1000);
        assertEquals(View.VISIBLE, bannerView().getVisibility());
        assertTrue(mEvents.contains("onBbannerDidShow[shop, Adsense]"));

        mAds.pauseBbanner();
        assertEquals(View.INVISIBLE, bannerView().getVisibility());
        mAds.resumeBbanner();
        assertEquals(View.VISIBLE, bannerView().getVisibility());

        mAds.hideBbanner("bbanner_0", false);
        assertEquals(View.INVISIBLE, bannerView().getVisibility());
        mEvents.clear();
        mAds.resumeBbanner("bbanner_0", "menu");
        MediationTestSupport.idle(1000);
        assertEquals(View.VISIBLE, bannerView().getVisibility());
    }

    @Test
    public void consentIsAskedInTheEuUntilRevoked() {
        start(placement("fullscreen_0", "adsense_fs", "platform_id:'fs-unit'"));
        DGAdUtils.setCountryCode("DE");
        assertTrue(UnityAd.needConsent());

        UnityAd.revokeConsent();
        MediationTestSupport.idle(100);
        assertFalse(UnityAd.needConsent());
        assertTrue(DGAdUtils.fallUnderGDPR());
    }
}
