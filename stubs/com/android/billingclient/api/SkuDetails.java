// Stand-in for Play Billing's SkuDetails: a catalogue entry read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getType() {
        return mJson.optString("type");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getIconUrl() {
        return mJson.optString("iconUrl");
    }
}
