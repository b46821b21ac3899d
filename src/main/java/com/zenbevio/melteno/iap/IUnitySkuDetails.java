/*
 * Read-only view of one product listing; UnitySkuDetails writes everything except price micros and
 * currency code to JSON.
 */
package com.zenbevio.melteno.iap;

public interface IUnitySkuDetails {

    String getSku();

    UnitySkuType getSkuType();

    long getPriceAmountMicros();

    String getPrice();

    String getPriceCurrencyCode();

    String getTitle();

    String getDescription();

    String getIconUrl();
}
