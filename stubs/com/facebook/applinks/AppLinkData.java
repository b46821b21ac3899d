// Stand-in for the Facebook SDK's AppLinkData: the deferred app link an install came from, answered on the main
// looper. There is none (null) unless a test sets a promotion code.
package com.facebook.applinks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLinkData {
    private static String sDeferredPromotionCode;

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final String mPromotionCode;

    private AppLinkData(String promotionCode) {
        mPromotionCode = promotionCode;
    }

    /** For tests only: the promotion code of the link the next fetch answers, or null for no link. */
    public static void setDeferredPromotionCode(String promotionCode) {
        sDeferredPromotionCode = promotionCode;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        final AppLinkData data = sDeferredPromotionCode == null ? null : new AppLinkData(sDeferredPromotionCode);
        // This stub answers on the main looper; the SDK calls back on a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(data);
            }
        });
    }

    public String getPromotionCode() {
        return mPromotionCode;
    }
}
