/*
 * Static helpers for Facebook bidding check that a request's extras carry the needed keys, map an
 * ad type and banner height to a bidding format, initialize the bidding and Audience Network SDKs,
 * and convert a bid response into a DGAdBid. FacebookEvent calls them in that order when it loads
 * a bid.
 */
package com.ixnotia.admediation.bid;

import android.content.Context;

import com.facebook.ads.AdSize;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.ixnotia.admediation.DGAdBid;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;
import java.util.Random;

public class DGFacebook {

    public static final String APP_ID_KEY = "platform_app_id";
    public static final String PLACEMENT_ID_KEY = "platform_placement_id";

    /**
     * Banner types also need adHeight because their format is picked from that height; other types
     * need only the app and placement ids.
     */
    public static boolean isValid(DGAdType type, Map<String,Object> extras) {
        boolean result = false;
        if (DGAdType.Banner == type || DGAdType.Hbanner == type || DGAdType.Bbanner == type) {
            result = extras.containsKey(APP_ID_KEY)
                    && extras.containsKey(PLACEMENT_ID_KEY)
                    && extras.containsKey("adHeight");
        } else {
            result = extras.containsKey(APP_ID_KEY)
                    && extras.containsKey(PLACEMENT_ID_KEY);
        }

        return result;
    }

    /**
     * Returns null for any type not listed, and for banners taller than the largest supported
     * height.
     */
    public static FacebookAdBidFormat getBidFormat(DGAdType type, int adHeight) {
        FacebookAdBidFormat format = null;
        if (DGAdType.Banner == type || DGAdType.Hbanner == type || type == DGAdType.Bbanner) {
            format = getBannerBidFormat(adHeight);
        } else if (DGAdType.Interstitial == type) {
            format = FacebookAdBidFormat.INTERSTITIAL;
        } else if (DGAdType.RewardedVideo == type) {
            format = FacebookAdBidFormat.REWARDED_VIDEO;
        } else if (DGAdType.Native == type) {
            format = FacebookAdBidFormat.NATIVE;
        }

        return format;
    }

    /**
     * Picks the smallest format tall enough for adHeight: 50 gives BANNER_HEIGHT_50, 60 gives
     * BANNER_HEIGHT_90, 200 gives BANNER_HEIGHT_250, and 300 gives null.
     */
    public static FacebookAdBidFormat getBannerBidFormat(int adHeight) {
        FacebookAdBidFormat format = null;
        if (adHeight <= AdSize.BANNER_HEIGHT_50.getHeight()) {
            format = FacebookAdBidFormat.BANNER_HEIGHT_50;
        } else if (adHeight <= AdSize.BANNER_HEIGHT_90.getHeight()) {
            format = FacebookAdBidFormat.BANNER_HEIGHT_90;
        } else if (adHeight <= AdSize.RECTANGLE_HEIGHT_250.getHeight()) {
            format = FacebookAdBidFormat.BANNER_HEIGHT_250;
        }

        return format;
    }

    public static void init(Context context) {
        // The application context is passed on instead of the caller's context; BiddingKit is
        // initialized on every call, Audience Network only if not yet initialized.
        context = context.getApplicationContext();

        BiddingKit.init(context);
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.initialize(context);
        }
    }

    public static DGAdBid toBid(BidWithNotification resp) {
        DGAdBid bid = null;
        if (null != resp) {
            bid = new DGAdBid();
            if (DGAdSetting.isTestAdModel()) {
                Random random = new Random();
                // Prices are scaled by 0.01, so 150 becomes 1.5; in test mode that is further
                // multiplied by a random factor in [0, 0.5).
                bid.setPrice(resp.getPrice() * 0.01 * random.nextFloat() * 0.5);
            } else {
                bid.setPrice(resp.getPrice() * 0.01);
            }
            bid.setBidderName(resp.getBidderName());
            bid.setPayload(resp.getPayload());
            bid.setCurrency(resp.getCurrency());
            bid.setPlacementId(resp.getPlacementId());
        }

        return bid;
    }
}
