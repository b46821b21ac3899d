/*
 * Checks two parts below the manager. One is how DGAdPlacementData picks prices and strategy order
 * from a placement's JSON for the current country. The other is how DGAdCacheDataBase orders
 * loaded adapters by price and drops expired ones. The cache test builds real interstitial
 * adapters with loaded(). It then marks one adapter expired through TencentInterstitial.sExpired
 * before refreshing the cache.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DGAdCacheTest {
    @Before
    public void setUp() throws Exception {
        MediationTestSupport.reset();
    }

    private static DGAdAdapter loaded(String platformId, String sdkId, double price) {
        DGAdAdapter adapter = new DGAdInterstitialAdapter(platformId,
                Collections.<String, Object>singletonMap("platform_placement_id", sdkId), DGAdType.Interstitial);
        // The price is set before the load, and ten milliseconds of test time let the load finish
        // so the adapter can be cached.
        adapter.setPrice(price);
        adapter.loadAd();
        MediationTestSupport.idle(10);
        return adapter;
    }

    @Test
    public void placementDataTakesTheCountryRowElseAll() throws Exception {
        JSONObject json = new JSONObject("{platforms:{tencent_a:{platform_placement_id:'a'},"
                + "tencent_b:{platform_placement_id:'b'}},"
                + "countries:{us:[{platform:'tencent_a',ecpm:3}],"
                + "all:[{platform:'tencent_b',ecpm:1},{platform:'tencent_a',ecpm:2}]},"
                + "strategies:[{grade:1,indexs:{us:[0],all:[1,0]}}],options:{}}");

        // The upper-case code selects the lower-case us row.
        DGAdUtils.setCountryCode("US");
        DGAdPlacementData us = DGAdPlacementData.build(json, DGAdType.Interstitial, false);
        assertEquals(3.0, us.getPrice("tencent_a"), 0);
        // The us row prices tencent_a at 3.0, and the us strategy's index 0 picks that row's only
        // entry.
        assertEquals(Arrays.asList("tencent_a"), us.getStrategies()[0].getPlatforms());

        DGAdUtils.setCountryCode("FR");
        DGAdPlacementData fr = DGAdPlacementData.build(json, DGAdType.Interstitial, false);
        // There is no fr row, so the all row is used: tencent_a costs 2.0, and all:[1,0] orders
        // index 1 (tencent_a) before index 0 (tencent_b).
        assertEquals(2.0, fr.getPrice("tencent_a"), 0);
        assertEquals(Arrays.asList("tencent_a", "tencent_b"), fr.getStrategies()[0].getPlatforms());

        DGAdPlacementData bare = DGAdPlacementData.build(new JSONObject("{platforms:{tencent_a:{}}}"), DGAdType.Interstitial, false);
        // Without countries the array is empty, but without strategies the result is null.
        assertEquals(0, bare.getCountries().length);
        assertEquals(null, bare.getStrategies());
    }

    @Test
    public void cacheKeepsPriceOrderAndDropsExpiredAds() {
        DGAdCacheDataBase db = DGAdCacheDataBase.getInstance();
        DGAdAdapter low = loaded("tencent_a", "a", 1);
        DGAdAdapter high = loaded("tencent_b", "b", 5);
        DGAdAdapter middle = loaded("tencent_a", "a", 3);
        db.pushCache(low);
        db.pushCache(high);
        db.pushCache(middle);

        // Highest price first: high at 5 beats middle at 3 and low at 1, whatever the push order.
        assertSame(high, db.top(DGAdType.Interstitial));
        // Middle and low share sdk id a; popCache returns the dearer one (3 over 1) and removes
        // it.
        assertSame(middle, db.popCache(DGAdType.Interstitial, "a"));

        TencentInterstitial.sExpired.add("b");
        // Refresh invalidates the expired high and removes it. Only low is left, because middle
        // was already popped.
        db.refresh(DGAdType.Interstitial);
        assertTrue(high.isInvalidated());
        assertEquals(1, db.cacheCount(DGAdType.Interstitial));
        assertSame(low, db.top(DGAdType.Interstitial));
    }
}
