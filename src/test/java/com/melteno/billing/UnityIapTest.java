package com.melteno.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Rect;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dralerix.melteno.template.GameHandlerInterface;
import com.dralerix.melteno.template.PubShareService;
import com.dralerix.melteno.template.Utils;
import com.fenrezo.SentToGame;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game's UnityIap calls, through DDIap, BillingManager and the Play Billing stand-in, to the
 * UnitySendMessage lines. The manifest's key is no usable key, so no purchase passes the signature
 * check: tests of what follows a verified purchase start at DDIap's handling of purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityIapTest {

    /** The game handler, as the host activity is to the program. */
    public static class HostActivity extends Activity implements GameHandlerInterface {
        /**
         * Holds each SKU passed to onIabPurchaseFinished; tests check that only verified purchases
         * reach it.
         */
        final List<String> mPurchased = new ArrayList<>();

        @Override public void onIabPurchaseFinished(String sku) { mPurchased.add(sku); }
        /**
         * Work posted here runs on the main looper, which idle() drains.
         */
        @Override public void loadHandlerPostMethod(Runnable runnable) { runOnUiThread(runnable); }
        /**
         * The ad methods are empty or return false or 0, since these tests exercise billing only.
         */
        @Override public void loadEcpm() { }
        @Override public boolean showAdWithPlatforms(String adType, String adName, long delay) { return false; }
        @Override public float showBanner(float delayTime, boolean show, boolean anim, int position, String adId, String key) { return 0; }
        @Override public boolean showGameInterstitialAd(String placement, String eventName) { return false; }
        @Override public void setRewardVideoToken(String token) { }
        @Override public void showRewardVideo() { }
        @Override public void showBbanner(String adid, String key, Rect bound, boolean isMatchBg) { }
        @Override public void hideBbanner(String key, boolean isclose) { }
        @Override public void resumeBbanner(String path, String blockid) { }
        @Override public void showNativeAD(String placement, float x, float y, float w, float h, String eventName) { }
        @Override public void hideNativeAD(boolean resumePlaying) { }
        @Override public void resumeNativeAD(String eventName) { }
        @Override public void showExitConfirmDlg() { }
    }

    @Rule
    public final SentToGame mGame = new SentToGame();
    private HostActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Both classes keep a static INSTANCE; setting it to null drops the object an earlier test
        // left, along with its flags.
        for (Class<?> c : new Class<?>[]{UnityIap.class, DDIap.class}) {
            Field instance = c.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The catalogue has two in-app items and two subscriptions; their prices are the ones
        // validate reports.
        BillingClient.setSkuDetails(Arrays.asList(
                details("coins_100", BillingClient.SkuType.INAPP, "$0.99"),
                details("no_ads", BillingClient.SkuType.INAPP, "$2.99"),
                details("vip_week", BillingClient.SkuType.SUBS, "$1.99"),
                details("vip_month", BillingClient.SkuType.SUBS, "$4.99")));
        // No owned purchases at the start of a test.
        BillingClient.setPurchases(null);
        mActivity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The activity is both Utils' activity and the game handler, so purchase callbacks reach
        // mPurchased.
        Utils.setActivity(mActivity);
        PubShareService.getInstance().setGameHandler(mActivity);
    }

    private static SkuDetails details(String sku, String type, String price) throws Exception {
        // Minimal SKU JSON with only productId, type and price, enough for the prices reported to
        // the game.
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + price + "\"}");
    }

    /** A purchase as the store signs it; no key here verifies its signature. */
    private static Purchase purchase(String sku, boolean acknowledged) throws Exception {
        // purchaseState 0 and token "token-<sku>"; the acknowledged flag comes from the argument
        // and the signature string is fixed.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":" + acknowledged + "}", "c2lnbmF0dXJl");
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so their messages are sent before an assert.
        ShadowLooper.idleMainLooper();
    }

    private static String message(String method, String payload) {
        return "UnityMessenger." + method + "(" + payload + ")";
    }

    /** Setup, then the catalogue loaded as the game does it before buying. */
    private void initWithPrices() {
        UnityIap.init();
        idle();
        UnityIap.querySkuDetails();
        idle();
        // Drains the setup and query messages so each test sees only what its own calls send.
        mGame.sent();
    }

    /** Hands purchases to DDIap as BillingManager does once their signatures verified. */
    private static void verified(Purchase... purchases) {
        // The purchases are also set as owned, so later restore or query calls see them.
        BillingClient.setPurchases(Arrays.asList(purchases));
        DDIap.getInstance().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Arrays.asList(purchases));
        // Runs the consume or acknowledge work that handling queued.
        idle();
    }

    @Test
    public void initReportsSetupAndSupport() {
        // Before init nothing is supported, subscriptions are not set up and the list is an empty
        // JSON array.
        assertFalse(UnityIap.isIAPSupported());
        assertFalse(UnityIap.isSubscriptionInited());
        assertEquals("[]", UnityIap.getSubscriptions());
        UnityIap.init();
        idle();
        assertTrue(mGame.sent().contains(message("onIabSetupFinished", "true")));
        assertTrue(UnityIap.isIAPSupported());
    }

    @Test
    public void querySkuDetailsAndValidateSendThePricesTheStoreKnows() throws Exception {
        // With an empty catalogue the query still succeeds, with an empty map "{}".
        BillingClient.setSkuDetails(null);
        UnityIap.init();
        idle();
        UnityIap.querySkuDetails();
        idle();
        assertTrue(mGame.sent().contains(message("productValidateSucceeded", "{}")));

        // validate asks the store again, now knowing only coins_100, so it reports
        // {"coins_100":"$0.99"}.
        BillingClient.setSkuDetails(Collections.singletonList(details("coins_100", BillingClient.SkuType.INAPP, "$0.99")));
        UnityIap.validate("coins_100");
        idle();
        assertTrue(mGame.sent().contains(message("productValidateSucceeded", "{\"coins_100\":\"$0.99\"}")));
    }

    @Test
    public void purchaseSubscriptionAndUpdateRightAfterInitLaunchTheFlowAndCancelledReportTheSkuFailed() {
        // setup loads the store's sku details, so a purchase needs no query of the game's first
        UnityIap.init();
        idle();
        mGame.sent();
        UnityIap.purchase("coins_100");
        idle();
        UnityIap.subscription("vip_week");
        idle();
        // An update reports the failure under the new SKU, vip_month, not the old one.
        UnityIap.updateSubscription("vip_week", "vip_month");
        idle();
        // Exact equality: the three failures in call order, one per line, with nothing else sent.
        assertEquals(message("productPurchaseFailed", "coins_100") + "\n" + message("productPurchaseFailed", "vip_week") + "\n"
                + message("productPurchaseFailed", "vip_month") + "\n", mGame.sent());
        // Any dialog shown must be a progress dialog; a purchase flow is not refused as
        // unsupported.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue("no 'not supported' dialog, only progress", dialog instanceof ProgressDialog);
        }
    }

    @Test
    public void purchaseWithABadSignatureIsRefused() throws Exception {
        initWithPrices();
        // Owned but unverifiable: the purchase fails, no success message is sent and
        // onIabPurchaseFinished is not called.
        BillingClient.setPurchases(Collections.singletonList(purchase("coins_100", false)));
        UnityIap.purchase("coins_100");
        idle();
        String out = mGame.sent();
        assertTrue(out.contains(message("productPurchaseFailed", "coins_100")));
        assertFalse(out.contains("productPurchaseSucceeded"));
        assertTrue(mActivity.mPurchased.isEmpty());
    }

    @Test
    public void verifiedConsumableIsConsumedAndReportedWithAdsKept() throws Exception {
        initWithPrices();
        Purchase coins = purchase("coins_100", false);
        verified(coins);
        // The success payload is the purchase's original JSON.
        assertTrue(mGame.sent().contains(message("productPurchaseSucceeded", coins.getOriginalJson())));
        assertEquals(Collections.singletonList("coins_100"), mActivity.mPurchased);
        assertFalse(UnityIap.isIAPNoAD());
        // The consumable is consumed, so a restore afterwards reports no success for it.
        UnityIap.restore();
        idle();
        assertFalse("consumed", mGame.sent().contains("productPurchaseSucceeded"));
    }

    @Test
    public void verifiedNoAdsItemIsAcknowledgedAndTurnsAdsOff() throws Exception {
        initWithPrices();
        Purchase noAds = purchase("no_ads", false);
        verified(noAds);
        assertTrue(noAds.isAcknowledged());
        assertTrue(mGame.sent().contains(message("productPurchaseSucceeded", noAds.getOriginalJson())));
        assertEquals(Collections.singletonList("no_ads"), mActivity.mPurchased);
        assertTrue(UnityIap.isIAPNoAD());
    }

    @Test
    public void restoreListsSubscriptionsAndRefusesUnverifiedPurchases() throws Exception {
        initWithPrices();
        // Both purchases are owned and acknowledged, but neither signature verifies, so restore
        // reports only onSubscriptions([]) and leaves ads on.
        BillingClient.setPurchases(Arrays.asList(purchase("no_ads", true), purchase("vip_week", true)));
        UnityIap.restore();
        idle();
        assertEquals(message("onSubscriptions", "[]") + "\n", mGame.sent());
        assertTrue(UnityIap.isSubscriptionInited());
        assertEquals("[]", UnityIap.getSubscriptions());
        assertFalse(UnityIap.isIAPNoAD());
    }

    @Test
    public void setNoAdMakesAConsumableTurnAdsOff() throws Exception {
        initWithPrices();
        // coins_100 is marked as a no-ads item before it is bought.
        UnityIap.setNoAd("coins_100", true);
        idle();
        verified(purchase("coins_100", false));
        assertTrue(UnityIap.isIAPNoAD());
    }

    @Test
    public void setNonConsumableSkuKeepsTheItemAndAcknowledgesIt() throws Exception {
        initWithPrices();
        // A non-consumable is acknowledged instead of consumed, and success is still reported.
        UnityIap.setNonConsumableSku("coins_100");
        idle();
        Purchase coins = purchase("coins_100", false);
        verified(coins);
        assertTrue(coins.isAcknowledged());
        assertTrue(mGame.sent().contains(message("productPurchaseSucceeded", coins.getOriginalJson())));
    }

    @Test
    public void setAutoNoAdTypeSubscriptionMakesASubscriptionTurnAdsOff() throws Exception {
        initWithPrices();
        // Takes the enum's int value; with this type a verified subscription turns ads off too.
        UnityIap.getInstance().setAutoNoAdType(DDIap.DDIapType.Subscription.getValue());
        idle();
        verified(purchase("vip_week", false));
        assertTrue(UnityIap.isIAPNoAD());
    }

    @Test
    public void testClearNoAdTurnsAdsBackOnAndQueriesAgain() throws Exception {
        initWithPrices();
        verified(purchase("no_ads", false));
        assertTrue(UnityIap.isIAPNoAD());
        // Drains earlier messages so the assert below sees only what testClearNoAd sends.
        mGame.sent();
        UnityIap.testClearNoAd();
        idle();
        // Clearing turns ads back on, and the query that follows sends onSubscriptions([]).
        assertFalse(UnityIap.isIAPNoAD());
        assertTrue(mGame.sent().contains(message("onSubscriptions", "[]")));
    }
}
