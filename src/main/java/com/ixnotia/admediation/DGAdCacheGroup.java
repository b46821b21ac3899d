/*
 * Keeps a local ad cache filled for one ad type by walking the strategy's platform list in order
 * and issuing at most one load request per timer tick through the request manager. launch starts
 * the cycle, optionally after a start delay. Each tick runs cacheNext and then re-arms the
 * schedule timer with whatever delay cacheNext chose. Request outcomes come back through the
 * DGAdRequest.Listener callbacks and are forwarded to the owner's Listener. Cached adapters live
 * in the shared DGAdCacheDataBase singleton, keyed by ad type and each platform's sdk id, and the
 * hasCache/popCache queries read them in platform-list order.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;

public class DGAdCacheGroup implements DGAdRequest.Listener {
    /**
     * Passed with sDeathTimeout to every DGAdRequest this group builds. A request that reaches the
     * death timeout is removed in onRequestDead.
     */
    private static final long sTimeout = 0;
    private static final long sDeathTimeout = 20*1000;

    /**
     * Set as soon as launch is called, even while the start delay is pending, so pause and resume
     * act during that wait.
     */
    private boolean mRunning = false;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean mLock = false;
    /**
     * When true, the first timeout of a request already counts as a failure; otherwise the request
     * is left alone until it dies.
     */
    private boolean mDiscardTimeout = false;
    private DGAdType mAdType;
    private DGAdRequestMgr mRequestMgr;
    private Listener mListener;
    private DGAdStrategy mStrategy;
    private DGAdPlacementData mPlacementData;
    private ArrayList<String> mPlatforms;
    /**
     * Position of the next platform to try in mPlatforms. It advances across ticks and wraps to 0
     * after the last platform.
     */
    private int mIndex = 0;
    /**
     * Set when a pass over the list finishes; the next load or failure callback clears it and
     * counts one round.
     */
    private boolean mIsRound = false;
    private long mRounds = 0;
    /**
     * Delay used by the next schedule timer, recomputed by cacheNext on every tick.
     */
    private long mDelay = 0;
    private DGAdTimer mScheduleTimer = null;
    private DGAdTimer mLaunchTimer = null;

    /**
     * Callbacks the owner supplies: adapter creation, per-platform and per-adapter cache vetoes, a
     * pause check, and the final request outcomes.
     */
    public interface Listener {
        DGAdAdapter adapterForPlatform(String platform);
        boolean shouldCache(String platform);
        boolean shouldCacheAdpater(DGAdAdapter adapter);
        boolean isPaused(DGAdCacheGroup group);

        void onRequestLoaded(DGAdRequest request);
        void onRequestFailed(DGAdRequest request, String error);
    }

    /**
     * Placement data is not set here. setPlacementData must be called before any cache query or
     * launch, since those methods read sdk ids from it.
     */
    static public DGAdCacheGroup build(DGAdType type,
                                       DGAdStrategy strategy,
                                       DGAdRequestMgr requestMgr,
                                       Listener listener) {
        DGAdCacheGroup cachegroup = new DGAdCacheGroup();
        cachegroup.mAdType = type;
        cachegroup.mStrategy = strategy;
        cachegroup.mListener = listener;
        cachegroup.mRequestMgr = requestMgr;
        cachegroup.mPlatforms = strategy.getPlatforms();
        return cachegroup;
    }

    public boolean isRuning() {
        return mRunning;
    }

    public boolean isLock(){
        return mLock;
    }

    public void setLock(boolean lock) {
        mLock = lock;
    }

    public long getRounds() {
        return mRounds;
    }

    /**
     * With a positive start interval the first tick waits on mLaunchTimer; otherwise the first
     * request goes out immediately. A second call while running does nothing.
     */
    public void launch() {
        if (mRunning) {
            return;
        }

        mRunning = true;

        if (mStrategy.getStartInterval() > 0) {
            if (mLaunchTimer==null) {
                DGAdLog.d("launch delay:%d %s", mStrategy.getStartInterval(), mStrategy.getGrade());
                mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        // Cleared before _launch so resume afterwards restarts the schedule
                        // instead of the finished launch timer.
                        mLaunchTimer = null;
                        _launch();
                    }
                }, mStrategy.getStartInterval(), false);
                mLaunchTimer.scheduleNow();
            }
        }else {
            _launch();
        }
    }

    /**
     * Pauses a pending launch delay or drops the schedule timer; mIndex and mDelay are kept, so
     * resume continues where it left off.
     */
    public void pause() {
        if (!mRunning) {
            return;
        }
        if (mLaunchTimer != null) {
            mLaunchTimer.pause();
        }
        stopSchedule();
    }

    public void resume() {
        if (!mRunning) {
            return;
        }
        // A pending launch timer still owns the first tick, so the schedule is only restarted once
        // launching has finished.
        if (mLaunchTimer != null) {
            mLaunchTimer.resume();
        }else {
            startSchedule();
        }
    }

    /**
     * Cancels every in-flight request registered with this group as listener; cached adapters are
     * kept.
     */
    public void stop() {
        stopSchedule();
        if (mLaunchTimer!=null) {
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }
        mRunning = false;
        mRequestMgr.cancelAllRequestByLisener(this);
    }

    /**
     * Unlike stop, this also invalidates every cached adapter of this group's platforms.
     */
    public void invalidate() {
        stop();
        drainCache();
        mRequestMgr = null;
    }

    /**
     * True as soon as any platform has a cached ad.
     */
    public boolean hasCached() {
        for (String platform: mPlatforms) {
            String sdkId = mPlacementData.getSdkId(platform);
            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, sdkId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like hasCached, but only counts platforms whose DGAdPlatform reports a hit for the given
     * hits value.
     */
    public boolean hasCacheByPlatforms(long hits) {
        for (int i = 0; i < mPlatforms.size(); i++) {
            String platform = mPlatforms.get(i);
            DGAdPlatform adPlatform = DGAdConfig.getAdPlatform(platform);
            if (adPlatform.isPlatformHit(hits)) {
                String sdkId = mPlacementData.getSdkId(platform);
                if (DGAdCacheDataBase.getInstance().hasCache(mAdType, sdkId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getCacheCount() {
        int cacheCount = 0;
        for (String platform: mPlatforms) {
            String sdkId = mPlacementData.getSdkId(platform);
            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, sdkId)) {
                cacheCount++;
            }
        }
        return cacheCount;
    }

    /**
     * The earliest platform in the list with a cached adapter wins, so list order acts as
     * priority.
     */
    public DGAdAdapter popCache( ) {
        DGAdAdapter adapter;
        for (int i=0; i<mPlatforms.size(); i++) {
            String platform = mPlatforms.get(i);
            String sdkId = mPlacementData.getSdkId(platform);
            adapter = DGAdCacheDataBase.getInstance().popCache(mAdType, sdkId);
            if (adapter!=null) {
                return adapter;
            }
        }

        DGAdLog.e("popCache empty!");
        return null;
    }

    public DGAdAdapter popCacheByPlatforms(long hits) {
        DGAdAdapter adapter;
        for (int i = 0; i < mPlatforms.size(); i++) {
            String platform = mPlatforms.get(i);
            DGAdPlatform adPlatform = DGAdConfig.getAdPlatform(platform);
            if (adPlatform.isPlatformHit(hits)) {
                String sdkId = mPlacementData.getSdkId(platform);
                adapter = DGAdCacheDataBase.getInstance().popCache(mAdType, sdkId);
                if (adapter != null) {
                    return adapter;
                }
            }
        }
        return null;
    }

    public DGAdStrategy getStrategy() {
        return mStrategy;
    }

    public ArrayList<String> getPlatforms() {
        return mPlatforms;
    }

    public Listener getListener()  {
        return mListener;
    }

    public void setPlacementData(DGAdPlacementData placementData) {
        mPlacementData = placementData;
    }

    public boolean getDiscardTimeout(){
        return mDiscardTimeout;
    }

    public void setDiscardTimeout(boolean discadTimeout){
        mDiscardTimeout = discadTimeout;
    }

    public boolean isSubs() { return mPlacementData.isSubs(); }

    /**
     * Pops every cached adapter of each platform and invalidates it, leaving those cache slots
     * empty.
     */
    private void drainCache() {
        for (String platform: mPlatforms) {
            String sdkId = mPlacementData.getSdkId(platform);
            ArrayList<DGAdAdapter> adapterList = DGAdCacheDataBase.getInstance().popAllCaches(mAdType, sdkId);
            if (adapterList!=null) {
                for (int i=0; i<adapterList.size(); i++) {
                    DGAdAdapter adapter = adapterList.get(i);
                    adapter.invalidate();
                }
            }
        }
    }

    /**
     * Each launch restarts at the first platform with the plain request interval, then runs a tick
     * at once.
     */
    private void _launch() {
        if (mPlatforms.isEmpty()) {
            DGAdLog.e("_launch: no platforms!");
            return;
        }

        mIndex = 0;
        mDelay = mStrategy.getRequestInterval();

        onSchedule(null);
    }

    private void startSchedule() {
        if (mScheduleTimer == null) {
            DGAdLog.d("startSchedual with delay:%d", mDelay);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mDelay, false);
            mScheduleTimer.scheduleNow();
        }
    }

    /**
     * The timer is rebuilt after cacheNext, so the delay cacheNext has just chosen applies to the
     * next tick.
     */
    private void onSchedule(DGAdTimer timer) {
        cacheNext();
        stopSchedule();
        startSchedule();
    }

    private void stopSchedule() {
        if (null!=mScheduleTimer) {
            mScheduleTimer.invalidate();
            mScheduleTimer =  null;
        }

    }

    private boolean isOnCache(String platform) {
        String sdkId = mPlacementData.getSdkId(platform);
        return DGAdCacheDataBase.getInstance().hasCache(mAdType, sdkId);
    }

    private boolean isOnRequest(String platform) {
        String sdkId = mPlacementData.getSdkId(platform);
        return mRequestMgr.hasRequest(sdkId);
    }

    /**
     * Group-level gate. With a positive saturation, caching continues only below that many cached
     * platforms. Otherwise it continues while any platform still lacks a cached ad.
     */
    private boolean shouldCache() {
        if (!mRunning) {
            return false;
        }

        if (mListener != null && mListener.isPaused(this)) {
            return false;
        }

        if (mStrategy.getSaturation() > 0) {
            return getCacheCount() < mStrategy.getSaturation();
        }

        for (int i=0; i<mPlatforms.size(); i++) {
            String platform = mPlatforms.get(i);
            if (!isOnCache(platform)) {
                return true;
            }
        }
        DGAdLog.d("mPlatforms=%d", mPlatforms.size());
        return false;
    }

    /**
     * Platform-level gate: full-screen ads skip an sdk id that is in use, and platforms already
     * cached or already requested are skipped. The owner's Listener has the final say, and with no
     * listener the answer is false.
     */
    private boolean shouldCache(String platform) {
        String sdkId = mPlacementData.getSdkId(platform);
        if (mAdType.isFullScreenAd() && DGAdAdapter.isIdInUse(sdkId)) {
            return false;
        }

        if (isOnCache(platform) || isOnRequest(platform)) {
            return false;
        }

        // Lower grades skip platforms priced below an already cached Facebook ad
        if ((!mPlacementData.isSubs())
                && (mStrategy.getGrade() == DGAdCacheGroupGrade.Middle
                || mStrategy.getGrade() == DGAdCacheGroupGrade.Low)) {

            DGAdAdapter fb = DGAdCacheDataBase.getInstance().getCache(mAdType, DGAdPlatform.Facebook, mStrategy.getGrade().getValue());
            if (null!=fb) {
                double price = mPlacementData.getPrice(platform);
                if (fb.getPrice() > price) {
                    String str = "AdTag %s %s 价格 %f < fb %f 不请求!";
                    DGAdLog.d(str, mAdType, platform, price, fb.getPrice());
                    return false;
                }
            }
        }

        if (mListener!=null) {
            return mListener.shouldCache(platform);
        }else {
            return false;
        }
    }

    /**
     * Tries platforms from mIndex until one request is issued, so each tick sends at most one.
     */
    private void cacheNext() {
        if (shouldCache()) {
            while (mIndex < mPlatforms.size()) {
                String platform = mPlatforms.get(mIndex++);
                if (cachePlatform(platform)) {
                    break;
                }
            }

            if (mIndex < mPlatforms.size()) {
                // The multiple is given in thousandths and only stretches the delay when it
                // exceeds 1000 and something is cached. For example, an interval of 2000 with a
                // multiple of 1500 gives 2000 * 1500 / 1000 = 3000.
                if (mStrategy.getDelayMultiple() > 1000 && hasCached()) {
                    mDelay = mStrategy.getRequestInterval() * mStrategy.getDelayMultiple() / 1000;
                    DGAdLog.d("cacheNext delay: %s %d x %d -> %d", mAdType, mStrategy.getRequestInterval(), mStrategy.getDelayMultiple(), mDelay);
                }else {
                    mDelay = mStrategy.getRequestInterval();
                }
            }else {
                // End of the list: wrap to the first platform and wait the round interval before
                // the next pass.
                mIndex = 0;
                mIsRound = true;
                mDelay = mStrategy.getRoundInterval();
            }
        }
    }

    /**
     * Returns true only if a request was handed to the request manager; a rejected platform or a
     * null adapter lets cacheNext move on to the next one.
     */
    private boolean cachePlatform(String platform) {
        if (shouldCache(platform)) {
            DGAdLog.d("cachePlatform:%s, ad=%s", platform, mAdType);
            DGAdAdapter adapter = mListener.adapterForPlatform(platform);
            if (adapter != null) {
                // The adapter takes its subs flag, grade, price and freeze settings from this
                // group before the request is built.
                adapter.setIsSubs(mPlacementData.isSubs());
                adapter.setGrade(mStrategy.getGrade());
                adapter.setPrice(mPlacementData.getPrice(platform));
                adapter.setFrozenMs(mStrategy.getFrozenMs());
                adapter.setFrozenReqNums(mStrategy.getFrozenReqNums());

                DGAdRequest adRequest = DGAdRequest.build(adapter, this, sTimeout, sDeathTimeout);
                String sdkid = mPlacementData.getSdkId(platform);
                // The sdk id becomes the request id, which isOnRequest and onRequestWillSent use
                // to find the request and its cache slot.
                adRequest.setRequestId(sdkid);
                mRequestMgr.addRequest(adRequest);
                return true;
            }else {
                DGAdLog.e("adapterForPlatform %s is null!", platform);
            }
        }

        return false;
    }

    /**
     * Counts a round only once per completed pass, on the first outcome after the wrap.
     */
    private void checkRound() {
        if (mIsRound) {
            mIsRound = false;
            mRounds += 1;
        }
    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        checkRound();

        if (mListener!=null) {
            mListener.onRequestLoaded(request);
        }
    }

    @Override
    public void onRequestFailed(DGAdRequest request, String error) {
        checkRound();

        if (mListener!=null) {
            mListener.onRequestFailed(request, error);
        }

        // The listener is notified before the request is invalidated.
        request.invalidate();
    }

    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        if (!shouldCache()) {
            String str = "AdTag %s 跳过:%s";
            DGAdLog.d(str, mAdType, request.getAdapter().getPlatformId());
            return DGAdRequest.Code.Skip;
        }

        if (mAdType.isFullScreenAd() && DGAdAdapter.isInUse(request.getAdapter())) {
            return DGAdRequest.Code.Skip;
        }

        if (DGAdCacheDataBase.getInstance().hasCache(mAdType, request.getRequestId())) {
            return DGAdRequest.Code.Discard;
        }

        long frozenMs = DGAdAdapter.getSdkFrozenMs(request.getAdapter().sdkPlacementId());
        if (frozenMs > 0) {
            return DGAdRequest.Code.Skip;
        }

        if (mListener != null && !mListener.shouldCacheAdpater(request.getAdapter())) {
            return DGAdRequest.Code.Discard;
        }

        return DGAdRequest.Code.Send;
    }

    @Override
    public void onRequestDiscarded(DGAdRequest request) {
        request.invalidate();
    }

    @Override
    public void onRequestTimeout(DGAdRequest request) {
        DGAdLog.d("AdTag %s 请求%s 1次超时!", mAdType, request.getAdapter().getPlatformId());
        if(mDiscardTimeout){
            DGAdLog.d("AdTag %s 请求%s 1次超时后被移除", mAdType, request.getAdapter().getPlatformId());
            if(mListener != null){
                mListener.onRequestFailed(request, "onRequestTimeout");
            }
            request.invalidate();
        }
    }

    @Override
    public void onRequestDead(DGAdRequest request) {
        DGAdLog.d("AdTag %s 请求%s 2次超时后被移除", mAdType, request.getAdapter().getPlatformId());
        if(mListener != null){
            mListener.onRequestFailed(request, "onRequestDead");
        }
        request.invalidate();
    }
}
