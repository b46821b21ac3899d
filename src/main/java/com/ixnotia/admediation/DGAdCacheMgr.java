/*
 * Caches ads for one placement. The constructor builds graded cache groups from the placement's
 * strategies, plus an optional bidding group, and lifecycle calls (pause, resume, stop,
 * invalidate) go to them. Acting as their listener, it decides when a group is paused and whether
 * an adapter may be cached, pushes loaded ads into the shared DGAdCacheDataBase singleton, and
 * locks or unlocks the Low group. launch() starts only the graded groups; the bidding group starts
 * from handleRequest once the High group has done enough rounds or holds a cache. Aggregate
 * queries check the graded groups first and the bidding group last.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DGAdCacheMgr implements DGAdBidCacheGroup.Listener {
    private DGAdType                   mAdType;
    private DGAdPlacementData          mPlacementData;
    private DGAdRequestMgr             mRequestMgr = null;
    private String                     mPlacementId;
    private DGAdBidCacheGroup          mBidGroup   = null;
    /**
     * Sorted ascending by grade value in the constructor, so getGroup, getRounds and
     * popCacheByPlatforms take the first group of a grade in that order.
     */
    private ArrayList<DGAdCacheGroup>  mGroups     = new ArrayList<>();
    private DGAdCacheMgrListener       mListener   = null;
    private boolean                    mPaused     = false;

    /**
     * -1 means the threshold has not been read yet; getRoundFB fills it on first use.
     */
    private int mRoundFB = -1;

    public DGAdType getAdType() {
        return mAdType;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public DGAdPlacementData getPlacementData() {
        return mPlacementData;
    }

    public DGAdCacheMgrListener getListener() {
        return mListener;
    }

    public void setListener(DGAdCacheMgrListener listener) {
        mListener = listener;
    }

    public interface DGAdCacheMgrListener {
        DGAdAdapter adapterForPlatform(String platformId);
        boolean shouldCache(String platformId);
        boolean hasRequestAd(DGAdType adType, DGAdPlatform platform);
    }

    /**
     * If the placement has no strategies this returns early, leaving mGroups empty and mBidGroup
     * null, so every later query answers false, 0 or null and lifecycle calls do nothing.
     */
    public DGAdCacheMgr(String placementId, DGAdPlacementData placementData, DGAdRequestMgr requestMgr, DGAdBidRequestMgr bidRequestMgr) {
        mPlacementData = placementData;
        mPlacementId = placementId;
        mRequestMgr = requestMgr;
        mAdType = DGAdConfig.getAdType(placementId);
        DGAdStrategy[] strategies = mPlacementData.getStrategies();
        if (null == strategies) {
            DGAdLog.e("getStrategies is null");
            return;
        }

        for (int i = 0; i < strategies.length; ++i) {
            DGAdStrategy strategy = strategies[i];
            // A strategy with no platforms gets no group.
            if (!strategy.getPlatforms().isEmpty()) {
                DGAdCacheGroup cacheGroup = DGAdCacheGroup.build(mAdType, strategy, mRequestMgr, this);
                cacheGroup.setPlacementData(mPlacementData);
                // Discarding on timeout is turned on only for subs placements.
                cacheGroup.setDiscardTimeout(mPlacementData.isSubs());
                // Non-subs placements start with the Low group locked; handleAdRequest unlocks it
                // and onAdRequestLoaded locks it again.
                if (!mPlacementData.isSubs() && cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Low) {
                    cacheGroup.setLock(true);
                    DGAdLog.d("AdTag %s admob低级组锁默认打开! lock=%s", mAdType, cacheGroup.isLock());
                }
                mGroups.add(cacheGroup);
            }
        }

        Collections.sort(mGroups, new Comparator<DGAdCacheGroup>() {
            @Override
            public int compare(DGAdCacheGroup lhs, DGAdCacheGroup rhs) {
                // Lower grade values sort first; the long difference is cast to int to fit the
                // comparator's return type.
                long diff = lhs.getStrategy().getGrade().getValue() - rhs.getStrategy().getGrade().getValue();
                return (int)diff;
            }
        });

        if (mPlacementData.hasBidding()) {
            // The bidding group never discards on timeout, whether or not the placement is subs.
            mBidGroup = DGAdBidCacheGroup.build(mAdType, mPlacementData, mRequestMgr, bidRequestMgr, this);
            mBidGroup.setDiscardTimeout(false);
        }
    }

    /**
     * Groups are invalidated before the list is cleared, so cached work is released while the
     * groups are still reachable; mBidGroup is invalidated but not set to null.
     */
    public void destroy() {
        invalidate();
        mListener = null;
        mRequestMgr = null;
        mGroups.clear();
    }

    public void overridePlacementSaturation(long ts) {
        for (DGAdCacheGroup cacheGroup : mGroups) {
            cacheGroup.getStrategy().setSaturation(ts);
        }
    }

    public boolean isRuning() {
        // True as soon as any graded group runs; the bidding group is asked only when none do.
        for (DGAdCacheGroup cacheGroup : mGroups) {
            if (cacheGroup.isRuning())
                return true;
        }
        if (null != mBidGroup) {
            return mBidGroup.isRuning();
        }
        return false;
    }

    public void launch() {
        // Only graded groups are launched here; the bidding group waits for handleRequest.
        for (DGAdCacheGroup cacheGroup : mGroups) {
            cacheGroup.launch();
        }
    }

    public void pause() {
        mPaused = true;
        for (DGAdCacheGroup cacheGroup : mGroups) {
            cacheGroup.pause();
        }
        if (null != mBidGroup) {
            mBidGroup.pause();
        }
    }

    public void resume() {
        mPaused = false;
        for (DGAdCacheGroup cacheGroup : mGroups) {
            cacheGroup.resume();
        }
        if (null != mBidGroup) {
            mBidGroup.resume();
        }
    }

    public void stop() {
        for (DGAdCacheGroup cacheGroup : mGroups) {
            cacheGroup.stop();
        }
        if (null != mBidGroup) {
            mBidGroup.stop();
        }
    }

    /**
     * Returns the rounds of the first group with this grade, or 0 when no group has it.
     */
    public long getRounds(DGAdCacheGroupGrade grade) {
        for (DGAdCacheGroup cacheGroup : mGroups) {
            if (cacheGroup.getStrategy().getGrade() == grade) {
                return cacheGroup.getRounds();
            }
        }
        return 0;
    }

    public void invalidate() {
        for (DGAdCacheGroup cacheGroup : mGroups) {
            cacheGroup.invalidate();
        }
        if (null != mBidGroup) {
            mBidGroup.invalidate();
        }
    }

    public boolean hasCached() {
        for (DGAdCacheGroup cacheGroup : mGroups) {
            if (cacheGroup.hasCached())
                return true;
        }
        if (null != mBidGroup) {
            return mBidGroup.hasCached();
        }
        return false;
    }

    public boolean hasCacheByPlatforms(long platforms) {
        for (DGAdCacheGroup cacheGroup : mGroups) {
            if (cacheGroup.hasCacheByPlatforms(platforms))
                return true;
        }
        if (null != mBidGroup) {
            return mBidGroup.hasCacheByPlatforms(platforms);
        }
        return false;
    }

    /**
     * grade is a bit mask of grade values, e.g. High.getValue() | Middle.getValue() as built in
     * isPaused; each group whose strategy falls in the mask is checked.
     */
    public boolean hasCached(long grade) {
        for (DGAdCacheGroup cacheGroup : mGroups) {
            if (cacheGroup.getStrategy().isInGrade(grade)) {
                if (cacheGroup.hasCached())
                    return true;
            }
        }
        if (null != mBidGroup) {
            return mBidGroup.hasCache(grade);
        }
        return false;
    }

    public boolean hasSdkCached(String sdkPlacementId) {
        // Asks the shared database directly by SDK placement id, without going through the groups.
        return DGAdCacheDataBase.getInstance().hasCache(mAdType, sdkPlacementId);
    }

    public int getCacheCount() {
        int count = 0;
        for (int i = 0; i < mGroups.size(); ++i) {
            count += mGroups.get(i).getCacheCount();
        }
        if (null != mBidGroup) {
            count += mBidGroup.getCacheCount();
        }
        return count;
    }

    public boolean hasRequest(String placementId) {
        if (null != mRequestMgr) {
            return mRequestMgr.hasRequest(placementId);
        }
        return false;
    }

    public boolean hasRequest(DGAdType adType, DGAdPlatform platform) {
        if (null != mRequestMgr) {
            return mRequestMgr.hasRequestAd(adType, platform);
        }
        return false;
    }

    /**
     * Under the Min strategy only this manager's request manager counts; otherwise a request the
     * listener reports for the same type and platform also counts.
     */
    private boolean hasAdRequest(DGAdType adType, DGAdPlatform platform) {
        if (DGAdCacheStrategy.Min == DGAdConfig.getInstance().getStrategy()) {
            return hasRequest(adType, platform);
        } else {
            if (hasRequest(adType, platform))
                return true;

            if (null != mListener) {
                return mListener.hasRequestAd(adType, platform);
            }

            return false;
        }
    }

    protected DGAdCacheGroup getGroup(DGAdCacheGroupGrade grade) {
        for (int i = 0; i < mGroups.size(); ++i) {
            DGAdCacheGroup cacheGroup = mGroups.get(i);
            if (cacheGroup.getStrategy().getGrade() == grade) {
                return cacheGroup;
            }
        }
        return null;
    }

    /**
     * Platforms are appended group by group, so a platform in two groups appears twice; the
     * bidding group's platforms are added only while it holds a cache.
     */
    protected ArrayList<String> getPlatforms() {
        ArrayList<String> arr = new ArrayList<>();
        for (int i = 0; i < mGroups.size(); ++i) {
            arr.addAll(mGroups.get(i).getPlatforms());
        }
        if (null != mBidGroup && mBidGroup.hasCached()) {
            arr.addAll(mBidGroup.getPlatforms());
        }
        return arr;
    }

    /**
     * Fetches every cached adapter of this ad type for the collected platforms, orders them with
     * DGAdCacheDataBase.sort, and pops the first by its SDK placement id; returns null when
     * nothing is cached.
     */
    public DGAdAdapter popCache() {
        ArrayList<String> platforms = getPlatforms();
        ArrayList<DGAdAdapter> caches = DGAdCacheDataBase.getInstance().getCaches(mAdType, platforms);
        if (caches.isEmpty())
            return null;

        DGAdCacheDataBase.sort(caches);

        DGAdAdapter adapter = caches.get(0);
        return DGAdCacheDataBase.getInstance().popCache(mAdType, adapter.sdkPlacementId());
    }

    public DGAdAdapter popCacheByPlatforms(long platforms) {
        // Graded groups are tried in sorted order and the first non-null adapter wins; the bidding
        // group is the last resort.
        for (int i = 0; i < mGroups.size(); ++i) {
            DGAdAdapter adapter = mGroups.get(i).popCacheByPlatforms(platforms);
            if (null != adapter) {
                return adapter;
            }
        }
        if (null != mBidGroup) {
            DGAdAdapter adapter = mBidGroup.popCacheByPlatforms(platforms);
            if (null != adapter) {
                return adapter;
            }
        }
        return null;
    }

    /**
     * Subs placements never unlock the Low group.
     */
    private void handleAdRequest(DGAdAdapter adapter) {
        if (mPlacementData.isSubs())
            return;

        if (adapter.getGrade() == DGAdCacheGroupGrade.Middle) {
            DGAdCacheGroup lowCacheGroup = getGroup(DGAdCacheGroupGrade.Low);
            if (null != lowCacheGroup && lowCacheGroup.isLock()) {
                ArrayList<String> platforms = getGroup(DGAdCacheGroupGrade.Middle).getPlatforms();
                int idx = platforms.indexOf(adapter.getPlatformId());
                // Unlocks Low only when the reply comes from the last platform of the Middle group
                // and nothing of this ad type is cached: with Middle platforms [a, b, c], a reply
                // from c with an empty cache unlocks Low, while a reply from a or b leaves it
                // locked.
                if (idx == platforms.size() - 1 && !DGAdCacheDataBase.getInstance().hasCache(mAdType)) {
                    lowCacheGroup.setLock(false);
                    DGAdLog.d("AdTag %s admob中级%s请求返回,关闭低级组的锁 lock=%s", mAdType, adapter.getPlatformId(), lowCacheGroup.isLock());
                }
            }
        }
    }

    public void onAdRequestLoaded(DGAdAdapter adapter) {
        // Invalidated adapters are dropped before they reach the database or the request manager.
        if (adapter.isInvalidated()) {
            DGAdLog.e("onAdRequestLoaded: adapter is invalidated!");
            return;
        }
        DGAdCacheDataBase.getInstance().pushCache(adapter);

        // Any fill relocks the Low group so it stops requesting.
        DGAdCacheGroup lowCacheGroup = getGroup(DGAdCacheGroupGrade.Low);
        if (null != lowCacheGroup && !lowCacheGroup.isLock()) {
            lowCacheGroup.setLock(true);
            DGAdLog.d("AdTag %s 已有填充打开低级组的锁 lock=%s", mAdType, lowCacheGroup.isLock());
        }

        // Only Adsense fills clear the pending entry, matched by platform and price.
        if (null != mRequestMgr && adapter.getPlatform() == DGAdPlatform.Adsense) {
            mRequestMgr.removePending(adapter.getPlatform(), adapter.getPrice());
        }

        // Runs after pushCache, so the cache check inside handleAdRequest sees this fill.
        handleAdRequest(adapter);

        if (null != mRequestMgr) {
            mRequestMgr.onAdRequestLoaded(adapter);
        }
    }

    public void onAdRequestFailed(DGAdAdapter adapter, String errorMsg) {
        // A failed Middle request can unlock the Low group, letting it request when the Middle
        // tier yields nothing.
        handleAdRequest(adapter);

        if (null != mRequestMgr) {
            mRequestMgr.onAdRequestFailed(adapter, errorMsg);
        }
    }

    public void onCacheExpired(DGAdAdapter adapter) {
        // If the database did not hold the adapter, it is invalidated directly so an expired ad is
        // not kept alive.
        if (!DGAdCacheDataBase.getInstance().invalidate(adapter)) {
            DGAdLog.e("onCacheExpired: %s is not in cache!", adapter.getPlatformId());
            adapter.invalidate();
        }
    }

    public void onCacheRemove(DGAdAdapter adapter) {
        // Only the bidding group is told about removals.
        if (null != mBidGroup) {
            mBidGroup.onCacheRemove(adapter);
        }
    }

    @Override
    public boolean isPaused(DGAdCacheGroup cacheGroup) {
        // Decides per grade whether a group should hold back; High is never paused, and each
        // branch below gives the rules for one kind of placement.
        DGAdCacheDataBase dataBase = DGAdCacheDataBase.getInstance();
        // Banner-style ads: only Low is paused, and only while a High or Middle cache exists.
        if (!mAdType.isFullScreenAd()) {
            if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Low
                    && dataBase.hasCache(mAdType, DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue())) {
                DGAdLog.d("isPaused:%s, High+Middle", mAdType);
                return true;
            }
        } else {
            if (!cacheGroup.isSubs()) {
                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.High) {
                    return false;
                }

                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Middle) {
                    // With bidding configured but no bid running yet, Middle waits for it.
                    if (hasBidding() && !isBidding()) {
                        DGAdLog.d("AdTag %s fb 未请求过, 不请求中级组", mAdType);
                        return true;
                    }

                    // A High-grade fill from Adsense or Facebook makes Middle unnecessary.
                    if (null != dataBase.getCache(mAdType, DGAdPlatform.Adsense, DGAdCacheGroupGrade.High.getValue())) {
                        DGAdLog.d("AdTag %s 已有admob高级填充, 不请求中级组", mAdType);
                        return true;
                    }
                    if (null != dataBase.getCache(mAdType, DGAdPlatform.Facebook, DGAdCacheGroupGrade.High.getValue())) {
                        DGAdLog.d("AdTag %s 已有fb高级填充, 不请求中级组", mAdType);
                        return true;
                    }
                }

                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Low) {
                    // The lock comes from the constructor and onAdRequestLoaded and is released by
                    // handleAdRequest.
                    if (cacheGroup.isLock()) {
                        DGAdLog.d("AdTag %s admob低级组已锁, 不请求低级组", mAdType);
                        return true;
                    }

                    // Any High or Middle cache, e.g. one High and one Middle gives count 2, pauses
                    // Low.
                    int count = dataBase.cacheCount(mAdType, DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue());
                    if (count > 0) {
                        DGAdLog.d("AdTag %s 高中级填充(%d个),不请求低级组", mAdType, count);
                        return true;
                    }
                }
            } else {
                // Subs groups of fullscreen ads: Middle pauses on any High cache or an Adsense or
                // Facebook Middle cache, and Low pauses on any High or Middle cache.
                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.High) {
                    return false;
                }

                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Middle) {
                    if (dataBase.hasCache(mAdType, DGAdCacheGroupGrade.High.getValue())) {
                        DGAdLog.d("isPaused:%s, Middle, ALL-High, subs", mAdType);
                        return true;
                    }

                    if (null != dataBase.getCache(mAdType, DGAdPlatform.Adsense, DGAdCacheGroupGrade.Middle.getValue())) {
                        DGAdLog.d("isPaused:%s, Middle, Adsense-Middle, subs", mAdType);
                        return true;
                    }

                    if (null != dataBase.getCache(mAdType, DGAdPlatform.Facebook, DGAdCacheGroupGrade.Middle.getValue())) {
                        DGAdLog.d("isPaused:%s, Middle, Facebook-Middle, subs", mAdType);
                        return true;
                    }
                    return false;
                }

                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Low && dataBase.hasCache(mAdType, DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue())) {
                    DGAdLog.d("isPaused:%s, High+Middle, subs", mAdType);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean shouldCache(String platformId) {
        // With no listener, nothing is cached.
        if (null != mListener) {
            return mListener.shouldCache(platformId);
        }

        return false;
    }

    @Override
    public boolean shouldCacheAdpater(DGAdAdapter adapter) {
        // Low adapters are refused when a better fill exists: for subs any cache of this type
        // counts, otherwise only High or Middle caches do.
        if (adapter.getGrade() == DGAdCacheGroupGrade.Low && (adapter.getIsSubs() ? DGAdCacheDataBase.getInstance().hasCache(mAdType) : DGAdCacheDataBase.getInstance().hasCache(mAdType, DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue()))) {
            DGAdLog.d("pause low %s req subs=%s %s", mAdType, adapter.getIsSubs(), adapter.getPlatformId());
            return false;
        }

        // A singleton adapter is refused while it is in use, already cached for its platform, or
        // already has a pending request, so only one instance of it is out at a time.
        if (adapter.isSingleton()) {
            if (DGAdAdapter.isInUse(adapter)) {
                return false;
            }

            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, adapter.getPlatform())) {
                return false;
            }

            if (hasAdRequest(adapter.getAdType(), adapter.getPlatform())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        // Returns null when no listener is set, so callers get no adapter for the platform.
        if (null != mListener) {
            return mListener.adapterForPlatform(platformId);
        }

        return null;
    }

    @Override
    public void onBidRequestLoaded(DGAdBidRequest request) {
        // Bid results are only logged here.
        DGAdLog.d("onBidRequestLoaded:%s %s price=%f", request.getAdapter().getPlatformId(), request.getAdapter().getAdType(), request.getAdapter().getBid().getPrice());
    }

    @Override
    public void onBidRequestFailed(DGAdBidRequest request, String errorMsg) {

    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        // Success and failure both go through handleRequest, since either one can count toward
        // starting the bidding group.
        handleRequest(request);
    }

    @Override
    public void onRequestFailed(DGAdRequest request, String errorMsg) {
        handleRequest((request));
    }

    // Launches bidding once the high group has run enough rounds or already has a cache
    protected void handleRequest(DGAdRequest request) {
        // Acts only when a bidding group exists and is idle. Example with threshold 3: High at 2
        // rounds with no cache returns; at 3 rounds, or with a cache, bidding launches. Without a
        // High group bidding is never launched here.
        if (null != mBidGroup && !mBidGroup.isRuning()) {
            for (DGAdCacheGroup group : mGroups) {
                if (group.getStrategy().getGrade() == DGAdCacheGroupGrade.High) {
                    if (group.getRounds() < getRoundFB() && !group.hasCached())
                        return;

                    if (group.getRounds() >= getRoundFB()) {
                        DGAdLog.d("AdTag %s admob %s 请求次数 %d >= %d, 启动fb!", mAdType, group.getStrategy().getGrade(), group.getRounds(), getRoundFB());
                    } else if (group.hasCached()) {
                        DGAdLog.d("AdTag %s admob %s 已有缓存, 启动fb!", mAdType, group.getStrategy().getGrade(), group.getRounds(), getRoundFB());
                    }

                    mBidGroup.launch();
                    return;
                }
            }
        }
    }

    private int getRoundFB() {
        if (-1 == mRoundFB) {
            // Reads remote key ad_round_fb with default 3 and keeps it; a configured value of -1
            // is indistinguishable from unread and is fetched again on each call.
            mRoundFB = DGAdRemoteConfig.getInstance().getIntForKey("ad_round_fb", 3);
        }
        return mRoundFB;
    }

    public boolean hasBidding() {
        return null != mBidGroup;
    }

    public boolean isBidding() {
        // False when there is no bidding group; otherwise the group's own bidding state decides.
        return hasBidding() && mBidGroup.isBidding();
    }
}
