// Stand-in for Play Billing's Purchase: a purchase read from its JSON, with the store's signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;
    /**
     * Read once from the JSON, but package-visible and not final, so it can change afterwards
     * while getOriginalJson stays the same.
     */
    boolean mAcknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
        mAcknowledged = mJson.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    /**
     * The JSON's purchaseState 0 is a completed purchase; any other value is still pending.
     */
    public int getPurchaseState() {
        return 0 == mJson.optInt("purchaseState") ? PurchaseState.PURCHASED : PurchaseState.PENDING;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public boolean isAutoRenewing() {
        return mJson.optBoolean("autoRenewing");
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            mBillingResult = billingResult;
            mPurchases = purchases;
        }

        public BillingResult getBillingResult() {
            return mBillingResult;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
