/*
 * Wraps the Play BillingClient for one activity. The constructor starts the connection; when setup
 * answers, the support flags are set, the listener is told, and on success the owned purchases and
 * then the sku details are loaded. Every purchase list, whether queried or from a purchase flow,
 * passes through verified() before the listener sees it, and verified subscriptions are also kept
 * in mSubscriptions. The sku details cache filled by querySkuDetails feeds isSubscriptions and
 * launchBillingFlow, so a flow for a sku needs its details to have arrived first.
 */
package com.melteno.billing;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Wraps BillingClient for DDIap: connects at construction, caches the sku details of the in-app
 * and subscription lists and the owned subscriptions, and hands on only purchases whose signature
 * verifies against the app's public key.
 */
public class BillingManager implements PurchasesUpdatedListener {
    static final String TAG = "BillingManager";

    /**
     * Every answer from the store reaches the game through these callbacks. onBillingSetupFinished
     * comes whether setup worked or not, so read isBillingSupported inside it.
     */
    public interface BillingUpdatesListener {
        void onBillingSetupFinished();

        void onConsumePurchase(Purchase purchase, BillingResult billingResult);

        void onAcknowledgePurchase(Purchase purchase, BillingResult billingResult);

        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mListener;
    private final String mPublicKey;
    private final List<String> mInAppSkus;
    private final List<String> mSubsSkus;
    private final BillingClient mClient;
    /**
     * Keyed by sku; a later answer for the same sku replaces the value but keeps its first
     * position, so getSkuDetails lists skus in the order they first arrived.
     */
    private final LinkedHashMap<String, SkuDetails> mSkuDetails = new LinkedHashMap<>();
    /**
     * Verified owned subscriptions: rebuilt by queryPurchases and updated by successful purchase
     * flows.
     */
    private final List<Purchase> mSubscriptions = new ArrayList<>();
    /**
     * Both flags stay false until setup answers, so a querySkuDetails before then skips
     * subscriptions.
     */
    private boolean mBillingSupported = false;
    private boolean mSubscriptionSupported = false;
    /**
     * Old sku of the last launched flow, or null; onPurchasesUpdated drops the subscription with
     * this sku.
     */
    private String mReplacedSku;

    public BillingManager(Activity activity, BillingUpdatesListener listener, String base64PublicKey, List<String> inAppSkus, List<String> subsSkus) {
        mActivity = activity;
        mListener = listener;
        mPublicKey = base64PublicKey;
        mInAppSkus = inAppSkus;
        mSubsSkus = subsSkus;
        // The listener set here routes purchase flow results to this class's onPurchasesUpdated.
        mClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // The connection is asynchronous: the constructor returns before the flags are set.
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mBillingSupported = BillingClient.BillingResponseCode.OK == billingResult.getResponseCode();
                // Subscriptions count as supported only when billing is set up and the
                // SUBSCRIPTIONS feature check also answers OK.
                mSubscriptionSupported = mBillingSupported && BillingClient.BillingResponseCode.OK
                        == mClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
                Log.d(TAG, "setup finished: " + billingResult.getResponseCode());
                mListener.onBillingSetupFinished();
                // The store's state is loaded once connected, as DDIap's query does on a start.
                if (mBillingSupported) {
                    // queryPurchases returns its lists directly, so the listener hears the owned
                    // purchases before any sku details.
                    queryPurchases();
                    querySkuDetails();
                }
            }
        });
    }

    /**
     * Ends the connection; nothing here reconnects, so the manager is not usable afterwards.
     */
    public void destroy() {
        mClient.endConnection();
    }

    public boolean isBillingSupported() {
        return mBillingSupported;
    }

    public boolean isSubscriptionSupported() {
        return mSubscriptionSupported;
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public List<SkuDetails> getSkuDetails() {
        // A copy, so callers cannot change the cache.
        return new ArrayList<>(mSkuDetails.values());
    }

    public Purchase[] getSubscriptions() {
        return mSubscriptions.toArray(new Purchase[0]);
    }

    public boolean isSubscriptions(String sku) {
        SkuDetails details = mSkuDetails.get(sku);
        // The store's own type wins once details are cached; before that, membership in the
        // subscription list decides, and a sku in neither list is not a subscription.
        if (null != details) {
            return BillingClient.SkuType.SUBS.equals(details.getType());
        }
        return null != mSubsSkus && mSubsSkus.contains(sku);
    }

    public boolean isSubscriptions(Purchase purchase) {
        return isSubscriptions(purchase.getSku());
    }

    /**
     * Queries the details of both sku lists and answers once, with every cached detail, after
     * both queries have answered.
     */
    public void querySkuDetails() {
        // One query per sku type with a non-empty list; subscriptions also need subscription
        // support.
        final List<String> types = new ArrayList<>();
        if (null != mInAppSkus && !mInAppSkus.isEmpty()) {
            types.add(BillingClient.SkuType.INAPP);
        }
        if (null != mSubsSkus && !mSubsSkus.isEmpty() && mSubscriptionSupported) {
            types.add(BillingClient.SkuType.SUBS);
        }
        // Nothing to ask: the listener is answered at once, on this call, with OK and whatever is
        // already cached.
        if (types.isEmpty()) {
            mListener.onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), getSkuDetails());
            return;
        }

        // One-element arrays let the anonymous listeners change the count and the result. With two
        // types, pending starts at 2 and the listener fires on the second answer only.
        final int[] pending = {types.size()};
        final BillingResult[] answer = {null};
        for (String type : types) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(BillingClient.SkuType.SUBS.equals(type) ? mSubsSkus : mInAppSkus)
                    .setType(type)
                    .build();
            mClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // A failed query adds nothing and keeps entries cached before.
                    if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode() && null != skuDetailsList) {
                        for (SkuDetails details : skuDetailsList) {
                            mSkuDetails.put(details.getSku(), details);
                        }
                    }
                    // The first non-OK result sticks. INAPP OK then SUBS error reports the error;
                    // INAPP error then SUBS OK still reports the INAPP error; two OKs report the
                    // second.
                    if (null == answer[0] || BillingClient.BillingResponseCode.OK == answer[0].getResponseCode()) {
                        answer[0] = billingResult;
                    }
                    if (0 == --pending[0]) {
                        // Sends the whole cache, including details from earlier calls, not just
                        // this query's answers.
                        mListener.onSkuDetailsResponse(answer[0], getSkuDetails());
                    }
                }
            });
        }
    }

    /**
     * Owned purchases come back through the listener's onPurchasesUpdated, verified, with the
     * subscriptions among them cached first.
     */
    public void queryPurchases() {
        // Only the in-app query's result code is reported; a subscription query failure shows only
        // as no subscriptions.
        Purchase.PurchasesResult result = mClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = new ArrayList<>();
        if (null != result.getPurchasesList()) {
            purchases.addAll(result.getPurchasesList());
        }
        List<Purchase> subscriptions = new ArrayList<>();
        if (mSubscriptionSupported) {
            Purchase.PurchasesResult subsResult = mClient.queryPurchases(BillingClient.SkuType.SUBS);
            // When the subscription query returns no list, the cache ends up empty.
            if (null != subsResult.getPurchasesList()) {
                subscriptions.addAll(verified(subsResult.getPurchasesList()));
            }
        }
        // Replaced wholesale, so subscriptions no longer owned leave the cache.
        mSubscriptions.clear();
        mSubscriptions.addAll(subscriptions);

        List<Purchase> owned = verified(purchases);
        // Verified in-app purchases come first, then the verified subscriptions.
        owned.addAll(subscriptions);
        mListener.onPurchasesUpdated(result.getBillingResult(), owned);
    }

    public void launchBillingFlow(String sku) {
        launchBillingFlow(sku, null);
    }

    /**
     * With an old sku, the new subscription replaces the old one.
     */
    public void launchBillingFlow(String sku, String oldSku) {
        // The flow is built from cached details, so querySkuDetails must already have answered for
        // this sku.
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(mSkuDetails.get(sku));
        if (null != oldSku) {
            params.setOldSku(oldSku);
        }
        // Set even when null, so a later flow without an old sku does not drop an earlier replaced
        // subscription.
        mReplacedSku = oldSku;
        mClient.launchBillingFlow(mActivity, params.build());
    }

    public void consumeAsync(final Purchase purchase) {
        // The listener gets the Purchase passed in, whatever the result code.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                mListener.onConsumePurchase(purchase, billingResult);
            }
        });
    }

    public void ackAsync(final Purchase purchase) {
        // Like consumeAsync, the listener receives the original Purchase and the result.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                mListener.onAcknowledgePurchase(purchase, billingResult);
            }
        });
    }

    /**
     * The answer of a purchase flow: verified subscriptions join the cache (a replaced one leaves
     * it), then the verified purchases are handed on.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null list is passed on as null, not as an empty list, and the cache is left as it was.
        if (null == purchases) {
            mListener.onPurchasesUpdated(billingResult, null);
            return;
        }
        // Signatures are checked whatever the result code; only an OK result changes the
        // subscription cache.
        List<Purchase> owned = verified(purchases);
        if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
            for (Purchase purchase : owned) {
                if (isSubscriptions(purchase)) {
                    // Iterates over a copy, because removing from the list inside its own for-each
                    // would throw ConcurrentModificationException.
                    for (Purchase cached : new ArrayList<>(mSubscriptions)) {
                        // Removes an older entry for the same sku, so a sku is held once, and the
                        // replaced one. With mReplacedSku "monthly" and a new "yearly" purchase,
                        // the cached "monthly" leaves and "yearly" is added.
                        if (cached.getSku().equals(purchase.getSku()) || cached.getSku().equals(mReplacedSku)) {
                            mSubscriptions.remove(cached);
                        }
                    }
                    mSubscriptions.add(purchase);
                }
            }
        }
        mListener.onPurchasesUpdated(billingResult, owned);
    }

    private List<Purchase> verified(List<Purchase> purchases) {
        List<Purchase> owned = new ArrayList<>();
        // Order is kept; purchases that fail are dropped and logged, never passed on.
        for (Purchase purchase : purchases) {
            if (verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                owned.add(purchase);
            } else {
                Log.w(TAG, "purchase with a bad signature refused: " + purchase.getSku());
            }
        }
        return owned;
    }

    /**
     * The Play scheme: the signature is a base64 SHA1withRSA signature of the purchase JSON, made
     * with the key whose public half is the app's base64 X.509 key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // A missing key, data or signature, or an empty signature, refuses the purchase without
        // trying.
        if (null == mPublicKey || null == signedData || null == signature || signature.isEmpty()) {
            return false;
        }
        try {
            // The public key is decoded and parsed again on every check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "signature check failed: " + e);
            return false;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "signature check failed: " + e);
            return false;
        }
    }
}
