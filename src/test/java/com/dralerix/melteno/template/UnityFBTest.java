/*
 * Robolectric tests that call the UnityFB statics and check two outputs: the messages that reach
 * the game, captured by the SentToGame rule, and the lines the Facebook classes log under their
 * own tags. No access token exists unless a test sets one, and the tests expect login, game
 * requests and shares to end cancelled and graph calls to fail, each reported to the game through
 * a UnityMessenger callback. Work goes through the test game handler to the main looper, so
 * messages are read only after sent() has drained it.
 */
package com.dralerix.melteno.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.applinks.AppLinkData;
import com.fenrezo.SentToGame;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** J12: each UnityFB static the game calls, through FBCore and the Facebook stand-in, to what reaches the game. */
@RunWith(RobolectricTestRunner.class)
public class UnityFBTest {
    /**
     * Redirects standard output for each test, so every message sent() returns comes from the
     * running test.
     */
    @Rule
    public final SentToGame mGame = new SentToGame();
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).create().get();
        // As the activity's onCreate does: register the activity and the game handler, then UnityFB.
        Utils.setActivity(mActivity);
        TestGameHandler.register();
        // Token and promotion code are static, so both are reset here to keep one test's values
        // out of the next.
        AccessToken.setCurrentAccessToken(null);
        AppLinkData.setDeferredPromotionCode(null);
        // Runs with no deferred promotion code set; the promotion test sets one and calls onCreate
        // again.
        UnityFB.getInstance().onCreate();
    }

    /**
     * Trims the trailing newline so a single message compares bare; several messages stay
     * separated by newlines.
     */
    private String sent() {
        return mGame.sent().trim();
    }

    /**
     * Collects, in the order logged, the messages written under one tag.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void loginIsCancelledAndTheGameHearsNoToken() {
        // Permissions arrive as a JSON array string and are logged parsed into a list; the empty
        // object tells the game that no token came back.
        UnityFB.login("[\"public_profile\",\"email\"]");
        assertEquals("UnityMessenger.onFBLogin({})", sent());
        assertEquals("[logInWithReadPermissions [public_profile, email]]", logs("LoginManager").toString());
    }

    @Test
    public void tokenAnswersFollowTheAccessTokenAndLogoutDropsIt() {
        assertTrue(UnityFB.ISFacebookSupported());
        assertFalse(UnityFB.isLogin());
        // Without a token the answer is the empty JSON object; with one it carries userID and
        // tokenString.
        assertEquals("{}", UnityFB.getToken());
        AccessToken.setCurrentAccessToken(new AccessToken("t1", "u1"));
        assertTrue(UnityFB.isLogin());
        assertEquals("{\"userID\":\"u1\",\"tokenString\":\"t1\"}", UnityFB.getToken());

        UnityFB.logout();
        // logout sends nothing to the game; calling sent() here also clears the capture.
        assertEquals("", sent());
        assertFalse(UnityFB.isLogin());
        assertEquals("{}", UnityFB.getToken());
    }

    @Test
    public void graphRequestErrorReachesTheGame() {
        // The parameters JSON becomes a Bundle; in the second call the ids array, mixing a string
        // and a number, is logged as an empty list, and both failures reach the game with only the
        // path.
        UnityFB.graphRequest("me", "{\"fields\":\"id,name\"}");
        UnityFB.graphRequest("me", "{\"ids\":[\"1\",2]}");
        assertEquals("UnityMessenger.onFBGraphRequest({\"path\":\"me\"})\n"
                + "UnityMessenger.onFBGraphRequest({\"path\":\"me\"})", sent());
        assertEquals("[executeAsync me Bundle[{fields=id,name}] without access token, "
                + "executeAsync me Bundle[{ids=[]}] without access token]", logs("GraphRequest").toString());
    }

    @Test
    public void fetchFriendsErrorReachesTheGameAsAnEmptyList() {
        // The limit goes into the me/friends request, and the failed call reaches the game as an
        // empty JSON array.
        UnityFB.fetchFriends(0, "{\"limit\":10}");
        assertEquals("UnityMessenger.onFBFriends([])", sent());
        assertEquals("[executeAsync me/friends Bundle[{limit=10}] without access token]", logs("GraphRequest").toString());
    }

    @Test
    public void gameRequestsByFilterAndByRecipientsAreCancelled() {
        // An empty recipients array makes the dialog use the APP_USERS filter with no recipients;
        // a non-empty one sets the recipients and no filter.
        UnityFB.sendRequest("Title", "Play", "[]", 1);
        UnityFB.sendRequest("Title", "Play", "[\"a\",\"b\"]", 1);
        assertEquals("UnityMessenger.onFBGameRequest({\"err\":\"Cancel\"})\n"
                + "UnityMessenger.onFBGameRequest({\"err\":\"Cancel\"})", sent());
        assertEquals("[show GameRequestContent{title=Title, message=Play, recipients=null, filters=APP_USERS}, "
                + "show GameRequestContent{title=Title, message=Play, recipients=[a, b], filters=null}]",
                logs("GameRequestDialog").toString());
    }

    @Test
    public void shareIsCancelled() {
        // The expected ShareLinkContent holds only url and quote; the title and text arguments do
        // not appear in it.
        UnityFB.share("Title", "Text", "https://example.com/p", "Quote");
        assertEquals("UnityMessenger.onFBShare({\"err\":\"Cancel\"})", sent());
        assertEquals("[show ShareLinkContent{url=https://example.com/p, quote=Quote, pageId=null}]",
                logs("ShareDialog").toString());
    }

    @Test
    public void share2MessengerIsCancelled() {
        // The same link content goes to the Messenger dialog, with the page id taken from the
        // first argument.
        UnityFB.share2Messenger("page1", "Title", "Text", "https://example.com/p", "Quote", "true");
        assertEquals("UnityMessenger.onFBShare({\"err\":\"Cancel\"})", sent());
        assertEquals("[show ShareLinkContent{url=https://example.com/p, quote=Quote, pageId=page1}]",
                logs("MessageDialog").toString());
    }

    @Test
    public void eventsAreLoggedWithTheirParameters() {
        // Parameters are a JSON object; an empty string logs an empty map, and the level helper
        // puts its argument under fb_level.
        UnityFB.logEvent("purchase", "{\"item\":\"brush\",\"n\":5}");
        UnityFB.logEvent("open", "");
        UnityFB.logEventAchievedLevel("7");
        // true is logged as fb_success=1, beside the content id.
        UnityFB.logEventCompletedTutorial(true, "intro");
        // Drains the looper so any posted logging has run before the log is read; the returned
        // messages are not checked.
        sent();
        assertEquals("[logEvent purchase {item=brush, n=5}, logEvent open {}, "
                + "logEvent fb_mobile_level_achieved {fb_level=7}, "
                + "logEvent fb_mobile_tutorial_completion {fb_content_id=intro, fb_success=1}]",
                logs("AppEventsLogger").toString());
    }

    @Test
    public void deferredPromotionCodeReachesTheGameOnce() {
        // The code is forwarded to the game on each onCreate, twice here, yet getPromotionCodes
        // lists it once.
        AppLinkData.setDeferredPromotionCode("SPRING");
        UnityFB.getInstance().onCreate();
        UnityFB.getInstance().onCreate();
        assertEquals("UnityMessenger.onFBPromotionCode(SPRING)\n"
                + "UnityMessenger.onFBPromotionCode(SPRING)", sent());
        assertEquals("[\"SPRING\"]", UnityFB.getPromotionCodes());
    }

    @Test
    public void malformedJsonArgumentsAnswerAsTheCodeSays() {
        // Each call gets a malformed argument: login, graph request and friends fall back to their
        // failure answers, the game request reports the JSON parse error text, and logEvent still
        // logs the event with empty parameters.
        UnityFB.login("public_profile");
        UnityFB.graphRequest("me", "fields=id");
        UnityFB.fetchFriends(0, "");
        UnityFB.sendRequest("Title", "Play", "[a,", 0);
        UnityFB.logEvent("open", "{bad json}");
        assertEquals("UnityMessenger.onFBLogin({})\n"
                + "UnityMessenger.onFBGraphRequest({\"path\":\"me\"})\n"
                + "UnityMessenger.onFBFriends([])\n"
                + "UnityMessenger.onFBGameRequest({\"err\":\"com.facebook.FacebookException: "
                + "Unterminated array at character 3 of [a,\"})", sent());
        // Nothing was logged under these tags, so the malformed calls never reached login, graph
        // request or the dialog.
        assertTrue(logs("LoginManager").isEmpty());
        assertTrue(logs("GraphRequest").isEmpty());
        assertTrue(logs("GameRequestDialog").isEmpty());
        assertEquals("[logEvent open {}]", logs("AppEventsLogger").toString());
    }
}
