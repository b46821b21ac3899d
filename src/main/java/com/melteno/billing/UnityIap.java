/*
 * Connects static entry points to the DDIap billing singleton. setup reads a billing key and
 * comma-separated SKU lists from metadata, passes them to DDIap.onCreate with a callback, and sets
 * mInited, which gates most later calls. Most request methods post their work onto the handler
 * from Utils, so DDIap is driven from that handler. Before setup, these methods either report a
 * purchase failure through UnityMessenger or return silently. Results come back through the
 * DDIapCallback, which dismisses the waiting tip, records stats through UnitySta and forwards
 * purchase JSON to UnityMessenger.
 */
package com.melteno.billing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import coloring.daily.paint.by.number.R;

import com.android.billingclient.api.Purchase;
import com.dralerix.melteno.template.DDJni;
import com.dralerix.melteno.template.PubShareService;
import com.dralerix.melteno.template.Utils;
import com.fenrezo.UnityMessenger;
import com.ixnotia.admediation.common.DGAdUtils;
import com.zenbevio.melteno.UnitySta;
import com.zenbevio.melteno.iap.IUnitySkuDetails;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton; its two flags hold all of its own state.
 */
public class UnityIap {

    /**
     * onCreate sets this before DDIap.onCreate is even called, so it means setup was started, not
     * that billing is usable; isIAPSupported still asks DDIap.
     */
    private boolean mInited = false;
    /**
     * Set only when DDIap first delivers onSubscriptions, and never reset.
     */
    private boolean mSubsInited = false;

    private static UnityIap INSTANCE = null;

    /**
     * Synchronized so that concurrent first calls from different threads still create a single
     * instance.
     */
    public synchronized static UnityIap getInstance() {
        if (INSTANCE == null)
            INSTANCE = new UnityIap();
        return INSTANCE;
    }

    private UnityIap() {
    }

    public static boolean isIAPSupported() {
        if (!getInstance().mInited)  return false;
        return DDIap.getInstance().isBillingSupported();
    }

    /**
     * Not gated on mInited, so it reads DDIap's no-ad state even before setup.
     */
    public static boolean isIAPNoAD() {
        return DDIap.getInstance().isNoAD();
    }

    public static boolean isSubscriptionInited() {
        if (!getInstance().mInited)  return false;
        return getInstance().mSubsInited;
    }

    /**
     * Runs on the caller's thread rather than the handler. Each purchase's original JSON is parsed
     * and added to the array, and entries that fail to parse are dropped silently. A null or empty
     * result, or a call before setup, yields the string "[]".
     */
    public static String getSubscriptions() {
        if (!getInstance().mInited)  return "[]";
        final Purchase[] purchases = DDIap.getInstance().getSubscriptions();
        if (purchases != null && purchases.length > 0) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < purchases.length; i++) {
                final Purchase p = purchases[i];
                try {
                    JSONObject jp = new JSONObject(p.getOriginalJson());
                    array.put(jp);
                } catch (JSONException e) {
                }
            }
            return array.toString();
        }
        return "[]";
    }

    /**
     * Before setup, the SKU is reported as failed at once. Otherwise the start is logged with the
     * cached details, a waiting tip is shown, and DDIap is asked to buy. The callback's finished
     * or failed handler dismisses the tip.
     */
    public static void purchase(final String sku) {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                if (!getInstance().mInited) {
                    UnityMessenger.onProductPurchaseFailed(sku);
                    return;
                }

                IUnitySkuDetails skuDetails = DDIap.getInstance().getSkuDetails(sku);
                UnitySta.onIapStartPurchase(sku, skuDetails);
                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().purchase(sku);
            }
        });
    }

    /**
     * Follows the same flow as purchase, but hands the SKU to DDIap's subscription call.
     */
    public static void subscription(final String sku) {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                if (!getInstance().mInited) {
                    UnityMessenger.onProductPurchaseFailed(sku);
                    return;
                }

                IUnitySkuDetails skuDetails = DDIap.getInstance().getSkuDetails(sku);
                UnitySta.onIapStartPurchase(sku, skuDetails);
                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().subscription(sku);
            }
        });
    }

    /**
     * The failure report, stats entry and details lookup all use newSku; only DDIap receives
     * oldSku.
     */
    public static void updateSubscription(final String oldSku, final String newSku) {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                if (!getInstance().mInited) {
                    UnityMessenger.onProductPurchaseFailed(newSku);
                    return;
                }

                IUnitySkuDetails skuDetails = DDIap.getInstance().getSkuDetails(newSku);
                UnitySta.onIapStartPurchase(newSku, skuDetails);
                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().updateSubscription(oldSku, newSku);
            }
        });
    }

    /**
     * Before setup, this and the validate, querySkuDetails and testClearNoAd calls below do
     * nothing and report no failure.
     */
    public static void restore() {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().restore();
            }
        });
    }

    public static void validate(final String sku) {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().validate(sku);
            }
        });
    }

    public static void querySkuDetails() {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().querySkuDetails();
            }
        });
    }

    public static void testClearNoAd() {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().testClearNoAd();
            }
        });
    }

    /**
     * A type id that DDIapType.parse does not recognise yields null and is ignored silently.
     */
    public void setAutoNoAdType(long typeId) {
        DDIap.DDIapType iapType = DDIap.DDIapType.parse(typeId);
        if (iapType != null) {
            setAutoNoAdType(iapType);
        }
    }

    /**
     * Not gated on mInited, so the type can be queued before setup has run.
     */
    public void setAutoNoAdType(final DDIap.DDIapType iapType) {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                DDIap.getInstance().setAutoNoAdTypes(iapType);
            }
        });
    }

    /**
     * Forwards unchanged to setNoAdInfo.
     */
    public static void setNoAd(final String sku, final boolean noad) {
        setNoAdInfo(sku, noad);
    }

    /**
     * Not gated on mInited; the flag change is only queued on the handler.
     */
    public static void setNoAdInfo(final String sku, final boolean noad) {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                DDIap.getInstance().setNoAdInfo(sku, noad);
            }
        });
    }

    public static void setNonConsumableSku(final String sku) {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().setNonConsumableSku(sku);
            }
        });
    }

    /**
     * Setup runs on the handler with the current activity, and its boolean result is discarded.
     * Callers learn the outcome only through isInited or onIabSetupFinished.
     */
    public static void init() {
        Handler handler = Utils.getHandler();
        handler.post(new Runnable() {
            public void run() {
                getInstance().setup(Utils.getActivity());
            }
        });
    }

    /**
     * Metadata keys that setup reads; the SKU entries hold comma-separated lists.
     */
    static final String kIabMetaData_Key = "com.melteno.iab.key";
    static final String kIabMetaData_Skus_InApp = "com.melteno.iab.skus.inapp";
    static final String kIabMetaData_Skus_Subs = "com.melteno.iab.skus.subs";
    static final String kIabMetaData_Noad = "com.melteno.iab.noad";
    static final String kIabMetaData_Skus_Noad = "com.melteno.iab.skus.noad";
    static final String kIabMetaData_Skus_Non_Consumable = "com.melteno.iab.skus.non_consumable";

    /**
     * Returns true at once if already inited. Without a non-empty key it returns false and leaves
     * mInited false, so every gated call stays a no-op.
     */
    public boolean setup(Context c) {
        if (mInited) {
            return true;
        }

        String key = DGAdUtils.getMetaData(c, kIabMetaData_Key);
        if (key == null || key.isEmpty()) return false;

        String sInAppSkuList = DGAdUtils.getMetaData(c, kIabMetaData_Skus_InApp);
        List<String> strSkuInAppList = null;
        if (!TextUtils.isEmpty(sInAppSkuList)) {
            // split keeps the spaces around commas, so "a, b" gives "a" and " b". A missing or
            // empty value passes null rather than an empty list.
            strSkuInAppList = Arrays.asList(sInAppSkuList.split(","));
        }

        String sSubSkuList = DGAdUtils.getMetaData(c, kIabMetaData_Skus_Subs);
        List<String> strSkuSubsList = null;
        if (!TextUtils.isEmpty(sSubSkuList)) {
            strSkuSubsList = Arrays.asList(sSubSkuList.split(","));
        }

        //添加非消耗型产品
        String sNonConsumableSkuList = DGAdUtils.getMetaData(c, kIabMetaData_Skus_Non_Consumable);
        // With no non-consumable entry, DDIap receives null for that list.
        if (sNonConsumableSkuList != null && !sNonConsumableSkuList.isEmpty()) {
            String[] skus = sNonConsumableSkuList.split(",");
            List<String> strSkuNonConsumableList = Arrays.asList(skus);
            this.onCreate(key, strSkuInAppList, strSkuSubsList, strSkuNonConsumableList);
        } else {
            this.onCreate(key, strSkuInAppList, strSkuSubsList, null);
        }

        String autoNoad = DGAdUtils.getMetaData(c, kIabMetaData_Noad);
        if (autoNoad != null && !autoNoad.isEmpty()) {
            DDIap.DDIapType iapType = null;
            try {
                // The value must be a decimal long that DDIapType.parse recognises. Otherwise
                // setup returns false here, after onCreate has already set mInited, and the no-ad
                // SKU list below is never applied.
                long typeId = Long.parseLong(autoNoad);
                iapType = DDIap.DDIapType.parse(typeId);
                if (iapType == null) return false;
                DDIap.getInstance().setAutoNoAdTypes(iapType);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        String skuNoad = DGAdUtils.getMetaData(c, kIabMetaData_Skus_Noad);
        if (skuNoad != null && !skuNoad.isEmpty()) {
            String[] skus = skuNoad.split(",");
            // Each listed SKU is flagged as a no-ad product.
            for (int i=0; i<skus.length; i++) {
                DDIap.getInstance().setNoAdInfo(skus[i], true);
            }
        }

        // Always true at this point, because onCreate set mInited above.
        return mInited;
    }

    /**
     * mInited is set first, so gated calls pass from here on even while DDIap's own setup is still
     * pending.
     */
    public void onCreate(String key, List<String> strSkuInAppList, List<String> strSkuSubsList, List<String> strSkuNonConsumableList) {
        mInited = true;

        DDIap.getInstance().onCreate(key, strSkuInAppList, strSkuSubsList, new DDIapCallback() {
            @Override
            public void onIabSetupFinished(boolean result) {
                // DDIap reports its setup result here, and it is forwarded unchanged.
                UnityMessenger.onIabSetupFinished(result);
            }

            public void onIabPurchaseFinished(Purchase purchase) {
                // Closes the waiting tip shown when the purchase started. The game handler is then
                // told the SKU. Stats are recorded only when cached details exist, and the success
                // message carries the raw purchase JSON.
                DDJni.dismissProgress();
                PubShareService.getInstance().getGameHandler().onIabPurchaseFinished(purchase.getSku());
                IUnitySkuDetails skuDetails = DDIap.getInstance().getSkuDetails(purchase.getSku());
                if (skuDetails != null) {
                    UnitySta.onIapPurchaseEvent(DDIap.getInstance().toUnityPurchase(purchase), skuDetails);

                }
                UnityMessenger.onProductPurchaseSucceeded(purchase.getOriginalJson());
            }

            public void onIabPurchaseFailed(String sku, String error) {
                // Closes the tip, logs the failure with the error text, and reports the SKU as
                // failed.
                DDJni.dismissProgress();
                IUnitySkuDetails skuDetails = DDIap.getInstance().getSkuDetails(sku);
                UnitySta.onIabPurchaseFailed(sku, skuDetails, error);
                UnityMessenger.onProductPurchaseFailed(sku);
            }

            public void onIabValidateSucceeded(String priceMap) {
                UnityMessenger.onProductValidateSucceeded(priceMap);
            }

            public void onSubscriptions(Purchase[] subsPurchases) {
                // Subscriptions count as loaded even for an empty result. That result is sent as
                // null, whereas getSubscriptions returns "[]".
                mSubsInited = true;
                if (subsPurchases != null && subsPurchases.length > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < subsPurchases.length; i++) {
                        final Purchase p = subsPurchases[i];
                        try {
                            JSONObject jp = new JSONObject(p.getOriginalJson());
                            array.put(jp);
                        } catch (JSONException e) {
                        }
                    }
                    UnityMessenger.onSubscriptions(array);
                } else {
                    UnityMessenger.onSubscriptions(null);
                }
            }
        }, strSkuNonConsumableList);
    }

    public void onStart() {
        // This and the other lifecycle hooks forward to DDIap only after setup; before it they
        // return silently.
        if (!mInited) return;
        DDIap.getInstance().onStart();
    }

    public void onPause() {
        if (!mInited) return;
        DDIap.getInstance().onPause();
    }

    public void onResume() {
        if (!mInited) {
            return;
        }
        DDIap.getInstance().onResume();
    }

    public void onStop() {
        if (!mInited) {
            return;
        }
        DDIap.getInstance().onStop();
    }

    /**
     * Tells whether setup has at least started.
     */
    public boolean isInited() {
        return mInited;
    }

    public boolean isSubsInited() {
        return mSubsInited;
    }

}
