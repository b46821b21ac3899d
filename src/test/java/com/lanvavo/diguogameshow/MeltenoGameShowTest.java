/*
 * Robolectric tests that drive MeltenoGameShow's interstitial, banner and native placements, its
 * app-config cache and MeltenoSta's IP query on a plain host activity. setUp points each online
 * URL at NOWHERE and installs a dynamic-proxy delegate that logs every callback into mCalls. Each
 * test then compares the exact callback order as one string. Tests that need an online answer
 * start a local HttpServer through serve, and tearDown stops it. Store taps are checked through
 * the next started ACTION_VIEW intent, and showInterstitial keeps the call order a show needs:
 * config, start, cache, wait, show.
 */
package com.lanvavo.diguogameshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnotia.admediation.MediationTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeltenoGameShowTest {
    /**
     * Port 1 of the loopback address, where no test starts a server, so a request sent here
     * reaches no service of these tests.
     */
    private static final String NOWHERE = "http://127.0.0.1:1/";

    /**
     * One entry per delegate callback, such as didDisplayInterstitial(level_end,Puzzle Garden);
     * tests compare its toString, "[a, b]", so both order and count matter.
     */
    private final List<String> mCalls = new ArrayList<>();
    private Activity mMain;
    private HttpServer mServer;

    @Before
    public void setUp() {
        // Each test gets a fresh activity, but the SDK classes keep their settings in statics
        // across tests, so the URLs, delegate and native ad below are reset every time.
        mMain = Robolectric.buildActivity(Activity.class).setup().get();
        FGHelper.setContext(mMain);
        // drops the house native ad that an earlier activity left in the static
        FGNativeHelper.hideNativeAd(true);
        // With all three endpoints at NOWHERE no test depends on a real network; a test that needs
        // an online answer replaces one URL with serve().
        MeltenoGameShow.setURL(NOWHERE);
        AppConfig.setURL(NOWHERE);
        MeltenoSta.setURL(NOWHERE);
        // records every delegate call as name(arg,...), an item by its name
        MeltenoGameShow.setDelegate((MeltenoGameShowDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MeltenoGameShowDelegate.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName()).append('(');
                    // args is null for a method with no parameters; the guard in the loop
                    // condition turns that case into "name()".
                    for (int i = 0; args != null && i < args.length; ++i) {
                        // FGAppItem arguments are logged by their name field;
                        // StringBuilder.append(Object) writes anything else through
                        // String.valueOf, so a null argument appears as "null".
                        call.append(i > 0 ? "," : "").append(args[i] instanceof FGAppItem ? ((FGAppItem) args[i]).name : args[i]);
                    }
                    mCalls.add(call.append(')').toString());
                    // Boolean callbacks such as shouldDisplayInterstitial answer true so the show
                    // goes ahead; any other method gets null, which is the proxy's answer for a
                    // void method.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
    }

    @After
    public void tearDown() {
        // mServer stays null in tests that never call serve, and in tests that stop and null it
        // themselves.
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * Writes the JSON under the activity's files directory; the tests use gameshow_appconfig.json
     * there as the kept online copy of the app config.
     */
    private void writeOnlineCopy(String name, String json) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(mMain.getFilesDir(), name));
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    private String serve(String answer) throws Exception {
        // Port 0 lets the system pick a free port, which is read back at the return to build the
        // URL; a backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // Every path under "/" gets the same 200 answer; the length sent in the headers is the
            // byte count of the UTF-8 body, not the character count.
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    private static String nextStoreLink() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Caches the bundled interstitial and opens it as showInterstitial asks. */
    private ActivityController<FGInterstitialActivity> showInterstitial() throws Exception {
        // The config is cached before start, and the interstitial is cached after it; caching
        // finishes in the background, so await polls hasInterstitial before the show.
        MeltenoGameShow.cacheAppConfig();
        MeltenoGameShow.start();
        MeltenoGameShow.cacheInterstitial();
        MediationTestSupport.await(MeltenoGameShow::hasInterstitial);
        assertTrue(MeltenoGameShow.showInterstitial("level_end"));
        // Under Robolectric the show only records the start intent, so the test builds the
        // interstitial activity from that intent itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FGInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume; after it mCalls holds the
        // should/did display callbacks the tests check.
        return Robolectric.buildActivity(FGInterstitialActivity.class, intent).setup();
    }

    @Test
    public void imageInterstitialReportsDisplayThenTapReportsClickAndCloseAndCloseButtonOnlyClose() throws Exception {
        // The online copy asks for the image style, so the activity shows interstitial_imageView
        // with its own close button.
        writeOnlineCopy("gameshow_appconfig.json", "{\"interstitial_style\":\"image\"}");
        ActivityController<FGInterstitialActivity> controller = showInterstitial();
        assertEquals("[shouldDisplayInterstitial(), didDisplayInterstitial(level_end,Puzzle Garden)]", mCalls.toString());
        controller.get().findViewById(R.id.interstitial_imageView).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // A tap reports the click and then the close, and it also opens the store link checked
        // below.
        assertEquals("[shouldDisplayInterstitial(), didDisplayInterstitial(level_end,Puzzle Garden), didClickInterstitial(level_end,Puzzle Garden), "
                + "didCloseInterstitial()]", mCalls.toString());
        assertEquals("market://details?id=com.example.puzzlegarden", nextStoreLink());

        // Cleared so the second show's log is compared on its own: closing by the button reports
        // only the close and starts no store intent.
        mCalls.clear();
        controller = showInterstitial();
        controller.get().findViewById(R.id.interstitial_close).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertEquals("[shouldDisplayInterstitial(), didDisplayInterstitial(level_end,Puzzle Garden), didCloseInterstitial()]", mCalls.toString());
    }

    @Test
    public void framedInterstitialTapReportsClickAndCloseAndTickedBoxTurnsInterstitialsOff() throws Exception {
        // With no online copy the style comes from the bundled config, which gives the framed
        // layout used here.
        new File(mMain.getFilesDir(), "gameshow_appconfig.json").delete();
        ActivityController<FGInterstitialActivity> controller = showInterstitial();
        ViewGroup content = controller.get().findViewById(R.id.ScreenChartboostContentLayout);
        assertEquals("[shouldDisplayInterstitial(), didDisplayInterstitial(level_end,Puzzle Garden)]", mCalls.toString());
        // The test relies on child order: the second-to-last child of the content layout is the
        // tappable item and the last one is the close button.
        content.getChildAt(content.getChildCount() - 2).performClick();
        controller.destroy();
        assertEquals("[shouldDisplayInterstitial(), didDisplayInterstitial(level_end,Puzzle Garden), didClickInterstitial(level_end,Puzzle Garden), "
                + "didCloseInterstitial()]", mCalls.toString());
        // A tap-and-close does not use up the interstitial; it is still available for the next
        // show.
        assertTrue(MeltenoGameShow.hasInterstitial());

        controller = showInterstitial();
        content = controller.get().findViewById(R.id.ScreenChartboostContentLayout);
        // Ticking the box before closing turns interstitials off, so hasInterstitial becomes false
        // and showInterstitial returns false.
        findClickableLayout(content).performClick();
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertFalse(MeltenoGameShow.hasInterstitial());
        assertFalse(MeltenoGameShow.showInterstitial("level_end"));
    }

    /** The "don't show again" box: the one layout with a click listener. */
    private static View findClickableLayout(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            if (child instanceof RelativeLayout && child.hasOnClickListeners()) {
                return child;
            }
            // The subtree is searched once to test for a hit and again to return it; both walks
            // give the same view.
            if (child instanceof ViewGroup && findClickableLayout((ViewGroup) child) != null) {
                return findClickableLayout((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void bannerShowsTheBannerItemAndReportsClick() throws Exception {
        // A banner view that has been given no item is not clickable.
        assertFalse(new FGBannerView(mMain).isClickable());
        MeltenoGameShow.start();
        MediationTestSupport.await(MeltenoGameShow::hasBanner);
        RelativeLayout parent = new RelativeLayout(mMain);
        mMain.setContentView(parent);
        assertTrue(MeltenoGameShow.showBanner(parent, "hbanner_0"));
        // getInstance hands back the view that showBanner attached, as the parent check below
        // confirms.
        FGBannerView banner = FGBannerView.getInstance(mMain);
        assertEquals(parent, banner.getParent());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Puzzle Garden", ((TextView) banner.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, banner.findViewById(R.id.icon).getVisibility());
        banner.performClick();
        // Display is reported when the banner is shown and the click when it is tapped, in that
        // order and with the placement key.
        assertEquals("[didDisplayBanner(hbanner_0,Puzzle Garden), didClickBanner(hbanner_0,Puzzle Garden)]", mCalls.toString());
        assertEquals("market://details?id=com.example.puzzlegarden", nextStoreLink());
    }

    @Test
    public void nativeShowsItsItemAndReportsPresentClickAndHide() throws Exception {
        MeltenoGameShow.start();
        MediationTestSupport.await(FGNativeHelper::hasNative);
        RelativeLayout parent = new RelativeLayout(mMain);
        mMain.setContentView(parent);
        // The parent layout is set before the show, and the ad layout is attached under it.
        FGNativeHelper.setAdParentLayout(parent);
        FGNativeHelper.showNativeAd(false, "", "native_0");
        FGNativeAd ad = FGNativeHelper.getNativeAd();
        assertEquals(parent, ad.getAdLayout().getParent());
        assertTrue(ad.isVisible());
        TextView title = parent.findViewById(R.id.native_title);
        assertEquals("Puzzle Garden", title.getText().toString());
        assertNotNull(((android.widget.ImageView) parent.findViewById(R.id.native_main_image)).getDrawable());
        ((View) title.getParent()).performClick();
        assertEquals("market://details?id=com.example.puzzlegarden", nextStoreLink());

        ad.setEnableClose(true);
        // Runs pending main-looper work so the close button is in its enabled state when it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ad.mCloseBt.performClick();
        // Closing detaches the ad layout from the parent and reports didHideNative.
        assertEquals(null, ad.getAdLayout().getParent());
        assertEquals("[didDisplayNative(native_0), didClickNative(native_0), didHideNative(native_0)]", mCalls.toString());
    }

    @Test
    public void appConfigAnswersGameFunctionSettingsFromBundleThenFromTheOnlineCopy() throws Exception {
        new File(mMain.getFilesDir(), "gameshow_appconfig.json").delete();
        MeltenoGameShow.cacheAppConfig();
        // With no online copy and nothing at NOWHERE, the value comes from the bundled config: 5,
        // not the default 1; a delta of 0 demands an exact match.
        assertEquals(5f, AppConfig.getGameFunctionSettingFloat("ad_round_subs", 1), 0);

        AppConfig.setURL(serve("{\"game_function_settings\":{\"ad_round_subs\":8}}"));
        MeltenoGameShow.cacheAppConfig();
        // The online fetch runs in the background, so the test polls until the served 8 is the
        // answer.
        MediationTestSupport.await(() -> AppConfig.getGameFunctionSettingFloat("ad_round_subs", 1) == 8f);

        // the kept online copy answers on the next start, with the server gone
        AppConfig.setURL(NOWHERE);
        MeltenoGameShow.cacheAppConfig();
        // This read is synchronous: the copy written by the earlier fetch answers 8 at once.
        assertEquals(8f, AppConfig.getGameFunctionSettingFloat("ad_round_subs", 1), 0);
    }

    @Test
    public void queryIPAnswersTheServiceOrEmptyValuesWhenNothingAnswers() throws Exception {
        final List<String> answers = new ArrayList<>();
        // Each answer is kept as ip|country|isUTC, so a failed query shows as "||false".
        MeltenoSta.setListener((ip, country, isUTC) -> answers.add(ip + "|" + country + "|" + isUTC));
        MeltenoSta.setURL(serve("{\"ip\":\"10.1.2.3\",\"country\":\"DE\",\"utc\":true}"));
        MeltenoSta.queryIP();
        MediationTestSupport.await(() -> answers.size() == 1);
        // With the server stopped, the second query reaches nothing and is answered with empty
        // strings and false rather than with nulls, which would print as "null".
        mServer.stop(0);
        mServer = null;
        MeltenoSta.queryIP();
        MediationTestSupport.await(() -> answers.size() == 2);
        assertEquals("[10.1.2.3|DE|true, ||false]", answers.toString());
    }
}
