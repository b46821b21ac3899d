/*
 * Wraps a single BillingManager and turns its billing updates into DDIapCallback events, and also
 * keeps a persisted flag that says whether ads are turned off. onCreate must run first, because it
 * builds the helper that every query and purchase uses. onStart and onResume ask for owned
 * purchases and SKU details at most once until onStop clears mQuery. Purchase updates that arrive
 * while the activity is paused are held and replayed on resume. Each purchased item may turn on
 * the no-ads flag and is then consumed, acknowledged or reported finished, while mCurrentSku links
 * failures to the flow that is in progress.
 */
package com.melteno.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import coloring.daily.paint.by.number.R;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dralerix.melteno.template.Utils;
import com.ixnotia.admediation.common.DGAdUtils;
import com.zenbevio.melteno.iap.IUnityPurchase;
import com.zenbevio.melteno.iap.IUnitySkuDetails;
import com.zenbevio.melteno.iap.UnitySkuType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DDIap implements BillingManager.BillingUpdatesListener {
    static final String TAG = "melteno";
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    static private DDIap INSTANCE = null;
    BillingManager mHelper;
    DDIapCallback mCallback;
    /**
     * True between onPause and onResume; while it is set, successful purchase updates are parked
     * in mPendingPurchases instead of being handled.
     */
    boolean mPaused = false;
    /**
     * Limits query to one run per start cycle; onStop resets it so the next onStart or onResume
     * queries again.
     */
    boolean mQuery = false;
    /**
     * Set only by testClearNoAd; it adds a toast after each successful consume.
     */
    boolean mTestModel = false;
    /**
     * SKUs that are acknowledged instead of consumed. When the list is null, every
     * non-subscription SKU counts as consumable.
     */
    List<String> mNonConsumedSkus;
    /**
     * Non-null only while updates received during a pause wait to be replayed by onResume.
     */
    List<Purchase> mPendingPurchases;
    /**
     * Per-SKU rules for whether a purchase turns off ads; SKUs without an entry fall back to
     * mAutoNoAdType.
     */
    HashMap<String, DDIapInfo> mPurchaseInfo;
    /**
     * SKU of the flow started by purchase, subscription or updateSubscription, cleared as soon as
     * that SKU succeeds or fails so it is reported only once.
     */
    String mCurrentSku;

    final static String KEY_NOAD = "DDIap_NOAD";
    /**
     * Cache of the persisted flag: -1 means not loaded yet, 0 means ads on, 1 means ads off.
     */
    int mNoAd = -1;

    /**
     * Chooses which purchases without a DDIapInfo entry turn off ads; by default only
     * non-subscriptions do.
     */
    DDIapType mAutoNoAdType = DDIapType.NonSubscription;

    public enum DDIapType {

        // 按定义顺序自增
        None(0),
        NonSubscription(1),
        Subscription(2),
        All(3);

        private DDIapType(long value) {
            mValue = value;
        }

        private final long mValue;

        public long getValue() {
            return mValue;
        }

        /**
         * Maps a stored number back to its constant, so parse(2) gives Subscription, while any
         * value outside 0 to 3, such as 5, gives null.
         */
        public static DDIapType parse(long type) {
            if (type == None.getValue()) {
                return None;
            }
            if (type == NonSubscription.getValue()) {
                return NonSubscription;
            }
            if (type == Subscription.getValue()) {
                return Subscription;
            }
            if (type == All.getValue()) {
                return All;
            }
            return null;
        }
    }

    private DDIap() {

    }

    /**
     * Synchronized so that two threads making the first call at once still create only one
     * instance.
     */
    static synchronized public DDIap getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new DDIap();
        }

        return INSTANCE;
    }

    /*
     * |----------------------------------------------------------------------------|
     * | Public methods.                                                            |
     * |----------------------------------------------------------------------------|
     */
    public void onCreate(String publicKey, List<String> products, List<String> subsProducts, DDIapCallback callback, List<String> nonConsumedSkus) {
        // The SKU list is copied, so later calls to setNonConsumableSku add to this object's own
        // list and not to the caller's.
        this.mCallback = callback;
        this.mNonConsumedSkus = null != nonConsumedSkus ? new ArrayList<>(nonConsumedSkus) : null;
        // Passes this instance as the listener, and the overrides below handle what the helper
        // reports.
        mHelper = new BillingManager(Utils.getActivity(), this, publicKey, products, subsProducts);
    }

    public void onDestroy() {
        if (null != mHelper) {
            mHelper.destroy();
            // With the helper cleared, isBillingSupported returns false, so later purchase calls
            // report failure instead of using the destroyed helper.
            mHelper = null;
        }
    }


    public void onStart() {
        // While parked purchases wait for onResume, no new query is started here.
        if (null != mPendingPurchases) {
            return;
        }
        this.query();
    }


    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;

        if (null != mPendingPurchases) {
            List<Purchase> purchases = mPendingPurchases;
            // The field is cleared before handling so the parked list is replayed only once.
            mPendingPurchases = null;
            this.handlePurchases(purchases);
        } else {
            this.query();
        }
    }

    public void onStop() {
        mQuery = false;
    }


    private void query() {
        // Billing support also implies mHelper is non-null, so the two helper calls below cannot
        // run without it.
        if (true == mQuery || false == this.canPurchase()) {
            return;
        }

        mQuery = true;

        // Query existed purchases
        mHelper.queryPurchases();
        mHelper.querySkuDetails();
    }

    public void showUnSupportMessageDialog() {
        new AlertDialog.Builder(Utils.getActivity())
                .setTitle(R.string.dlg_iab_notice)
                .setMessage(R.string.dlg_iab_not_support)
                .setPositiveButton(R.string.dlg_iab_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void setAutoNoAdTypes(DDIapType type) {
        mAutoNoAdType = type;
    }

    /**
     * Is billing supported?
     *
     * @return true if billing is supported.
     */
    public boolean isBillingSupported() {
        return null != mHelper && mHelper.isBillingSupported();
    }


    public boolean areSubscriptionsSupported() {
        return mHelper != null && mHelper.isSubscriptionSupported();
    }

    /**
     * A loaded SUBS detail wins; otherwise membership in mNonConsumedSkus decides. For example,
     * with the list ["a"], a non-subscription "a" gives ENTITLED and "b" gives CONSUMABLE.
     */
    public UnitySkuType getSkuType(String sku) {
        if (null != mHelper) {
            SkuDetails skuDetails = mHelper.getSkuDetails(sku);
            if (null != skuDetails && BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {
                return UnitySkuType.SUBSCRIPTION;
            }
        } else {
            if (isSubscriptions(sku)) {
                return UnitySkuType.SUBSCRIPTION;
            }
        }

        if (isConsumable(sku)) {
            return UnitySkuType.CONSUMABLE;
        } else {
            return UnitySkuType.ENTITLED;
        }
    }

    public IUnityPurchase toUnityPurchase(Purchase purchase) {
        return new PurchaseImpl(purchase, getSkuType(purchase.getSku()));
    }

    /**
     * Returns null when there is no helper or the SKU's details have not been loaded.
     */
    public IUnitySkuDetails getSkuDetails(String sku) {
        if (null != mHelper) {
            SkuDetails skuDetails = mHelper.getSkuDetails(sku);
            if (null != skuDetails) {
                return new SkuDetailsImpl(skuDetails, getSkuType(sku));
            }
        }
        return null;
    }

    public Purchase[] getSubscriptions() {
        return null != mHelper ? mHelper.getSubscriptions() : null;
    }


    public boolean canPurchase() {
        return this.isBillingSupported();
    }

    public boolean isNoAD() {
        if (-1 == mNoAd) {
            // Read once from the activity's private preferences; later calls use the cached value.
            mNoAd = Utils.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_NOAD, false) ? 1 : 0;
        }

        return 1 == mNoAd;
    }

    public boolean isSubscriptions(String sku) {
        return null != mHelper && mHelper.isSubscriptions(sku);
    }

    public boolean isSubscriptions(Purchase purchase) {
        return null != mHelper && mHelper.isSubscriptions(purchase);
    }

    public DDIapInfo getIapInfo(String sku) {
        if (null != mPurchaseInfo && mPurchaseInfo.containsKey(sku)) {
            return mPurchaseInfo.get(sku);
        }
        return null;
    }

    /**
     * Builds the map on first use; calling again for the same SKU replaces its flag.
     */
    public void setNoAdInfo(String sku, boolean noAd) {
        DDIapInfo iapInfo = this.getIapInfo(sku);
        if (null == iapInfo) {
            if (null == mPurchaseInfo) {
                mPurchaseInfo = new HashMap<>();
            }

            iapInfo = DDIapInfo.build(sku, noAd);
            mPurchaseInfo.put(sku, iapInfo);
        } else {
            iapInfo.setNoAd(noAd);
        }
    }

    /**
     * Null and empty SKUs are ignored, and an SKU already in the list is not added again.
     */
    public void setNonConsumableSku(String sku) {
        if (null == sku || sku.isEmpty()) {
            return;
        }

        if (null == mNonConsumedSkus) {
            mNonConsumedSkus = new ArrayList<>();
        }
        if (!mNonConsumedSkus.contains(sku)) {
            mNonConsumedSkus.add(sku);
        }
    }

    /**
     * Only ever switches the flag from off to on. The cache is set first, and apply writes to
     * preferences asynchronously.
     */
    private void setNoAD() {
        if (this.isNoAD()) {
            return;
        }

        mNoAd = 1;
        SharedPreferences.Editor edit = Utils.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        edit.putBoolean(KEY_NOAD, true);
        edit.apply();
    }

    private boolean isConsumable(String sku) {
        if (null != mNonConsumedSkus) {
            return !mNonConsumedSkus.contains(sku);
        }
        return true;
    }

    /*
     * |----------------------------------------------------------------------------|
     * | BillingUpdatesListener.                                                    |
     * |----------------------------------------------------------------------------|
     */
    @Override
    public void onBillingSetupFinished() {
        // Reports the current support state, which is false if the helper has already been
        // destroyed.
        if (null == mCallback) {
            return;
        }

        mCallback.onIabSetupFinished(this.isBillingSupported());
    }

    @Override
    public void onConsumePurchase(@NonNull Purchase purchase, @NonNull BillingResult billingResult) {
        this.handlePurchase(purchase, billingResult);

        // 测试接口
        if (mTestModel && BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
            DGAdUtils.toast("测试接口 => Sku:%s 消费成功！广告生效需要重启！", purchase.getSku());
        }
    }

    @Override
    public void onAcknowledgePurchase(@NonNull Purchase purchase, @NonNull BillingResult billingResult) {
        this.handlePurchase(purchase, billingResult);
    }

    /**
     * Counts as success only when the result is OK and the purchase is in the PURCHASED state.
     * Other outcomes are reported as failures only for the current flow's SKU, so older or
     * restored purchases fail silently.
     */
    private void handlePurchase(@NonNull Purchase purchase, @NonNull BillingResult billingResult) {
        if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode() && Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
            if (purchase.getSku().equals(mCurrentSku)) {
                mCurrentSku = null;
            }
            if (null != mCallback) {
                mCallback.onIabPurchaseFinished(purchase);
            }
            return;
        }

        if (purchase.getSku().equals(mCurrentSku)) {
            mCurrentSku = null;
            this.onPurchaseFailed(purchase.getSku(), billingResult.getDebugMessage());
        }
    }

    /**
     * OK results go to handlePurchases or are parked while paused. On error, an empty or null list
     * fails the current flow, while a non-empty list fails each listed SKU and leaves mCurrentSku
     * set.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
            if (mPaused) {
                mPendingPurchases = purchases;
            } else {
                handlePurchases(purchases);
            }

            return;
        }

        if (null == purchases || purchases.isEmpty()) {
            if (null != mCurrentSku) {
                this.onPurchaseFailed(mCurrentSku, billingResult.getDebugMessage());
                mCurrentSku = null;
            }

            return;
        }

        for (Purchase purchase : purchases) {
            this.onPurchaseFailed(purchase.getSku(), billingResult.getDebugMessage());
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Responses that are not OK are dropped without any callback.
        if (BillingClient.BillingResponseCode.OK != billingResult.getResponseCode()) {
            return;
        }

        this.handleSkuDetails(skuDetailsList);
    }

    /**
     * Builds a JSON object that maps each SKU to its formatted price, for example
     * {"gems":"$0.99"}. A repeated SKU overwrites the earlier one, and an entry that throws is
     * skipped.
     */
    private void handleSkuDetails(List<SkuDetails> skuDetailsList) {
        JSONObject object = new JSONObject();
        for (int i = 0; i != skuDetailsList.size(); ++i) {
            SkuDetails skuDetails = skuDetailsList.get(i);
            try {
                object.put(skuDetails.getSku(), skuDetails.getPrice());
            } catch (JSONException e) {
            }
        }

        String priceMap = object.toString();
        if (null != mCallback) {
            mCallback.onIabValidateSucceeded(priceMap);
        }
    }

    /**
     * A null message is replaced by a generic text chosen by billing support; an empty string is
     * passed on as it is.
     */
    private void onPurchaseFailed(String sku, String message) {
        if (null != mCallback) {
            if (null != message) {
                mCallback.onIabPurchaseFailed(sku, message);
                return;
            }

            if (isBillingSupported()) {
                mCallback.onIabPurchaseFailed(sku, "An unknown error occured!");
            } else {
                mCallback.onIabPurchaseFailed(sku, "Can't purchase on this device!");
            }
        }
    }

    /**
     * Every non-null list first sends the current subscriptions. An empty list means the current
     * flow ended without a purchase.
     */
    private void handlePurchases(List<Purchase> purchases) {
        if (null == purchases) {
            return;
        }
        if (null != mCallback) {
            mCallback.onSubscriptions(this.getSubscriptions());
        }

        if (purchases.isEmpty()) {
            if (null != mCurrentSku) {
                this.onPurchaseFailed(mCurrentSku, "");
                mCurrentSku = null;
            }
        }

        for (Purchase purchase : purchases) {
            // Purchases in any other state, such as pending, are skipped, and the current flow is
            // failed if they match its SKU.
            if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState()) {
                if (purchase.getSku().equals(mCurrentSku)) {
                    this.onPurchaseFailed(mCurrentSku, "");
                    mCurrentSku = null;
                }
                continue;
            }

            DDIapInfo iapInfo = this.getIapInfo(purchase.getSku());
            // An explicit DDIapInfo rule wins; otherwise mAutoNoAdType applies. For example, with
            // Subscription, a non-subscription purchase without a rule leaves ads on.
            if (!this.isNoAD()) {
                if (null != iapInfo) {
                    if (iapInfo.isNoAd()) {
                        this.setNoAD();
                    }
                } else if (DDIapType.None != mAutoNoAdType) {
                    if (
                            DDIapType.All == mAutoNoAdType
                                    || DDIapType.Subscription == mAutoNoAdType && this.isSubscriptions(purchase)
                                    || DDIapType.NonSubscription == mAutoNoAdType && !this.isSubscriptions(purchase)
                    ) {
                        this.setNoAD();
                    }
                }
            }

            // Consumable non-subscriptions are consumed and other unacknowledged purchases are
            // acknowledged, and finishing is then left to onConsumePurchase or
            // onAcknowledgePurchase. Purchases that are already acknowledged are reported finished
            // here.
            if (this.isConsumable(purchase.getSku()) && !this.isSubscriptions(purchase)) {
                mHelper.consumeAsync(purchase);
            } else if (!purchase.isAcknowledged()) {
                mHelper.ackAsync(purchase);
            } else {
                if (purchase.getSku().equals(mCurrentSku)) {
                    mCurrentSku = null;
                }
                if (null != mCallback) {
                    mCallback.onIabPurchaseFinished(purchase);
                }
            }
        }
    }

    public void purchase(String sku) {
        // Needs the SKU's details to be loaded already; otherwise it fails at once with the
        // generic message and shows the dialog.
        if (this.canPurchase() && null != mHelper.getSkuDetails(sku)) {
            mCurrentSku = sku;
            mHelper.launchBillingFlow(sku);
        } else {
            this.onPurchaseFailed(sku, null);
            this.showUnSupportMessageDialog();
        }
    }

    public void subscription(String sku) {
        if (this.canPurchase() && this.areSubscriptionsSupported() && null != mHelper.getSkuDetails(sku)) {
            mCurrentSku = sku;
            mHelper.launchBillingFlow(sku);
        } else {
            this.onPurchaseFailed(sku, null);
            this.showUnSupportMessageDialog();
        }
    }

    public void updateSubscription(String oldSku, String sku) {
        // The details of both the old and the new SKU must be loaded, and the flow replaces oldSku
        // with sku.
        if (
                this.canPurchase() && this.areSubscriptionsSupported()
                        && null != mHelper.getSkuDetails(oldSku)
                        && null != mHelper.getSkuDetails(sku)
        ) {
            // Replace old sku with new sku
            mCurrentSku = sku;
            mHelper.launchBillingFlow(sku, oldSku);
        } else {
            this.onPurchaseFailed(sku, null);
            this.showUnSupportMessageDialog();
        }
    }


    @Deprecated
    public void validate(String sku) {
        this.querySkuDetails();
    }

    public void querySkuDetails() {
        if (canPurchase()) {
            // Cached details are reported at once; an empty cache starts a fetch whose result
            // comes through onSkuDetailsResponse.
            List<SkuDetails> skuDetailsList = mHelper.getSkuDetails();
            if (skuDetailsList.isEmpty()) {
                mHelper.querySkuDetails();
            } else {
                this.handleSkuDetails(skuDetailsList);
            }
        }
    }

    public void restore() {
        if (canPurchase()) {
            mHelper.queryPurchases();
        } else {
            this.showUnSupportMessageDialog();
        }
    }


    public void restoreTransaction() {
        this.restore();
    }


    /**
     * Clears the no-ads state in memory and in preferences, drops the per-SKU rules and the
     * non-consumed list, and turns off automatic no-ads. It then queries again, so every
     * non-subscription purchase returned is treated as consumable.
     */
    public void testClearNoAd() {
        DGAdUtils.toast("测试接口 => 清理去广告&非消费类型...");

        mTestModel = true;
        mPurchaseInfo = null;
        mNonConsumedSkus = null;
        mAutoNoAdType = DDIapType.None;
        mNoAd = 0;

        SharedPreferences.Editor edit = Utils.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        edit.putBoolean(KEY_NOAD, false);
        edit.apply();

        if (null != mHelper) {
            mHelper.queryPurchases();
        }
    }

    /*
     * |----------------------------------------------------------------------------|
     * | Ignore.                                                                    |
     * |----------------------------------------------------------------------------|
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Field names used in a purchase's JSON data.
     */
    public final static String ORIGINAL_ORDERID = "orderId";
    public final static String ORIGINAL_SKU = "productId";
    public final static String ORIGINAL_PURCHASETIME = "purchaseTime";
    public final static String ORIGINAL_AUTORENEWING = "autoRenewing";
    public final static String ORIGINAL_PURCHASETOKEN = "purchaseToken";
}
