/*
 * Drives launches of the singleton manager from JSON configs and checks what the placements and
 * the Tencent test networks then do. The placement helper takes raw platform entries, country-row
 * items and one strategy, and wraps them in an all-countries row with queue_time 100. Loads are
 * observed through the static sLoads lists of TencentBanner and TencentInterstitial, which record
 * the requested platform_placement_id values in order. The test clock is moved with
 * MediationTestSupport.idle.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.ixnotia.admediation.placement.DGAdInterstitialPlacement;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.placement.DGAdRewardedVideoPlacement;
import com.ixnotia.admediation.type.DGAdType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DGAdMediationManagerTest {
    private static String placement(String name, String platforms, String countries, String strategy) {
        return "'" + name + "':{platforms:{" + platforms + "},countries:{all:[" + countries + "]},"
                + "strategies:[" + strategy + "],options:{queue_time:100}}";
    }

    @Before
    public void setUp() throws Exception {
        MediationTestSupport.reset();
    }

    @Test
    public void bundledConfigLaunchesEveryPlacementWithItsType() {
        // With a null config, the placements come from the bundled config.
        MediationTestSupport.launch(null);
        DGAdMediationManager manager = DGAdMediationManager.getInstance();
        Object[][] expected = {
                {"banner_0", DGAdType.Banner, DGAdBannerPlacement.class},
                {"hbanner_0", DGAdType.Hbanner, DGAdBannerPlacement.class},
                {"bbanner_0", DGAdType.Bbanner, DGAdBannerPlacement.class},
                {"fullscreen_0", DGAdType.Interstitial, DGAdInterstitialPlacement.class},
                {"rewardedvideo_0", DGAdType.RewardedVideo, DGAdRewardedVideoPlacement.class},
                {"native_0", DGAdType.Native, DGAdNativePlacement.class},
        };
        for (Object[] e : expected) {
            DGAdPlacement placement = manager.getPlacement((String) e[0]);
            // The placement name is the assertion message, so a failure says which placement was
            // wrong.
            assertEquals((String) e[0], e[1], placement.getAdtype());
            // Exact class match; the three banner types all use DGAdBannerPlacement.
            assertEquals((String) e[0], e[2], placement.getClass());
        }
    }

    @Test
    public void noAdsDefaultSetBeforeLaunchKeepsBannersOff() {
        DGAdMediationManager manager = DGAdMediationManager.getInstance();
        // Set before the launch, so it is in force as the placements start.
        manager.setNoAdDefault();
        MediationTestSupport.launch("{"
                + placement("banner_0", "tencent_b:{platform_placement_id:'b1'}",
                        "{platform:'tencent_b',ecpm:1}", "{grade:1,indexs:{all:[0]}}") + ","
                + placement("fullscreen_0", "tencent_i:{platform_placement_id:'i1'}",
                        "{platform:'tencent_i',ecpm:1}", "{grade:1,indexs:{all:[0]}}") + "}");

        manager.showBanner("banner_0", false, false);
        MediationTestSupport.idle(2000);

        // No banner load was requested, even after two seconds of test time.
        assertEquals(Collections.emptyList(), TencentBanner.sLoads);
        // The fullscreen placement still loaded and cached, so only banners are kept off.
        assertTrue(manager.hasCached("fullscreen_0"));
    }

    @Test
    public void placementWithoutCountriesLaunchesAndCachesNothing() {
        // Empty countries and empty strategies.
        MediationTestSupport.launch("{'fullscreen_0':{platforms:{tencent_i:{platform_placement_id:'i1'}},"
                + "countries:{},strategies:[],options:{}}}");
        assertFalse(DGAdMediationManager.getInstance().hasCached("fullscreen_0"));
        // Nothing was requested from the network either.
        assertEquals(Collections.emptyList(), TencentInterstitial.sLoads);
    }

    @Test
    public void secondRequestOfATypeAndPlatformWaitsUntilTheFirstDies() {
        // Both entries are Tencent interstitials, and the strategy lists them in index order 0
        // then 1.
        MediationTestSupport.launch("{" + placement("fullscreen_0",
                "tencent_1:{platform_placement_id:'slow1'},tencent_2:{platform_placement_id:'slow2'}",
                "{platform:'tencent_1',ecpm:2},{platform:'tencent_2',ecpm:1}",
                "{grade:1,indexs:{all:[0,1]},req_time:100}") + "}");
        // Only the first is requested at launch.
        assertEquals(Arrays.asList("slow1"), TencentInterstitial.sLoads);

        // The cache group gives a request 20 s before it is reported dead.
        MediationTestSupport.idle(16000);
        // At 16 s, slow2 is still held back by the pending slow1 despite req_time 100.
        assertEquals(Arrays.asList("slow1"), TencentInterstitial.sLoads);
        MediationTestSupport.idle(4000);
        // At 16 + 4 = 20 s the first request is reported dead, and slow2 is finally requested.
        assertEquals(Arrays.asList("slow1", "slow2"), TencentInterstitial.sLoads);
    }
}
