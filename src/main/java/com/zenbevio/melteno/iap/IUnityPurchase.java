/*
 * Read-only view of one purchase, wrapped by UnityPurchase for JSON output.
 */
package com.zenbevio.melteno.iap;

public interface IUnityPurchase {
    String getSku();

    UnitySkuType getSkuType();

    long getPurchaseTime();

    String getOrderId();

    String getPurchaseToken();

    boolean isAutoRenewing();

}
