/*
 * Drives the mediation manager end to end under Robolectric against Google Mobile Ads, with one
 * test per ad format and one for a two-network waterfall. Each test resets shared state in setUp,
 * then launches with a JSON config that usually lists a single network for the placement. It then
 * shows the placement and advances the main looper by a fixed number of milliseconds. Finally it
 * checks the views that were produced and the ordered event strings held by mEvents. Events are
 * compared as "kind:platformKey" strings, so each assertion names the platform key used in the
 * config.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.ixnotia.admediation.placement.DGAdNativePlacement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Google Mobile Ads ("adsense") through the manager, each placement listing only that network.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesNetworkTest {
    /**
     * Holds listener callbacks as strings in arrival order. JUnit builds a new test instance per
     * test, so events never carry over between tests.
     */
    private final AdEventRecorder mEvents = new AdEventRecorder();

    /**
     * Builds a one-placement config in unquoted-key JSON: the platform is the only country entry
     * at ecpm 2, one grade-1 strategy tries index 0, and queue_time is 100. For example,
     * placement("banner_0", "adsense_b", "{platform_id:'g-banner'}") gives
     * {'banner_0':{platforms:{adsense_b:{platform_id:'g-banner'}},countries:{all:[{platform:'adsense_b',ecpm:2}]},...}}.
     */
    static String placement(String name, String platformId, String info) {
        return "{'" + name + "':{platforms:{" + platformId + ":" + info + "},"
                + "countries:{all:[{platform:'" + platformId + "',ecpm:2}]},"
                + "strategies:[{grade:1,indexs:{all:[0]}}],options:{queue_time:100}}}";
    }

    /**
     * The listener is attached only after MediationTestSupport.launch has idled the looper, so
     * mEvents holds only what the manager reports from then on.
     */
    private DGAdMediationManager launch(String config) {
        MediationTestSupport.launch(config);
        DGAdMediationManager manager = DGAdMediationManager.getInstance();
        manager.setListener(mEvents);
        return manager;
    }

    /**
     * Robolectric keeps static singletons between tests, so they are cleared before each launch to
     * start the mediation from scratch.
     */
    @Before
    public void setUp() throws Exception {
        MediationTestSupport.reset();
    }

    @Test
    public void bannerLoadsAndShowsInTheBannerView() {
        DGAdMediationManager manager = launch(placement("banner_0", "adsense_b", "{platform_id:'g-banner'}"));
        manager.showBanner("banner_0", false, false);
        // Runs the main looper 100 ms forward so the posted load, fill and show callbacks execute.
        MediationTestSupport.idle(100);

        DGAdBannerPlacement banner = (DGAdBannerPlacement) manager.getPlacement("banner_0");
        // Once filled, the Google AdView sits as the first child of the placement's banner view.
        assertTrue(banner.getBannerView().getChildAt(0) instanceof AdView);
        // The exact list is compared, so the order refresh, filled, impression matters and any
        // extra event fails.
        assertEquals(Arrays.asList("refresh:adsense_b", "filled:adsense_b", "impression:adsense_b"), mEvents.events);
    }

    @Test
    public void interstitialCachesShowsAndIsDismissed() {
        DGAdMediationManager manager = launch(placement("fullscreen_0", "adsense_i", "{platform_id:'g-inter'}"));
        // Full-screen formats load during launch's idle, so the placement is already cached before
        // any show call.
        assertTrue(manager.hasCached("fullscreen_0"));

        manager.showPlacement("fullscreen_0");
        MediationTestSupport.idle(100);
        // Only events from the impression onward are compared. If no impression arrived, indexOf
        // gives -1 and subList throws, so the test still fails.
        assertEquals(Arrays.asList("impression:adsense_i", "dismissed:adsense_i"),
                mEvents.events.subList(mEvents.events.indexOf("impression:adsense_i"), mEvents.events.size()));
    }

    @Test
    public void rewardedVideoCachesShowsCompletesAndCloses() {
        DGAdMediationManager manager = launch(placement("rewardedvideo_0", "adsense_r", "{platform_id:'g-rv'}"));
        assertTrue(manager.hasCached("rewardedvideo_0"));

        manager.showPlacement("rewardedvideo_0");
        MediationTestSupport.idle(100);
        // For rewarded video, completed must come between the impression and the dismissal.
        assertEquals(Arrays.asList("impression:adsense_r", "completed:adsense_r", "dismissed:adsense_r"),
                mEvents.events.subList(mEvents.events.indexOf("impression:adsense_r"), mEvents.events.size()));
    }

    @Test
    public void nativeAdLoadsAndRendersItsAssets() throws Exception {
        DGAdMediationManager manager = launch(placement("native_0", "adsense_n", "{platform_id:'g-native'}"));
        // The icon is cached on a background thread before the ad is reported.
        MediationTestSupport.await(() -> manager.hasCached("native_0"));

        manager.showPlacement("native_0");
        MediationTestSupport.idle(100);
        // The rendered ad is the first child of the native placement's content layout. Its asset
        // views are looked up by the base module's ids.
        View adView = ((DGAdNativePlacement) manager.getPlacement("native_0")).getContentLayout().getChildAt(0);
        assertEquals("Test ad", ((TextView) adView.findViewById(R.id.native_title)).getText().toString());
        // The body text carries the unit id from the config, which ties the rendered ad to
        // platform_id g-native.
        assertEquals("Native ad for unit g-native", ((TextView) adView.findViewById(R.id.native_text)).getText().toString());
        assertEquals("Open", ((TextView) adView.findViewById(R.id.native_cta)).getText().toString());
        // A non-null drawable shows that the icon cached in the background was bound to the view.
        assertTrue(((ImageView) adView.findViewById(R.id.native_icon_image)).getDrawable() != null);
        assertTrue(mEvents.events.contains("impression:adsense_n"));
    }

    @Test
    public void noFillMovesTheWaterfallOn() {
        // Two networks share one strategy with indexs [0,1]: adsense_empty is listed first at ecpm
        // 3, and adsense_full second at 2. The later check that the impression comes from
        // adsense_full shows the waterfall reached the second entry.
        DGAdMediationManager manager = launch("{'fullscreen_0':{platforms:{adsense_empty:{platform_id:''},"
                + "adsense_full:{platform_id:'g-full'}},"
                + "countries:{all:[{platform:'adsense_empty',ecpm:3},{platform:'adsense_full',ecpm:2}]},"
                + "strategies:[{grade:1,indexs:{all:[0,1]},req_time:100}],options:{queue_time:100}}}");
        // A thousand milliseconds covers the first request, its req_time of 100 and the move to
        // the next entry.
        MediationTestSupport.idle(1000);

        assertTrue(manager.hasCached("fullscreen_0"));
        manager.showPlacement("fullscreen_0");
        MediationTestSupport.idle(100);
        assertTrue(mEvents.events.contains("impression:adsense_full"));
    }
}
