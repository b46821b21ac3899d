/*
 * Runs one Facebook bid for the mediation layer: loadBid validates the extras, derives the bidding
 * format, initializes the SDKs and requests a bid, and the response callback stores the result and
 * hands it to the listener. Afterwards getBid converts the stored response, and notifyWin or
 * notifyLoss report the auction outcome through it. onInvalidate clears the listener so a late
 * callback reaches nobody.
 */
package com.ixnotia.admediation.bid;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.BidderTokenProvider;
import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;
import com.ixnotia.admediation.DGAdBid;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdBidCustomEvent;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class FacebookEvent extends DGAdBidCustomEvent {

    private BidderWithNotifier mBidder = null;//持有BidderWithNotifier引用，防止接收回调前被回收
    private BidWithNotification m_bidResponse = null;

    /**
     * Returns null until a successful response has been stored, and again after a failure.
     */
    @Override
    public DGAdBid getBid(){
        return DGFacebook.toBid(m_bidResponse);
    }

    @Override
    public void notifyWin(){
        // The notification runs on the bidding kit's general executor rather than the caller's
        // thread, and does nothing if no response has been stored.
        MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if(m_bidResponse!=null) {
                    m_bidResponse.notifyWin();
                }
            }
        });
    }

    @Override
    public void notifyLoss(){
        MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if(m_bidResponse!=null) {
                    m_bidResponse.notifyLoss();
                }
            }
        });
    }

    @Override
    public void loadBid(Context context, DGAdType adType, DGAdBidCustomEvent.Listener adListener, Map<String,Object> extras){
        setAdListener(adListener);
        // Each failure here reports an empty error string to the listener and returns before any
        // SDK work.
        if(context == null || !DGFacebook.isValid(adType, extras)) {
            if(context == null) {
                DGAdLog.e("FacebookEvent context is null!");
            }

            if(!DGFacebook.isValid(adType, extras)) {
                DGAdLog.e("FacebookEvent extras invalid:%s", extras.toString());
            }

            getAdListener().handleBidResponseFailure("");
            return;
        }

        String appId = (String)extras.get(DGFacebook.APP_ID_KEY);
        String placementId = (String)extras.get(DGFacebook.PLACEMENT_ID_KEY);
        FacebookAdBidFormat format = null;
        if (DGAdType.Banner == adType || DGAdType.Hbanner == adType || DGAdType.Bbanner == adType) {
            // isValid guaranteed adHeight is present for banners; the cast expects an Integer
            // value.
            int adHeight = (Integer)extras.get("adHeight");
            format = DGFacebook.getBidFormat(adType, adHeight);
        } else {
            format = DGFacebook.getBidFormat(adType, 0);
        }

        // A null format, from an unsupported type or a banner taller than the largest format,
        // fails the bid.
        if (format == null) {
            getAdListener().handleBidResponseFailure("");
            return;
        }

        DGFacebook.init(context);

        DGAdLog.d("FacebookEvent load bid:appid=%s,placement=%s,format=%s",appId,placementId,format);
        // The context must be an Activity, since it is cast to one to obtain the base context for
        // the bidder token.
        String accessToken = BidderTokenProvider.getBidderToken(((Activity)context).getBaseContext());
        mBidder = new FacebookBidder.Builder(appId, placementId, format, accessToken)
                .setTestMode(DGAdSetting.isTestAdModel())
                .buildWithNotifier();

        //retrieve the bid and handle response
        mBidder.retrieveBidWithNotificationCompleted(new BidResponseCallback() {
            @Override
            public void handleBidResponse(final BidWithNotification bid) {
                DGAdLog.d("FacebookEvent handleBidResponse:%s %f",bid.getPlacementId(),bid.getPrice());
                // Both callbacks release mBidder once the SDK answers and check the listener,
                // which onInvalidate may have cleared.
                mBidder = null;
                m_bidResponse = bid;
                if(getAdListener() != null){
                    getAdListener().handleBidResponse(getBid());
                }
            }

            @Override
            public void handleBidResponseFailure(String error) {
                DGAdLog.d("FacebookEvent handleBidResponseFailure:%s",error);
                mBidder = null;
                m_bidResponse = null;
                if(getAdListener() != null){
                    getAdListener().handleBidResponseFailure(error);
                }
            }
        });
    }

    @Override
    public void onInvalidate() {
        setAdListener(null);
        if (mBidder != null) {
            mBidder = null;
        }
    }
}
