/*
 * Declares the in-app purchase operations (purchase, subscription, restore, validate), lifecycle
 * methods named after activity events, support checks, current subscriptions and a test reset.
 */
package com.zenbevio.melteno.iap;

public interface IUnityIap {
    void purchase(String sku);

    void subscription(String sku);

    void restore();

    void validate(String[] products);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    boolean isSubscriptionsSupported();

    boolean isIAPSupported();

    /**
     * Returns wrappers whose toJSON gives each subscription's sku, type, time and auto-renew flag.
     */
    UnityPurchase[] getSubscriptions();

    // Reset current IAP inventory for testing
    void testReset();
}
