// Stand-in for Play Billing's BillingClient: a store with no catalogue and nothing owned unless a test sets them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static List<SkuDetails> sSkuDetails = new ArrayList<>();
    private static List<Purchase> sPurchases = new ArrayList<>();

    /** Sets the store's catalogue (null for none). */
    public static void setSkuDetails(List<SkuDetails> skuDetails) {
        sSkuDetails = null != skuDetails ? new ArrayList<>(skuDetails) : new ArrayList<SkuDetails>();
    }

    /** Sets the user's purchases held by the store (null for none). */
    public static void setPurchases(List<Purchase> purchases) {
        sPurchases = null != purchases ? new ArrayList<>(purchases) : new ArrayList<Purchase>();
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener mListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This builder accepts a missing listener and no enablePendingPurchases call and ignores
         * the context; Play Billing's builder throws without a listener or pending purchases
         * enabled.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Always answers OK on the main looper; Play Billing binds to the Play Store service, and that
     * can fail.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        mListener = null;
    }

    /**
     * Always OK here, even before startConnection; Play Billing answers by device and connection
     * state.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    /** A purchase has the type of its catalogue entry; one outside the catalogue is in-app. */
    private static String typeOf(String sku) {
        for (SkuDetails details : sSkuDetails) {
            if (details.getSku().equals(sku)) {
                return details.getType();
            }
        }
        return SkuType.INAPP;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : sSkuDetails) {
            if (details.getType().equals(params.mType) && params.mSkus.contains(details.getSku())) {
                found.add(details);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : sPurchases) {
            if (typeOf(purchase.getSku()).equals(skuType)) {
                owned.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), owned);
    }

    /** The flow answers with the purchase the store holds for the sku; without one the user cancels. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = null;
        for (Purchase purchase : sPurchases) {
            if (purchase.getSku().equals(params.mSkuDetails.getSku())) {
                bought = purchase;
            }
        }
        final BillingResult answer = result(null != bought ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED);
        final List<Purchase> purchases = null != bought ? Collections.singletonList(bought) : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.onPurchasesUpdated(answer, purchases);
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    private static Purchase findByToken(String purchaseToken) {
        for (Purchase purchase : sPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Purchase owned = findByToken(params.mPurchaseToken);
        if (null != owned) {
            sPurchases.remove(owned);
        }
        final BillingResult answer = result(null != owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, params.mPurchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Purchase owned = findByToken(params.mPurchaseToken);
        if (null != owned) {
            owned.mAcknowledged = true;
        }
        final BillingResult answer = result(null != owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }
}
