package com.zenbevio.melteno.iap;

/**
 * Written as itemType by both JSON writers; only SUBSCRIPTION adds autoRenewing.
 */
public enum UnitySkuType {
    //Consumable purchase
    CONSUMABLE,
    //Non-Consumable purchase
    ENTITLED,
    //Subscriptions
    SUBSCRIPTION,
}
