package com.ixnotia.admediation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdTimerGroup;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.ixnotia.admediation.natives.DGAdNativeRendererRegistry;
import com.ixnotia.admediation.natives.GooglePlayServicesNative;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: clears the library's process-wide state, which Robolectric keeps between tests,
 * and launches mediation on an activity the way the host does.
 */
public class MediationTestSupport {
    /**
     * Port 1 on the loopback address has no server, so every query fails at once and the library
     * falls back to cached or bundled data.
     */
    private static final String NOWHERE = "http://127.0.0.1:1/";

    public static void reset() throws Exception {
        // Each pair names a class and one of its static fields. Nulling the field makes the next
        // getInstance or lookup build fresh state.
        Object[][] statics = {
                {DGAdMediationManager.class, "mInstance"}, {DGAdConfig.class, "sInstance"},
                {DGAdConfig.class, "sUrl"}, {DGS3Devices.class, "mInstance"}, {DGS3Devices.class, "sUrl"},
                {DGAdCacheDataBase.class, "mInstance"}, {DGAdRequestMgr.class, "sInstance"},
                {DGAdRequestMgr.class, "sBannerInstance"}, {DGAdBidRequestMgr.class, "mInstance"},
                {DGAdNetwork.class, "sInstance"}, {DGAdNativeRendererRegistry.class, "mInstance"},
                {DGAdTimerGroup.class, "sInstance"}, {DGAdRewardedVideoAdapter.class, "sAdapter"},
                {DGAdUtils.class, "sContext"}, {DGAdUtils.class, "sHandler"},
                {DGAdUtils.class, "sContentView"}, {DGAdUtils.class, "sAdParentLayout"},
                {DGAdUtils.class, "sCountryCode"}, {DGAdNativeHelper.class, "mNativeAd"},
        };
        for (Object[] s : statics) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            // The fields may be private, so access is forced.
            f.setAccessible(true);
            f.set(null, null);
        }
        // These maps are emptied in place because the class keeps its own reference to them.
        for (String name : new String[]{"sFailures", "sFrozenUntil"}) {
            Field f = DGAdAdapter.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        Field inUse = DGAdAdapter.class.getDeclaredField("sInUse");
        inUse.setAccessible(true);
        ((java.util.List<?>) inUse.get(null)).clear();
        // The Google native renderer is registered once per process, into the registry reset above.
        Field renderer = GooglePlayServicesNative.class.getDeclaredField("sIsRendererRegistered");
        renderer.setAccessible(true);
        renderer.set(null, false);
        // The test networks record loads in statics, so those records are cleared here too.
        TencentInterstitial.sLoads.clear();
        TencentInterstitial.sExpired.clear();
        TencentBanner.sLoads.clear();
    }

    /**
     * Starts mediation on a new activity. A non-null config is stored as the cached online copy,
     * which DGAdConfig prefers to the bundled default. The servers point at a closed local port.
     */
    public static Activity launch(String config) {
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (config != null) {
            // The file must be written before onCreate, which reads the config.
            DGAdFileHelper.writeFile(DGAdFileHelper.getFilePath(activity, "DGAdConfig"), config);
        }
        // Both URLs must be set before onCreate starts its queries.
        DGAdConfig.setURL(NOWHERE + "config.json");
        DGS3Devices.setURL(NOWHERE + "devices.json");
        DGAdMediationManager.getInstance().onCreate(activity, null);
        // This gives three seconds of looper time for the failed queries and the first loads.
        idle(3000);
        return activity;
    }

    /**
     * Lets background threads work while the main looper keeps pace with real time, until done
     * holds; fails after a deadline generous enough for a slow machine.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 60 s, written as 60_000_000_000 ns.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // The real sleep lets background threads run. idle(10) then advances the looper by the
            // same amount, so timeouts on the looper keep pace.
            Thread.sleep(10);
            idle(10);
        }
    }

    public static void idle(long ms) {
        // This advances the paused main looper's clock and runs the tasks that fall due. No real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
