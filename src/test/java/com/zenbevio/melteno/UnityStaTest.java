/*
 * Drives UnitySta's ad callbacks with ads built by AnalyticsTestSupport.ad. It checks the revenue
 * totalled per day, the Adjust event sent for each ad kind, and the counter events fired on Adjust
 * and Firebase once their thresholds are met. The second test backdates the stored
 * device_activate_time to step through the first three days.
 */
package com.zenbevio.melteno;

import static com.zenbevio.melteno.AnalyticsTestSupport.ad;
import static com.zenbevio.melteno.AnalyticsTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotia.admediation.type.DGAdType;
import com.raldefen.android.common.support.ADSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityStaTest {

    /**
     * One day in milliseconds, used to backdate the activation time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void setUp() {
        AnalyticsTestSupport.setUp();
        UnitySta.setAdRevenueEnabled(true);
    }

    @Test
    public void adEventsAddRevenueSendAdjustEventsByKindAndFireCounterEvents() throws Exception {
        UnitySta.onAppOpen();
        // Revenue is each price divided by 1000: (2 + 4 + 8) / 1000 gives the 0.014 asserted
        // below.
        ADSupport.AdInfo banner = ad("adsense_1", DGAdType.Banner, 2, false);
        ADSupport.AdInfo interstitial = ad("facebook_1", DGAdType.Interstitial, 4, true);
        ADSupport.AdInfo video = ad("facebook_2", DGAdType.RewardedVideo, 8, true);

        UnitySta.onAdImpressionEvent(banner, "banner_0");
        UnitySta.onAdImpressionEvent(interstitial, "fullscreen_0");
        UnitySta.onAdImpressionEvent(video, "rewardedvideo_0");
        UnitySta.onAdRewarded(video, "rewardedvideo_0");
        UnitySta.onAdDidDismiss(video, "rewardedvideo_0");

        // The rewarded video counts its revenue once, when rewarded.
        assertEquals(0.014, UnitySta.getAdRevenue(), 1e-9);
        assertEquals(0.014, UnitySta.getAdRevenueOnDay(0), 1e-9);
        // onAppOpen ran once, so today has one open.
        assertEquals(1, UnitySta.getAppOpenTimesDaily());
        // The second high-grade Facebook full-screen ad reaches each counter's first threshold.
        assertEquals(Arrays.asList("trackEvent token_ad_banner {}", "trackEvent token_ad_fs {}",
                "trackEvent token_ad_video {}", "trackEvent token_day1ha2 {}", "trackEvent token_day1fha2 {}",
                "trackEvent token_day1fa2 {}", "trackEvent token_day1a2 {}"), logs("Adjust"));
        // The same four counters reach Firebase as events without parameters, logged with a null
        // bundle.
        assertEquals(Arrays.asList("logEvent day1ha2 null", "logEvent day1fha2 null", "logEvent day1fa2 null",
                "logEvent day1a2 null"), logs("FirebaseAnalytics"));
        // The playing_ad_id key is set to an empty value at least once during these calls.
        assertTrue(logs("FirebaseCrashlytics").contains("setCustomKey playing_ad_id="));
    }

    @Test
    public void countersAndRevenueRollOverToTheSecondDayAndStopAfterIt() throws Exception {
        UnitySta.onAppOpen();
        // A low-grade Adsense interstitial priced 1 is worth 0.001 per impression, so two
        // impressions a day add 0.002.
        ADSupport.AdInfo interstitial = ad("adsense_1", DGAdType.Interstitial, 1, false);
        for (int day = 0; day < 3; day++) {
            // Backdating by day days plus one minute puts the elapsed time just past the day
            // boundary, so getAppOpenDays reads 0, 1 and 2.
            UserPrefs.setDoubleForKey("device_activate_time", System.currentTimeMillis() - day * DAY - 60000);
            assertEquals(day, UnitySta.getAppOpenDays());
            UnitySta.onAdImpressionEvent(interstitial, "fullscreen_0");
            UnitySta.onAdImpressionEvent(interstitial, "fullscreen_0");
        }

        // Days 0 and 1 each fire their a2 event. Day 2 fires none and keeps no per-day revenue,
        // yet the overall total still counts it: 0.002 × 3 = 0.006.
        assertEquals(Arrays.asList("logEvent day1a2 null", "logEvent day2a2 null"), logs("FirebaseAnalytics"));
        assertEquals(0.002, UnitySta.getAdRevenueOnDay(0), 1e-9);
        assertEquals(0.002, UnitySta.getAdRevenueOnDay(1), 1e-9);
        assertEquals(0.0, UnitySta.getAdRevenueOnDay(2), 1e-9);
        assertEquals(0.004, UnitySta.getAdRevenuesToDay(2), 1e-9);
        assertEquals(0.006, UnitySta.getAdRevenue(), 1e-9);
    }
}
