/*
 * Launches configs through the manager and reads the results from two places: the recorder's event
 * list and the Robolectric log. In that log, BiddingKit and Audience Network classes write bid
 * notices and loads under their tags. The bid price is a static setting on FacebookBidder, set per
 * test and reset after each one. Banner tests match the winning notice's payload against the bid
 * the AdView loaded. The full-screen tests compare events from the impression on, and the last
 * test drives FacebookRewardedVideo directly with a proxy listener.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.ads.AdView;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Facebook Audience Network through the manager, each placement listing only that network. Its
 * banners are bid for first, through BiddingKit.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookNetworkTest {
    /**
     * Shared banner_0 config listing only facebook_b, built by GooglePlayServicesNetworkTest's
     * helper.
     */
    private static final String BANNER = GooglePlayServicesNetworkTest.placement("banner_0", "facebook_b",
            "{platform_app_id:'app',platform_placement_id:'fb-banner'}");
    private final AdEventRecorder mEvents = new AdEventRecorder();

    private DGAdMediationManager launch(String config) {
        MediationTestSupport.launch(config);
        DGAdMediationManager manager = DGAdMediationManager.getInstance();
        // The listener is set only after launch returns.
        manager.setListener(mEvents);
        return manager;
    }

    /** The messages logged under the tag, once the bid notices queued so far have run. */
    private static List<String> logs(String tag) throws Exception {
        // An empty task is queued behind the bid notices, and get() blocks until it has run. This
        // waits for the earlier notices as long as the executor runs tasks in the order they were
        // queued.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(queued);
        queued.get();
        List<String> messages = new ArrayList<>();
        // Each matching log item contributes its message, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Before
    public void setUp() throws Exception {
        MediationTestSupport.reset();
    }

    @After
    public void tearDown() {
        // The price is static and outlives the test, so it is set back to 0 for the next one.
        FacebookBidder.setBidPrice(0);
    }

    @Test
    public void bannerWinningItsBidLoadsWithThePayloadAndShows() throws Exception {
        // 250 cents beat the 2.0 eCPM floor of the placement's Facebook entry.
        FacebookBidder.setBidPrice(250);
        DGAdMediationManager manager = launch(BANNER);
        manager.showBanner("banner_0", false, false);
        MediationTestSupport.idle(100);

        List<String> notices = logs("BiddingKit");
        // The last notice belongs to this bid and reads "notifyWin " followed by the payload.
        String win = notices.get(notices.size() - 1);
        assertTrue(win, win.startsWith("notifyWin "));
        String payload = win.substring("notifyWin ".length());
        // The AdView's load must carry exactly the payload that won.
        assertTrue(logs("AudienceNetworkAds").contains("AdView loadAd placement=fb-banner bid=" + payload));
        DGAdBannerPlacement banner = (DGAdBannerPlacement) manager.getPlacement("banner_0");
        assertTrue(banner.getBannerView().getChildAt(0) instanceof AdView);
        // Facebook's banner reports filled before impression.
        assertEquals(Arrays.asList("refresh:facebook_b", "filled:facebook_b", "impression:facebook_b"), mEvents.events);
    }

    @Test
    public void bidBelowTheFloorIsToldItLostAndLoadsNothing() throws Exception {
        // 50 cents is under the 2.0 floor.
        FacebookBidder.setBidPrice(50);
        DGAdMediationManager manager = launch(BANNER);
        manager.showBanner("banner_0", false, false);
        MediationTestSupport.idle(100);

        List<String> notices = logs("BiddingKit");
        assertTrue(notices.get(notices.size() - 1).startsWith("notifyLoss "));
        for (String log : logs("AudienceNetworkAds")) {
            // No Audience Network load happens at all.
            assertTrue(log, !log.contains("loadAd"));
        }
        // Nothing reaches the listener, not even a refresh.
        assertEquals(new ArrayList<String>(), mEvents.events);
    }

    @Test
    public void interstitialCachesShowsAndIsDismissed() {
        DGAdMediationManager manager = launch(GooglePlayServicesNetworkTest.placement("fullscreen_0", "facebook_i",
                "{platform_placement_id:'fb-inter'}"));
        // Cached by the time launch returns, with no idle needed.
        assertTrue(manager.hasCached("fullscreen_0"));

        manager.showPlacement("fullscreen_0");
        MediationTestSupport.idle(100);
        // The sublist from the impression onward drops whatever the load reported before the show.
        // If the impression is missing, indexOf gives -1 and subList throws.
        assertEquals(Arrays.asList("impression:facebook_i", "dismissed:facebook_i"),
                mEvents.events.subList(mEvents.events.indexOf("impression:facebook_i"), mEvents.events.size()));
    }

    @Test
    public void rewardedVideoCachesShowsCompletesAndCloses() {
        DGAdMediationManager manager = launch(GooglePlayServicesNetworkTest.placement("rewardedvideo_0", "facebook_r",
                "{platform_placement_id:'fb-rv'}"));
        assertTrue(manager.hasCached("rewardedvideo_0"));

        manager.showPlacement("rewardedvideo_0");
        MediationTestSupport.idle(100);
        assertEquals(Arrays.asList("impression:facebook_r", "completed:facebook_r", "dismissed:facebook_r"),
                mEvents.events.subList(mEvents.events.indexOf("impression:facebook_r"), mEvents.events.size()));
    }

    @Test
    public void rewardedVideoShownAgainClosesWhenItsActivityGoesWithoutAClose() {
        List<String> calls = new ArrayList<>();
        DGAdRewardedVideoCustomEventListener listener = AdEventRecorder.calls(DGAdRewardedVideoCustomEventListener.class, calls);
        Map<String, Object> extras = Collections.<String, Object>singletonMap("platform_placement_id", "fb-rv");
        FacebookRewardedVideo video = new FacebookRewardedVideo();
        // Loaded with the application context, outside the manager.
        video.loadRewardedVideo(RuntimeEnvironment.getApplication(), listener, extras);
        MediationTestSupport.idle(100);
        video.show();
        MediationTestSupport.idle(100);
        // Loaded again on the same object after the first show.
        video.loadRewardedVideo(RuntimeEnvironment.getApplication(), listener, extras);
        MediationTestSupport.idle(100);
        video.show();
        // The activity goes away without a close from the ad, and the last call must still be
        // onRewardedVideoClosed.
        video.onRewardedVideoActivityDestroyed();
        assertEquals("onRewardedVideoClosed", calls.get(calls.size() - 1));
    }
}
