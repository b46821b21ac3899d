/*
 * Checks that the SDK init helpers in Supports run their work once, and that the Play services
 * check passes without raising a dialog. The Google flag is replaced by reflection so the count
 * starts from zero in this test. Each init is called twice, and log lines are then counted by tag
 * through ShadowLog.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.ads.AudienceNetworkAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SupportsTest {
    /**
     * Counts the log entries under tag whose message equals msg exactly, so "initialize" must
     * match the whole message.
     */
    private static long count(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(msg)).count();
    }

    @Test
    public void sdksInitialiseOnceAndAvailablePlayServicesShowNoDialog() throws Exception {
        Field flag = Supports.class.getDeclaredField("sIsGooglePlayInitialized");
        flag.setAccessible(true);
        // A fresh AtomicBoolean(false) makes the Google init run again here even if an earlier
        // test already set the flag.
        flag.set(null, new AtomicBoolean(false));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Supports.checkGooglePlayInit(activity);
        Supports.checkGooglePlayInit(activity);
        Supports.checkFacebookInit(activity);
        Supports.checkFacebookInit(activity);

        assertEquals(1, count("MobileAds", "initialize"));
        // Audience Network may already be up from an earlier test of this process.
        assertTrue(AudienceNetworkAds.isInitialized(activity));
        // At most one rather than exactly one, because both calls here may find Audience Network
        // already running and log nothing.
        assertTrue(count("AudienceNetworkAds", "initialize") <= 1);
        assertTrue(Supports.checkGooglePlayServices(activity));
        // No alert dialog means the availability check raised no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
