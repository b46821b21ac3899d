/*
 * Banner network in which every load records the placement id from the extras and posts a fill
 * with a blank View to the UI thread.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.view.View;

import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test network found by DGAdBannerFactory for "tencent_*" platform ids: every load fills on the
 * main looper with a plain view.
 */
public class TencentBanner extends DGAdBannerCustomEvent {
    /**
     * Ids in load order, shared by all instances. MediationTestSupport.reset clears the list
     * between tests.
     */
    static final List<String> sLoads = new ArrayList<>();

    @Override
    public void loadBanner(final Context context, final DGAdBannerCustomEventListener listener, Map<String, Object> extras) {
        sLoads.add(sdkPlacementId(extras));
        // Posting keeps the fill asynchronous, so the listener hears of it only after loadBanner
        // has returned.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                listener.onBannerLoaded(new View(context));
            }
        });
    }

    @Override
    public void onInvalidate() {
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // Reads platform_placement_id from the extras. A missing key gives null, and that null is
        // what sLoads records.
        return (String) extras.get("platform_placement_id");
    }
}
