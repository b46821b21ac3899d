/*
 * Receives the events that DDIap reports: setup support, success or failure per SKU, owned
 * subscriptions and a JSON map from SKU to price.
 */
package com.melteno.billing;

import com.android.billingclient.api.Purchase;

public interface DDIapCallback {
    void onIabSetupFinished(boolean isSuccess);

    void onIabPurchaseFailed(String sku, String message);

    void onIabPurchaseFinished(Purchase purchase);

    void onSubscriptions(Purchase[] purchases);

    void onIabValidateSucceeded(String priceMap);
}
