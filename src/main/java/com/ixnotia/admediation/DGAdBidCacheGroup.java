/*
 * Runs a timed bidding loop for one ad type over the bid platforms of a placement. A timer,
 * optionally preceded by a launch delay, picks platforms round-robin. It sends a DGAdBidRequest
 * unless that SDK id already has a request, is in use or is frozen. A returned bid is graded by
 * price and compared against the cache database: a winner gets notifyWin and becomes a DGAdRequest
 * that loads the real ad, while a loser gets notifyLoss. Each outcome retunes the timer interval,
 * with a linear back-off on failures. Some winning caches clear mBidRequest, which keeps the timer
 * ticking but skips bids until onCacheRemove sees a Facebook ad leave.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;

public class DGAdBidCacheGroup implements DGAdRequest.Listener, DGAdBidRequest.Listener {
    private Listener                    mListener;
    private DGAdRequestMgr              mRequestMgr;
    private DGAdBidRequestMgr           mBidRequestMgr;
    /**
     * Only read by setInterval; pause and resume act on the timers themselves.
     */
    private boolean                     mPaused      = false;
    private boolean                     mRunning     = false;
    private ArrayList<String>           mPlatforms;
    private DGAdType          mAdType;
    private DGAdTimer             mScheduleTimer = null;
    private DGAdTimer             mLaunchTimer   = null;
    private DGAdPlacementData    mPlacementData;
    /**
     * Gate checked on every tick; it is cleared when a bid is cached over an existing ad of the
     * same platform, and set again only by onCacheRemove.
     */
    private boolean             mBidRequest  = true;
    /**
     * Turned on by the first loaded or failed bid and never turned off in this class.
     */
    private boolean             mIsBidding  = false;
    /**
     * Round-robin cursor into mPlatforms; onSchedule advances it and wraps it back to 0.
     */
    private int                 mIndex       = 0;
    private long                mInterval    = 0;
    /**
     * Consecutive bid failures, reset to 0 by a loaded bid; it multiplies the break interval, so a
     * break interval of 5000 on the third failure gives 15000.
     */
    private int                 mBidFailures = 0;

    /**
     * Passed as the timeout and death timeout to every bid and ad request this group builds.
     */
    private static final long   sTimeout      = 0;
    private static final long   sDeathTimeout = 20000;

    /**
     * When true, a first timeout already ends a request as failed; when false, only the dead
     * callback does.
     */
    private boolean             mDiscardTimeout = false;

    /**
     * Groups are created only through this factory; the platform list comes from the placement's
     * bid config, not from the general placement options.
     */
    public static DGAdBidCacheGroup build(DGAdType adType, DGAdPlacementData placeData, DGAdRequestMgr requestMgr, DGAdBidRequestMgr bidRequestMgr, Listener listener) {
        DGAdBidCacheGroup     group = new DGAdBidCacheGroup();

        group.mAdType = adType;
        group.mPlacementData = placeData;
        group.mListener = listener;
        group.mRequestMgr = requestMgr;
        group.mBidRequestMgr = bidRequestMgr;
        group.mPlatforms = placeData.getBidConfig().getPlatforms();

        return group;
    }

    public boolean isRuning() {
        return mRunning;
    }

    public boolean isBidding() {
        return mIsBidding;
    }

    public void launch() {
        // Returns before mRunning is set, so pause and resume stay no-ops for a group with no
        // platforms.
        if (mPlatforms.isEmpty()) {
            DGAdLog.e("_launch: no platforms!");
            return;
        }

        long        delay;
        DGAdBidOption opt = mPlacementData.getOption().getBidOption();

        mIndex = 0;
        mInterval = opt.getInterval();
        mRunning = true;

        // With a delay, the launch timer calls onSchedule directly, and that first tick is what
        // starts the repeating schedule timer; a second launch while it is pending creates no
        // extra timer.
        if ((delay = opt.getDelay()) > 0) {
            if (mLaunchTimer == null) {
                DGAdLog.d("launch delay:%d", opt.getDelay());
                mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        mLaunchTimer = null;
                        onSchedule(timer);
                    }
                }, opt.getDelay(), false);
                mLaunchTimer.scheduleNow();
            }
        } else {
            startSchedule();
        }
    }

    public void pause() {
        if (!mRunning)
            return;

        mPaused = true;
        // The launch timer is paused rather than destroyed so resume can continue the remaining
        // delay, while the schedule timer is torn down and rebuilt by resume.
        if (mLaunchTimer != null) mLaunchTimer.pause();
        stopSchedule();
    }

    public void resume() {
        if (!mRunning)
            return;

        mPaused = false;
        // While the launch delay is still pending, the schedule timer must not start yet, or ticks
        // would begin before the delay ends.
        if (mLaunchTimer != null) {
            mLaunchTimer.resume();
        } else {
            startSchedule();
        }
    }

    public void stop() {
        if (mLaunchTimer != null) {
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }

        stopSchedule();
        mRunning = false;

        // Requests already queued with this group as listener are cancelled, so no callback
        // arrives after stop.
        mRequestMgr.cancelAllRequestByLisener(this);
        mBidRequestMgr.cancelAllRequestByLisener(this);
    }

    public void invalidate() {
        stop();
        drainCache();
        // Both managers are null after this, so the group must not be launched, stopped or given
        // bids again.
        mRequestMgr = null;
        mBidRequestMgr = null;
    }

    public boolean hasCached() {
        for (String platformId : mPlatforms) {
            String id = mPlacementData.getSdkId(platformId);
            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks by platform and hit flags, whereas hasCached and getCacheCount check by each
     * platform's SDK id.
     */
    public boolean hasCache(long hitFlags) {
        for (String platformId : mPlatforms) {
            DGAdPlatform platform = DGAdConfig.getAdPlatform(platformId);

            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, platform, hitFlags)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only platforms whose isPlatformHit matches the flags are checked, and then by their SDK id.
     */
    public boolean hasCacheByPlatforms(long hitFlags) {
        for (int i = 0; i < mPlatforms.size(); ++i) {
            String platformId = mPlatforms.get(i);
            DGAdPlatform platform = DGAdConfig.getAdPlatform(platformId);

            if (platform.isPlatformHit(hitFlags)) {
                String id = mPlacementData.getSdkId(platformId);
                if (DGAdCacheDataBase.getInstance().hasCache(mAdType, id)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts platforms that have at least one cached ad, not ads: three cached ads on one platform
     * count as 1.
     */
    public int getCacheCount() {
        int cnt = 0;

        for (String platformId : mPlatforms) {
            String id = mPlacementData.getSdkId(platformId);
            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, id)) {
                ++cnt;
            }
        }

        return cnt;
    }

    /**
     * Walks mPlatforms in order and pops from the first matching platform with a cached ad, so
     * list order decides priority; it returns null when none is found.
     */
    public DGAdAdapter popCacheByPlatforms(long hitFlags) {
        for (int i = 0; i < mPlatforms.size(); ++i) {
            String platformId = mPlatforms.get(i);
            DGAdPlatform platform = DGAdConfig.getAdPlatform(platformId);

            if (platform.isPlatformHit(hitFlags)) {
                String id = mPlacementData.getSdkId(platformId);
                DGAdAdapter adapter = DGAdCacheDataBase.getInstance().popCache(mAdType, id);
                if (adapter != null) {
                    return adapter;
                }
            }
        }

        return null;
    }

    public ArrayList<String> getPlatforms() {
        return mPlatforms;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setDiscardTimeout(boolean real) {
        mDiscardTimeout = real;
    }

    /**
     * Every cached adapter of every platform id is popped and invalidated, so the cache database
     * holds nothing for this group afterwards.
     */
    private void drainCache() {
        for (String platformId : mPlatforms) {
            String id = mPlacementData.getSdkId(platformId);
            ArrayList<DGAdAdapter> adapters = DGAdCacheDataBase.getInstance().popAllCaches(mAdType, id);
            if (adapters != null) {
                for (int i = 0; i < adapters.size(); ++i) {
                    adapters.get(i).invalidate();
                }
            }
        }
    }

    private void startSchedule() {
        // Does nothing while a timer exists, so callers that need a new interval stop the old
        // timer first.
        if (mScheduleTimer == null) {
            DGAdLog.d("DGAdBidCacheGroup startSchedule with interval:%d %s", mInterval, mAdType);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mInterval, false);
            mScheduleTimer.scheduleNow();
        }
    }

    private void stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    private void onSchedule(DGAdTimer timer) {
        // The timer is rebuilt before anything else so the next tick is scheduled even when this
        // one returns early below.
        stopSchedule();
        DGAdBidCacheGroup.this.startSchedule();
        // While bidding is gated, the cursor does not advance, so the rotation resumes where it
        // stopped.
        if(mBidRequest != true){
            return ;
        }
        // Post-increment then wrap: with three platforms and mIndex 2, the platform at index 2 is
        // chosen and mIndex goes 3 then 0.
        String  platformId = mPlatforms.get(mIndex++);
        String  requestId = mPlacementData.getSdkId(platformId);

        if (mIndex >= mPlatforms.size()) {
            mIndex = 0;
        }

        // A pending bid for this SDK id, an id already in use, or a pending ad load all skip this
        // tick without trying another platform.
        if (mBidRequestMgr.hasRequest(requestId)) {
            DGAdLog.d("bid skip req1");
        } else if (!DGAdAdapter.isIdInUse(requestId) && !isOnRequest(platformId)) {
            bid(platformId);
        } else {
            DGAdLog.d("bid skip req2");
        }
    }

    /**
     * Rebuilding the timer only on a real change avoids resetting the countdown on every callback;
     * while paused the value is just stored and resume's startSchedule picks it up.
     */
    private void setInterval(long interval) {
        if (mInterval != interval) {
            mInterval = interval;

            if (!mPaused) {
                stopSchedule();
                DGAdBidCacheGroup.this.startSchedule();
            } else {
                DGAdLog.d("%s setInterval on paused!", mAdType);
            }
        }
    }

    private void bid(String platformId) {
        Map<String, Object> info = mPlacementData.getPlatformInfo(platformId);
        // The adapter is built first because the frozen check needs its SDK placement id; a frozen
        // placement drops it and no request is sent.
        DGAdBidAdapter     adapter = new DGAdBidAdapter(platformId, info, mAdType);

        //频控限制
        if (DGAdAdapter.getSdkFrozenMs(adapter.sdkPlacementId()) > 0) {
            DGAdLog.d("bid skip:%s %s", platformId, mAdType);
            return;
        }

        DGAdBidRequest request = DGAdBidRequest.build(
                adapter,
                this,
                sTimeout,
                sDeathTimeout
        );
        // The request id is the platform's SDK id, which is what hasRequest in onSchedule checks
        // to avoid duplicates.
        request.setRequestId(mPlacementData.getSdkId(platformId));
        mBidRequestMgr.addRequest(request);
    }

    private boolean isOnRequest(String platformId) {
        String id = mPlacementData.getSdkId(platformId);
        return mRequestMgr.hasRequest(id);
    }

    private boolean shouldCache(String platformId) {
        // A full-screen ad whose id is in use, or a platform with an ad load already pending, is
        // refused before the listener is asked.
        if (mAdType.isFullScreenAd() && DGAdAdapter.isIdInUse(mPlacementData.getSdkId(platformId)))
            return false;

        if (isOnRequest(platformId))
            return false;

        // Without a listener nothing is cached, and cachePlatform then reports a loss.
        if (mListener != null) {
            return mListener.shouldCache(platformId);
        }

        return false;
    }

    public void onCacheRemove(DGAdAdapter ad) {
        // Only a Facebook ad leaving the cache reopens bidding; other removals leave the gate as
        // it is.
        if (!mBidRequest && ad.getPlatform() == DGAdPlatform.Facebook) {
            mBidRequest = true;
        }
    }

    private boolean cachePlatform(DGAdBidAdapter bidAdapter) {
        String platformId = bidAdapter.getPlatformId();
        if (shouldCache(platformId)) {
            // The win is reported before the real ad is requested, and a refused cache reports a
            // loss instead, so each bid adapter is notified once here.
            bidAdapter.notifyWin();
            DGAdLog.d("cachePlatform:%s, ad=%s", platformId, mAdType);
            DGAdAdapter    adapter = mListener.adapterForPlatform(platformId);

            if (adapter != null) {
                //告诉其这是一个竞价广告
                adapter.setIsSubs(false);
                adapter.setBidAdapter(bidAdapter);
                // Price and grade come from the bid, so later comparisons in onBidRequestLoaded
                // read the winning bid price from the cached adapter.
                adapter.setPrice(bidAdapter.getBid().getPrice());
                adapter.setGrade(mPlacementData.getBidConfig().getGrade(bidAdapter.getBid().getPrice()));
                // The bid payload travels to the ad adapter through its info map under
                // "bid_payload".
                adapter.getInfo().put("bid_payload", bidAdapter.getBid().getPayload());

                DGAdRequest  request = DGAdRequest.build(adapter,this, sTimeout, sDeathTimeout);
                request.setRequestId(mPlacementData.getSdkId(platformId));
                mRequestMgr.addRequest(request);
                return true;
            } else {
                DGAdLog.e("adapterForPlatform %s is null!", platformId);
            }
        }
        else{
            DGAdLog.d("DGAdBidCacheGroup skip cache:%s",platformId);
            bidAdapter.notifyLoss();
        }
        return false;
    }

    @Override
    public void onBidRequestLoaded(DGAdBidRequest request) {
        // A successful bid clears the back-off and restores the normal interval before the bid is
        // judged.
        mBidFailures = 0;
        mIsBidding = true;
        DGAdLog.d("AdTag fb竞价返回成功!");
        DGAdBidOption opt = mPlacementData.getOption().getBidOption();
        setInterval(opt.getInterval());

        if (mListener != null) {
            mListener.onBidRequestLoaded(request);
        }

        DGAdBidAdapter adapter = request.getAdapter();
        final DGAdCacheGroupGrade thisAdGrade = mPlacementData.getBidConfig().getGrade(adapter.getBid().getPrice());
        // A price for which the bid config returns no grade always loses.
        if(thisAdGrade == null) {
            adapter.notifyLoss();
            return;
        }

        DGAdCacheDataBase cacheDataBase = DGAdCacheDataBase.getInstance();
        // No ad of this platform is cached yet.
        if(cacheDataBase.hasCache(mAdType, adapter.getPlatform()) == false){
            //当前分级没有广告第一次缓存
            if(DGAdCacheGroupGrade.High == thisAdGrade){
                //如果是高级只要比第二名的高就行
                ArrayList<DGAdAdapter> tempCacheAdapters = cacheDataBase.getCaches(mAdType);
                Collections.sort(tempCacheAdapters, new Comparator<DGAdAdapter>() {
                    @Override
                    public int compare(DGAdAdapter a0, DGAdAdapter a1) {
                        return Double.compare(a1.getPrice(), a0.getPrice());
                    }
                });

                // Sorted by price, highest first, across all grades: a High bid loses only if two
                // or more ads are cached and it is below the second price, e.g. cached 5.0, 3.0,
                // 1.0 rejects 2.5 but keeps 3.0.
                if (tempCacheAdapters.size() >= 2 &&
                        adapter.getBid().getPrice() < tempCacheAdapters.get(1).getPrice()) {
                    adapter.notifyLoss();
                }
                else{
                    cachePlatform(adapter);
                }
            }
            else{
                //去查询高级有或者没有，有的话窜货。
                int higherCount = cacheDataBase.countHigher(mAdType, adapter.getBid().getPrice());
                // A Middle or Low bid loses to any cached ad with a higher price.
                if(higherCount > 0){
                    adapter.notifyLoss();
                }
                else{
                    //低级广告按概率放弃
                    if(DGAdCacheGroupGrade.Low == thisAdGrade && new Random().nextInt(100) < opt.getLosePR()){
                        adapter.notifyLoss();
                    }
                    else{
                        cachePlatform(adapter);
                    }
                }
            }
        }
        else{
            //缓存中已经有这个平台的广告了
            //查看已有广告在哪个分组
            DGAdCacheGroupGrade theAdGrade = null;
            // An ad of this platform is cached; its grade decides whether the new bid may replace
            // or join it.
            DGAdAdapter         theAdAdapter = cacheDataBase.getCache(mAdType, adapter.getPlatform(), DGAdCacheGroupGrade.allValues());
            if(theAdAdapter == null){
                DGAdLog.e("逻辑分支校验失败: 取不到缓存!");
                return;
            }

            theAdGrade = theAdAdapter.getGrade();

            // A smaller grade value than the cached ad's is cached right away, and bidding pauses
            // whether or not cachePlatform succeeds.
            if(thisAdGrade.getValue() < theAdGrade.getValue()){
                //分级值更小时缓存并暂停竞价
                mBidRequest = false;
                cachePlatform(adapter);
                return;
            }

            if(theAdGrade == thisAdGrade){
                //属于同组广告、比较分数来看是不是要缓存下来
                if(DGAdCacheGroupGrade.High == thisAdGrade){
                    // The list is sorted highest first, so the last entry is the cheapest High ad;
                    // a tie wins, e.g. cached 4.0 and 2.0 keep a bid of 2.0.
                    ArrayList<DGAdAdapter> tempCacheAdapters = cacheDataBase.getCaches(mAdType, DGAdCacheGroupGrade.High.getValue());
                    Collections.sort(tempCacheAdapters, new Comparator<DGAdAdapter>() {
                        @Override
                        public int compare(DGAdAdapter a0, DGAdAdapter a1) {
                            return Double.compare(a1.getPrice(), a0.getPrice());
                        }
                    });
                    if(tempCacheAdapters.isEmpty() == false) {
                        DGAdAdapter tempAdapter = tempCacheAdapters.get(tempCacheAdapters.size() - 1);
                        if (adapter.getBid().getPrice() >= tempAdapter.getPrice()) {
                            //把赢得广告缓存下来
                            mBidRequest = false;
                            cachePlatform(adapter);
                        } else {
                            //把自己取消
                            adapter.notifyLoss();
                        }
                    }
                    else{
                        DGAdLog.e("逻辑分支校验失败: 取不到高级缓存!");
                    }
                }
                else{
                    //设置倍数关系
                    float adapterPriceRate = 1.0f;
                    if(DGAdCacheGroupGrade.Middle == thisAdGrade){
                        adapterPriceRate += opt.getUpMiddlePercent();
                    }
                    else{
                        adapterPriceRate += opt.getUpLowPercent();
                    }

                    // Middle and Low bids must beat the cached ad by a margin: with a cached 2.0
                    // and an up-middle percent of 0.2, the bid needs at least 2.4.
                    if(adapter.getBid().getPrice() >= theAdAdapter.getPrice() * adapterPriceRate){
                        mBidRequest = false;
                        cachePlatform(adapter);
                    }
                    else{
                        adapter.notifyLoss();
                    }
                }
            }
            else{
                //分级不同、通知其Lost
                adapter.notifyLoss();
            }
        }
    }

    /**
     * The listener sees the request before it is invalidated.
     */
    @Override
    public void onBidRequestFailed(DGAdBidRequest request, String error) {
        mBidFailures++;
        mIsBidding = true;
        DGAdLog.d("AdTag fb竞价返回失败!");
        DGAdBidOption opt = mPlacementData.getOption().getBidOption();
        // Linear back-off: the break interval times the count of consecutive failures.
        setInterval(opt.getBreakInterval() * mBidFailures);

        if (mListener != null) {
            mListener.onBidRequestFailed(request, error);

        }

        request.invalidate();
    }

    @Override
    public void onBidRequestTimeout(DGAdBidRequest request) {
        // A timeout counts toward the back-off even when the request is kept alive, but unlike a
        // failure it does not set mIsBidding.
        mBidFailures++;
        DGAdBidOption opt = mPlacementData.getOption().getBidOption();
        setInterval(opt.getBreakInterval() * mBidFailures);

        // When false, the request stays with the manager and ends later through onBidRequestDead.
        if (mDiscardTimeout) {
            if (mListener != null) {
                mListener.onBidRequestFailed(request, "onRequestTimeout");
            }

            request.invalidate();
        }
    }

    /**
     * Always ends the request and reports it to the listener as failed.
     */
    @Override
    public void onBidRequestDead(DGAdBidRequest request) {
        mBidFailures++;
        DGAdBidOption opt = mPlacementData.getOption().getBidOption();
        setInterval(opt.getBreakInterval() * mBidFailures);

        if (mListener != null) {
            mListener.onBidRequestFailed(request, "onRequestDead");
        }

        request.invalidate();
    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        DGAdBidOption opt = mPlacementData.getOption().getBidOption();
        // After a real ad loads, ticks slow by the filled interval, e.g. 10000 plus 20000 gives
        // 30000.
        setInterval(opt.getInterval() + opt.getFilledInterval());

        if (mListener != null) {
            mListener.onRequestLoaded(request);
        }
    }

    @Override
    public void onRequestFailed(DGAdRequest request, String error) {
        if (mListener != null) {
            mListener.onRequestFailed(request, error);
        }

        request.invalidate();
    }

    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        // Checks run in order: in-use full-screen ad, then frozen placement, then the listener;
        // the first two Skip, a listener refusal Discards.
        if (mAdType.isFullScreenAd() && DGAdAdapter.isInUse(request.getAdapter()))
            return DGAdRequest.Code.Skip;

        //频控限制
        if (DGAdAdapter.getSdkFrozenMs(request.getAdapter().sdkPlacementId()) > 0) {
            return DGAdRequest.Code.Skip;
        }

        if (mListener != null) {
            if (!mListener.shouldCacheAdpater(request.getAdapter())) {
                return DGAdRequest.Code.Discard;
            }
        }

        return DGAdRequest.Code.Send;
    }

    /**
     * Without mDiscardTimeout, the timeout is only logged and the request waits for onRequestDead.
     */
    @Override
    public void onRequestTimeout(DGAdRequest request) {
        DGAdLog.d("AdTag %s 请求%s 1次超时!", mAdType, request.getAdapter().getPlatformId());
        if (mDiscardTimeout) {
            DGAdLog.d("AdTag %s 请求%s 1次超时后被移除", mAdType, request.getAdapter().getPlatformId());
            if (mListener != null) {
                mListener.onRequestFailed(request, "onRequestTimeout");
            }

            request.invalidate();
        }
    }

    /**
     * Ends the request for good and reports it to the listener as failed.
     */
    @Override
    public void onRequestDead(DGAdRequest request) {
        DGAdLog.d("AdTag %s 请求%s 2次超时后被移除", mAdType, request.getAdapter().getPlatformId());
        if (mListener != null) {
            mListener.onRequestFailed(request, "onRequestDead");
        }

        request.invalidate();
    }

    /**
     * A discarded request is only invalidated; the listener is not told.
     */
    @Override
    public void onRequestDiscarded(DGAdRequest request) {
        request.invalidate();
    }

    /**
     * Adds the bid outcome callbacks to the cache-group callbacks; shouldCache, adapterForPlatform
     * and shouldCacheAdpater used above come from the parent interface.
     */
    public static interface Listener extends DGAdCacheGroup.Listener {
        void onBidRequestLoaded(DGAdBidRequest request);
        void onBidRequestFailed(DGAdBidRequest request, String error);
    }
}
