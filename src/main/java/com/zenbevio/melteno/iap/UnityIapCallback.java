/*
 * Reports purchase setup, product validation, purchase outcomes and subscription changes, handing
 * products and purchases over as the JSON-serializable wrappers UnitySkuDetails and UnityPurchase.
 */
package com.zenbevio.melteno.iap;

public interface UnityIapCallback {
    // Setup result
    void onIabSetupFinished(boolean isSubSupported);

    // Validation results
    void onIapValidateSucceeded(UnitySkuDetails[] skuDetails);
    void onIapValidateFailed(String message);

    // Purchase results
    void onIapPurchaseFinished(UnityPurchase purchase);
    /**
     * Failure supplies the sku and a message rather than a UnityPurchase.
     */
    void onIapPurchaseFailed(String sku, String message);
    void onIapPurchaseRevoked(UnityPurchase purchase);

    // Subscription updates
    void onIapSubscriptionUpdated(UnityPurchase[] subscriptions);
}
