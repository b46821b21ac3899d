/*
 * Wraps an IUnityPurchase and renders it as a JSONObject or as indented JSON text. toJSON always
 * writes sku, type and purchase time. It adds order id and token only when they are non-null, and
 * the auto-renew flag only when the type is SUBSCRIPTION. toString pretty-prints that same object.
 */
package com.zenbevio.melteno.iap;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPurchase {
    private IUnityPurchase purchase;

    public IUnityPurchase getPurchase() {
        return purchase;
    }

    public UnityPurchase(@NonNull IUnityPurchase purchase) {
        this.purchase = purchase;
    }

    public static final String kSku = "productId";
    public static final String kSkuType = "itemType";
    public static final String kPurchaseTime = "purchaseTime";

    public static final String kOrderId = "orderId";

    public static final String kPurchaseToken = "purchaseToken";

    // Subscription
    public static final String kAutoRenewing = "autoRenewing";

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(kSku, purchase.getSku());
            json.put(kSkuType, purchase.getSkuType());
            json.put(kPurchaseTime, purchase.getPurchaseTime());

            // Null order ids and tokens are left out instead of written, so readers must treat
            // these keys as optional.
            if (purchase.getOrderId() != null) {
                json.put(kOrderId, purchase.getOrderId());
            }
            if (purchase.getPurchaseToken() != null) {
                json.put(kPurchaseToken, purchase.getPurchaseToken());
            }
            if (UnitySkuType.SUBSCRIPTION == purchase.getSkuType()) {
                json.put(kAutoRenewing, purchase.isAutoRenewing());
            }
        } catch (JSONException e) {
            // Do nothing.
        }
        // If a put throws, the object comes back holding only the keys added before the failure.
        return json;
    }

    @Override
    public String toString() {
        try {
            // Indents each nesting level by 4 spaces.
            return toJSON().toString(4);
        } catch (JSONException e) {
            return null;
        }
    }
}
