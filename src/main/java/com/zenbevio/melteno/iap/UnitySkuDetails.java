/*
 * Wraps an IUnitySkuDetails and renders it as a JSONObject or as indented JSON text. toJSON always
 * puts sku, the display price string and type, and adds title, description and icon URL only when
 * they are non-null. Price micros and currency code are never written.
 */
package com.zenbevio.melteno.iap;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitySkuDetails {
    private IUnitySkuDetails skuDetails;

    public IUnitySkuDetails getSkuDetails() {
        return skuDetails;
    }

    public UnitySkuDetails(@NonNull IUnitySkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    // Base info
    public static final String kSku = "productId";
    public static final String kSkuType = "itemType";

    // Sku info
    public static final String kPrice = "price";
    public static final String kTitle = "title";

    public static final String kDescription = "description";

    public static final String kIconUrl = "iconUrl";


    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(kSku, skuDetails.getSku());
            // Writes the formatted price string from getPrice, not the micros amount.
            json.put(kPrice, skuDetails.getPrice());
            json.put(kSkuType, skuDetails.getSkuType());

            // Null text fields are skipped, so consumers must treat title, description and iconUrl
            // as optional keys.
            if (skuDetails.getTitle() != null) {
                json.put(kTitle, skuDetails.getTitle());
            }
            if (skuDetails.getDescription() != null) {
                json.put(kDescription, skuDetails.getDescription());
            }
            if (skuDetails.getIconUrl() != null) {
                json.put(kIconUrl, skuDetails.getIconUrl());
            }
        } catch (JSONException e) {
            // Do nothing.
        }
        // A JSONException part-way through returns only the keys put before it.
        return json;
    }

    @Override
    public String toString() {
        try {
            // Pretty-prints the same object with a 4-space indent.
            return toJSON().toString(4);
        } catch (JSONException e) {
            return null;
        }
    }
}
