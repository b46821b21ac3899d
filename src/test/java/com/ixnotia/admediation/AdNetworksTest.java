/*
 * Runs each ad network end to end through the singleton manager and checks the exact callback
 * sequence the recorder collects. The manager tests build a one-placement JSON config with
 * placement() and launch it through MediationTestSupport. They then advance the test clock with
 * idle() so queued loads and shows complete, and compare the recorder's list, which is cleared
 * just before the show. A second group calls single custom events directly, with proxy listeners
 * from AdEventRecorder.calls. The last group plays AdMob's part with AdmobSide, whose callbacks
 * write into the same mEvents list as the manager recorder.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.ixnotia.admediation.adapter.admob.AdmobAdapterMgr;
import com.ixnotia.admediation.adapter.admob.MopubCustomEvent;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAds;
import com.mopub.mobileads.MoPubView;
import com.unity3d.services.banners.BannerView;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Each network's jobs from DGAdMediationManager, with a config whose placement lists only that
 * network, through the custom event and the network's stand-in back to the manager's listener;
 * then the AdMob mediation bridges, called the way the AdMob SDK calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest {
    /**
     * The manager calls onAdMediationDidLaunch while launching. This override passes the
     * application context of the manager's activity to AdmobAdapterMgr, which initialises Unity
     * Ads from a fullscreen_0 unity_i entry in unityBanner and launchHost. Every other callback is
     * recorded as in AdEventRecorder.
     */
    private final AdEventRecorder mRecorder = new AdEventRecorder() {
        @Override
        public void onAdMediationDidLaunch() {
            // As the host activity does when mediation launches.
            AdmobAdapterMgr.onAdMediationDidLaunch(DGAdMediationManager.getInstance().getActivity().getApplicationContext());
        }
    };
    /**
     * This is an alias of the recorder's own list, so the helpers, the assertions and AdmobSide
     * all read and clear one list.
     */
    private final List<String> mEvents = mRecorder.events;

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton, so its state is reset before each test. The
        // listener is set before any launch, so launch-time callbacks reach the recorder too.
        MediationTestSupport.reset();
        DGAdMediationManager.getInstance().setListener(mRecorder);
    }

    /** A placement whose only platform entry is {@code platform}. */
    private static String placement(String placement, String platform, String extras) {
        // Example: placement("banner_0","mopub_b","platform_ad_unit_id:'unit-b'") yields
        // 'banner_0':{platforms:{mopub_b:{platform_ad_unit_id:'unit-b'}},countries:{all:[{platform:'mopub_b',ecpm:1}]},strategies:[{grade:1,indexs:{all:[0]}}],options:{queue_time:100}}.
        // The strategy's index 0 picks the one country row.
        return "'" + placement + "':{platforms:{" + platform + ":{" + extras + "}},"
                + "countries:{all:[{platform:'" + platform + "',ecpm:1}]},"
                + "strategies:[{grade:1,indexs:{all:[0]}}],options:{queue_time:100}}";
    }

    private void launch(String placement, String platform, String extras) {
        // Wraps the single entry in braces to make a whole config, so the manager has only that
        // one network to choose.
        MediationTestSupport.launch("{" + placement(placement, platform, extras) + "}");
    }

    /** Shows banner_0 and checks that the network's view is what the banner view holds. */
    private List<String> showBanner(Class<? extends View> viewClass) {
        // Cleared first so the returned list holds only what this show produces, not what the
        // launch reported.
        mEvents.clear();
        DGAdMediationManager manager = DGAdMediationManager.getInstance();
        manager.showBanner("banner_0", false, false);
        // Three seconds of test time let the banner load and report before its view is inspected.
        MediationTestSupport.idle(3000);
        // The first child of the banner view is the view the network put there. Its exact class is
        // compared, so a subclass would fail.
        assertEquals(viewClass, ((DGAdBannerPlacement) manager.getPlacement("banner_0")).getBannerView().getChildAt(0).getClass());
        // The live list is returned, so the caller's assertEquals sees it as it stands after the
        // idle.
        return mEvents;
    }

    private List<String> showFullScreen(String placement) {
        // A Unity Ads load made before its SDK is ready starts the SDK and fails; the waterfall
        // asks again 10 s later.
        MediationTestSupport.idle(15000);
        // Checked before the show so a missing cache fails here with a clear cause, rather than as
        // an empty event list.
        assertTrue(DGAdMediationManager.getInstance().hasCached(placement));
        // Cleared after caching, so whatever the load reported is left out of the compared
        // sequence.
        mEvents.clear();
        DGAdMediationManager.getInstance().showPlacement(placement);
        // One second covers the show and its close.
        MediationTestSupport.idle(1000);
        return mEvents;
    }

    @Test
    public void mopubInterstitial() {
        launch("fullscreen_0", "mopub_i", "platform_ad_unit_id:'unit-i'");
        // A shown interstitial yields exactly impression then dismissed; any extra or reordered
        // event fails the equality.
        assertEquals(Arrays.asList("impression:mopub_i", "dismissed:mopub_i"), showFullScreen("fullscreen_0"));
    }

    @Test
    public void mopubBanner() {
        launch("banner_0", "mopub_b", "platform_ad_unit_id:'unit-b'");
        // MoPub's banner reports refresh, then impression, then filled; Unity uses the same order,
        // while Fyber puts filled before impression.
        assertEquals(Arrays.asList("refresh:mopub_b", "impression:mopub_b", "filled:mopub_b"), showBanner(MoPubView.class));
    }

    @Test
    public void mopubRewardedVideo() {
        launch("rewardedvideo_0", "mopub_r", "platform_ad_unit_id:'unit-r'");
        // A rewarded video adds completed between impression and dismissed, so the reward is
        // reported before the close.
        assertEquals(Arrays.asList("impression:mopub_r", "completed:mopub_r", "dismissed:mopub_r"), showFullScreen("rewardedvideo_0"));
    }

    @Test
    public void unityBanner() {
        // The host's launch callback initialises Unity Ads from fullscreen_0's entry, so the
        // banner's first load finds it ready.
        MediationTestSupport.launch("{" + placement("banner_0", "unity_b", "platform_game_id:'game',platform_zone_id:'banner'")
                + "," + placement("fullscreen_0", "unity_i", "platform_game_id:'game',platform_zone_id:'video'") + "}");
        assertEquals(Arrays.asList("refresh:unity_b", "impression:unity_b", "filled:unity_b"), showBanner(BannerView.class));
    }

    @Test
    public void unityInterstitial() {
        launch("fullscreen_0", "unity_i", "platform_game_id:'game',platform_zone_id:'video'");
        assertEquals(Arrays.asList("impression:unity_i", "dismissed:unity_i"), showFullScreen("fullscreen_0"));
    }

    @Test
    public void unityRewardedVideo() {
        launch("rewardedvideo_0", "unity_r", "platform_game_id:'game',platform_zone_id:'rewardedVideo'");
        assertEquals(Arrays.asList("impression:unity_r", "completed:unity_r", "dismissed:unity_r"), showFullScreen("rewardedvideo_0"));
    }

    @Test
    public void vungleInterstitial() {
        launch("fullscreen_0", "vungle_i", "platform_app_id:'app',platform_placement_id:'vi'");
        assertEquals(Arrays.asList("impression:vungle_i", "dismissed:vungle_i"), showFullScreen("fullscreen_0"));
    }

    @Test
    public void vungleRewardedVideo() {
        launch("rewardedvideo_0", "vungle_r", "platform_app_id:'app',platform_placement_id:'vr'");
        assertEquals(Arrays.asList("impression:vungle_r", "completed:vungle_r", "dismissed:vungle_r"), showFullScreen("rewardedvideo_0"));
    }

    @Test
    public void fyberBanner() {
        launch("banner_0", "fyber_b", "platform_app_id:'app',platform_placement_id:'fb'");
        // Fyber's banner arrives in the banner view as a LinearLayout.
        assertEquals(Arrays.asList("refresh:fyber_b", "filled:fyber_b", "impression:fyber_b"), showBanner(LinearLayout.class));
    }

    @Test
    public void fyberInterstitial() {
        launch("fullscreen_0", "fyber_i", "platform_app_id:'app',platform_placement_id:'fi'");
        assertEquals(Arrays.asList("impression:fyber_i", "dismissed:fyber_i"), showFullScreen("fullscreen_0"));
    }

    @Test
    public void fyberRewardedVideo() {
        launch("rewardedvideo_0", "fyber_r", "platform_app_id:'app',platform_placement_id:'fr'");
        assertEquals(Arrays.asList("impression:fyber_r", "completed:fyber_r", "dismissed:fyber_r"), showFullScreen("rewardedvideo_0"));
    }

    @Test
    public void pangleFullScreenVideo() {
        // The Pangle entries use the toutiao_ platform ids and need an app id, an app name and a
        // slot id.
        launch("fullscreen_0", "toutiao_i", "platform_app_id:'app',platform_app_name:'game',platform_slot_id:'ti'");
        assertEquals(Arrays.asList("impression:toutiao_i", "dismissed:toutiao_i"), showFullScreen("fullscreen_0"));
    }

    @Test
    public void pangleRewardedVideo() {
        launch("rewardedvideo_0", "toutiao_r", "platform_app_id:'app',platform_app_name:'game',platform_slot_id:'tr'");
        assertEquals(Arrays.asList("impression:toutiao_r", "completed:toutiao_r", "dismissed:toutiao_r"), showFullScreen("rewardedvideo_0"));
    }

    @Test
    public void mopubRoutesCallbacksForAnIdOnlyItHolds() {
        List<String> calls = new ArrayList<>();
        // new String gives an id object distinct from the literal and from the one the show uses,
        // so the two ids are equal but not identical.
        DGMopub.getInstance().loadRewardedVideo(AdEventRecorder.calls(MoPubRewardedAdListener.class, calls), new String("unit-gc"));
        MediationTestSupport.idle(100);
        // The show drops the MoPub stand-in's hold on the id object the load was given.
        MoPubRewardedAds.showRewardedAd(new String("unit-gc"));
        // Collection here clears anything held only weakly. The callbacks that follow therefore
        // show whether DGMopub still routes to the load's listener without the MoPub side keeping
        // the id alive.
        System.gc();
        MediationTestSupport.idle(100);
        // The load's success and the whole playback, ending with closed, must reach the proxy
        // listener in this order.
        assertEquals(Arrays.asList("onRewardedAdLoadSuccess", "onRewardedAdStarted", "onRewardedAdCompleted", "onRewardedAdClosed"), calls);
    }

    @Test
    public void vungleListenersHearHowTheirAdsEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DGAdUtils.setContext(context);
        Map<String, Object> extras = DGAdUtils.jsonToMap(new JSONObject("{platform_app_id:'app',platform_placement_id:'v'}"));
        List<String> calls = new ArrayList<>();
        // A failed init fails the load queued behind it.
        Field state = VungleRouter.class.getDeclaredField("sInitState");
        state.setAccessible(true);
        state.set(null, state.getType().getEnumConstants()[0]);
        // The next init fails with this exception, and the load queued behind it reports
        // onRewardedVideoLoadFailure.
        Vungle.setInitError(new VungleException(3));
        new VungleRewardedVideo().loadRewardedVideo(context, AdEventRecorder.calls(DGAdRewardedVideoCustomEventListener.class, calls), extras);
        MediationTestSupport.idle(100);
        // Cleared so the later loads in this test initialise without error.
        Vungle.setInitError(null);
        // An older ad invalidated after a newer one took its placement leaves the newer one its load.
        VungleRewardedVideo older = new VungleRewardedVideo();
        // The older ad reports to a throwaway list, so only the newer ad's callbacks are counted.
        older.loadRewardedVideo(context, AdEventRecorder.calls(DGAdRewardedVideoCustomEventListener.class, new ArrayList<String>()), extras);
        MediationTestSupport.idle(100);
        // Same extras as the older ad, so both ads ask for placement 'v'.
        new VungleRewardedVideo().loadRewardedVideo(context, AdEventRecorder.calls(DGAdRewardedVideoCustomEventListener.class, calls), extras);
        // Invalidated before the idle, while the newer load is still pending; the newer ad must
        // still get its onRewardedVideoLoadSuccess.
        older.onInvalidate();
        MediationTestSupport.idle(100);
        // A playback error ends an interstitial's show.
        VungleInterstitial interstitial = new VungleInterstitial();
        interstitial.setAdListener(AdEventRecorder.calls(DGAdInterstitialCustomEventListener.class, calls));
        // Called directly, as the SDK would call it, with no show first; the error must end the
        // interstitial with onInterstitialDismissed.
        interstitial.onAdPlayError("v", new VungleException(10));
        // Three calls in all: the failed init's load failure, one success for the newer ad, and
        // the dismissal.
        assertEquals(Arrays.asList("onRewardedVideoLoadFailure", "onRewardedVideoLoadSuccess", "onInterstitialDismissed"), calls);
    }

    @Test
    public void pangleAdIsSpentByItsShow() throws Exception {
        // A created, started and resumed Activity serves as the utility context and as the context
        // for both loads.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DGAdUtils.setContext(activity);
        Map<String, Object> extras = DGAdUtils.jsonToMap(new JSONObject("{platform_app_id:'app',platform_app_name:'game',platform_slot_id:'t'}"));
        List<String> calls = new ArrayList<>();
        DGToutiaoInterstial interstitial = new DGToutiaoInterstial();
        DGToutiaoRewardedVideo video = new DGToutiaoRewardedVideo();
        interstitial.loadInterstitial(activity, AdEventRecorder.calls(DGAdInterstitialCustomEventListener.class, calls), extras);
        video.loadRewardedVideo(activity, AdEventRecorder.calls(DGAdRewardedVideoCustomEventListener.class, calls), extras);
        MediationTestSupport.idle(100);
        interstitial.showInterstitial();
        video.show();
        // After this idle, each ad has been shown once from its single load.
        MediationTestSupport.idle(100);
        // A second show without a new load finds no ad to show, and says so.
        calls.clear();
        interstitial.showInterstitial();
        video.show();
        // With nothing loaded, the interstitial reports the second show as a dismissal and the
        // video reports it as a playback error.
        assertEquals(Arrays.asList("onInterstitialDismissed", "onRewardedVideoPlaybackError"), calls);
    }

    /** Stands for AdMob's side of the mediation bridges: records what each bridge tells it. */
    private class AdmobSide implements CustomEventBannerListener, CustomEventInterstitialListener,
            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>, MediationRewardedAdCallback,
            InitializationCompleteCallback {
        /**
         * Set by onSuccess and used by the test to show the loaded rewarded ad; it stays null
         * until a load succeeds.
         */
        MediationRewardedAd mRewardedAd;

        @Override
        public void onAdLoaded(View view) {
            // Banner bridges hand over the network's view. It is recorded by simple class name so
            // the test can tell which network filled.
            mEvents.add("loaded " + view.getClass().getSimpleName());
        }

        @Override
        public void onAdLoaded() {
            mEvents.add("loaded");
        }

        @Override
        public void onAdFailedToLoad(AdError adError) {
            // Both failure overloads record the same "failed code" form.
            mEvents.add("failed " + adError.getCode());
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            mEvents.add("failed " + errorCode);
        }

        @Override
        public void onAdClicked() {
            mEvents.add("clicked");
        }

        @Override
        public void onAdOpened() {
            mEvents.add("opened");
        }

        @Override
        public void onAdLeftApplication() {
            mEvents.add("left");
        }

        @Override
        public void onAdClosed() {
            mEvents.add("closed");
        }

        @Override
        public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
            mEvents.add("loaded");
            mRewardedAd = ad;
            // Returning this makes the same object receive the rewarded ad's show callbacks, so
            // the load and the show land in one list.
            return this;
        }

        @Override
        public void onFailure(String error) {
            mEvents.add("failed " + error);
        }

        @Override
        public void onVideoStart() {
            mEvents.add("videoStart");
        }

        @Override
        public void onAdFailedToShow(String error) {
            mEvents.add("failedToShow " + error);
        }

        @Override
        public void reportAdClicked() {
            mEvents.add("clicked");
        }

        @Override
        public void onVideoComplete() {
            mEvents.add("videoComplete");
        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            mEvents.add("reward");
        }

        @Override
        public void onInitializationSucceeded() {
            mEvents.add("initialized");
        }
    }

    /** Starts mediation as the host does; its launch callback initialises Unity Ads from fullscreen_0. */
    private Activity launchHost() {
        // One unity_i fullscreen placement is enough, because the launch callback initialises
        // Unity Ads from it for the Unity bridge.
        MediationTestSupport.launch("{" + placement("fullscreen_0", "unity_i", "platform_game_id:'game',platform_zone_id:'video'") + "}");
        Activity activity = DGAdMediationManager.getInstance().getActivity();
        // Initialises the AdMob-side adapters against the launched activity.
        AdmobAdapterMgr.initializeAdapters(activity);
        // Cleared so that only the bridges' callbacks remain.
        mEvents.clear();
        return activity;
    }

    @Test
    public void admobBannerBridges() {
        Activity activity = launchHost();
        AdmobSide admob = new AdmobSide();
        // Each bridge gets its server parameter as a JSON string; the last two arguments are
        // passed as null.
        new com.ixnotia.admediation.adapter.admob.FyberBanner().requestBannerAd(activity, admob,
                "{platform_app_id:'app',platform_placement_id:'fb'}", AdSize.BANNER, null, null);
        new com.ixnotia.admediation.adapter.admob.UnityBanner().requestBannerAd(activity, admob,
                "{platform_game_id:'game',platform_zone_id:'banner'}", AdSize.BANNER, null, null);
        // The MoPub banner bridge reads its unit id from mp_banner_id, unlike the
        // platform_ad_unit_id key the other MoPub bridges use.
        new MopubCustomEvent().requestBannerAd(activity, admob, "{mp_banner_id:'unit-b'}", AdSize.BANNER, null, null);
        MediationTestSupport.idle(1000);
        // All three loads finish within one idle and report in request order.
        assertEquals(Arrays.asList("loaded LinearLayout", "loaded BannerView", "loaded MoPubView"), mEvents);
    }

    @Test
    public void admobInterstitialBridges() {
        Activity activity = launchHost();
        AdmobSide admob = new AdmobSide();
        CustomEventInterstitial fyber = new com.ixnotia.admediation.adapter.admob.FyberInterstitial();
        CustomEventInterstitial mopub = new com.ixnotia.admediation.adapter.admob.MopubInterstitial();
        fyber.requestInterstitialAd(activity, admob, "{platform_app_id:'app',platform_placement_id:'fi'}", null, null);
        mopub.requestInterstitialAd(activity, admob, "{platform_ad_unit_id:'unit-i'}", null, null);
        MediationTestSupport.idle(1000);
        // Each bridge is shown only after both loads, and the second show waits for the first to
        // finish, so the opened/closed pairs come out in bridge order.
        fyber.showInterstitial();
        MediationTestSupport.idle(1000);
        mopub.showInterstitial();
        MediationTestSupport.idle(1000);
        assertEquals(Arrays.asList("loaded", "loaded", "opened", "closed", "opened", "closed"), mEvents);
    }

    @Test
    public void admobRewardedBridges() {
        Activity activity = launchHost();
        Adapter[] bridges = {new com.ixnotia.admediation.adapter.admob.FyberRewardedVideo(),
                new com.ixnotia.admediation.adapter.admob.MopubRewardedVideo()};
        String[] parameters = {"{platform_app_id:'app',platform_placement_id:'fr'}", "{platform_ad_unit_id:'unit-r'}"};
        for (int i = 0; i < bridges.length; i++) {
            AdmobSide admob = new AdmobSide();
            // With an empty configuration list, initialize must still report "initialized".
            bridges[i].initialize(activity, admob, new ArrayList<MediationConfiguration>());
            Bundle server = new Bundle();
            // The bridge reads its JSON from the "parameter" key of the server bundle.
            server.putString("parameter", parameters[i]);
            bridges[i].loadRewardedAd(new MediationRewardedAdConfiguration(server), admob);
            MediationTestSupport.idle(1000);
            // Shown through the ad handed to onSuccess; a failed load would leave it null here.
            admob.mRewardedAd.showAd(activity);
            MediationTestSupport.idle(1000);
            // Each bridge must produce initialisation, load and the full rewarded show sequence,
            // in this order.
            assertEquals(Arrays.asList("initialized", "loaded", "opened", "videoStart", "videoComplete", "reward", "closed"), mEvents);
            // Cleared so the next bridge is judged only on its own events; each bridge also gets a
            // fresh AdmobSide.
            mEvents.clear();
        }
    }
}
