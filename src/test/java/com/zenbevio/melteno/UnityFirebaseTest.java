/*
 * Checks that the UnityFirebase calls the game makes appear as the lines logged under the
 * FirebaseAnalytics and FirebaseCrashlytics tags. It also checks that initFirebase forwards a
 * messaging push token to Adjust only when one exists. tearDown clears the messaging token so
 * later tests start without one.
 */
package com.zenbevio.melteno;

import static com.zenbevio.melteno.AnalyticsTestSupport.ad;
import static com.zenbevio.melteno.AnalyticsTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adjust.sdk.AdjustAttribution;
import com.dralerix.melteno.template.UnityFirebase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixnotia.admediation.type.DGAdType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnityFirebaseTest {

    @Before
    public void setUp() {
        AnalyticsTestSupport.setUp();
    }

    @After
    public void tearDown() {
        FirebaseMessaging.setToken(null);
    }

    @Test
    public void gameCallsReachAnalyticsAndCrashlytics() throws Exception {
        // The JSON parameters become a Bundle, so {"level":3} logs as level=3.
        UnityFirebase.analyticsLogEvent("level_up", "{\"level\":3}");
        UnityFirebase.setUserProperty("vip", "1");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.adid = "adid-1";
        attribution.network = "Ads";
        attribution.campaign = "";
        // The adid becomes the user id, and the network becomes both a user property and the
        // parameter of an adjust_attr event.
        UnityFirebase.setAttribution(attribution);
        // A price of 2.5 is logged as value 0.0025, the price divided by 1000, in USD, and the
        // ad_platform Adsense comes from the id adsense_1.
        UnityFirebase.logAdImpressionEvent(ad("adsense_1", DGAdType.Interstitial, 2.5, false));
        // The message is wrapped in a Throwable before it is recorded, as the logged text shows.
        UnityFirebase.recordException("boom");
        UnityFirebase.setCrashlyticsCustomKey("k", "v");

        // Empty attribution fields set no property.
        assertEquals(Arrays.asList("logEvent level_up Bundle[{level=3}]", "setUserProperty vip=1",
                "setUserId adid-1", "setUserProperty network=Ads", "logEvent adjust_attr Bundle[{network=Ads}]",
                "logEvent ad_impression Bundle[{ad_unit_name=null, value=0.0025, ad_format=Interstitial, "
                        + "currency=USD, ad_platform=Adsense}]"), logs("FirebaseAnalytics"));
        assertEquals(Arrays.asList("recordException java.lang.Throwable: boom", "setCustomKey k=v"),
                logs("FirebaseCrashlytics"));
    }

    @Test
    public void pushTokenGoesToAdjustOnlyWhenMessagingHasOne() {
        // With no token set, initialising and running the main looper sends nothing to Adjust.
        UnityFirebase.getInstance().initFirebase(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), logs("Adjust"));

        FirebaseMessaging.setToken("push-1");
        // Once a token exists, a second initFirebase is expected to pass it to Adjust.
        UnityFirebase.getInstance().initFirebase(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("setPushToken push-1"), logs("Adjust"));
    }
}
