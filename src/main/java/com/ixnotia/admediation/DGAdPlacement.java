/*
 * Manages one ad placement. The constructor builds the main placement data and, for ad types that
 * support it, a second "subs" set. Enabling the cache lazily creates either a banner loader or a
 * request manager with a main cache manager, and the subs cache manager is launched separately
 * through enableSubs or checkSubs. Cache queries and pops check the main cache first and turn to
 * the subs cache only while a show counter kept in SharedPreferences is under the configured
 * limit. Each selected adapter raises that counter. Subclasses supply adapters and the show logic,
 * and pause, resume and destroy pass state changes to every helper that exists.
 */
package com.ixnotia.admediation;

import android.content.SharedPreferences;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdStack;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.factory.DGAdFactory;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/*
 * 广告位类，负责处理每一个广告位的请求/缓存等功能
 */

public class DGAdPlacement implements DGAdPlacementInterface, DGAdCacheMgr.DGAdCacheMgrListener, DGAdLoader.Listener {

    /**
     * Resolved from config in the constructor; enableCache uses isBanner() on it to choose between
     * the loader path and the request/cache path.
     */
    private DGAdType mAdType = DGAdType.Unknown;
    /**
     * Created only for banner types, by getAdLoaderEx; stopped but kept when caching is disabled.
     */
    private DGAdLoader mAdLoader;
    private DGAdTimer mRefreshTimer = null;
    private String mPlacement = null;
    /**
     * Always built in the constructor, and many lookups read it without a null check.
     */
    private DGAdPlacementData mPlacementData = null;
    /**
     * Non-null only when the ad type supports subs and the placement JSON holds a "subs" object;
     * most subs logic is skipped while it is null.
     */
    private DGAdPlacementData mPlacementDataSubs = null;
    /**
     * Both cache managers are created lazily, share one request manager and one bid manager, and
     * are destroyed and set back to null by enableCache(false).
     */
    private DGAdCacheMgr mCacheMgr = null;
    private DGAdCacheMgr mCacheMgrSubs = null;
    private DGAdRequestMgr mRequestMgr = null;
    private DGAdBidRequestMgr mBidRequestMgr = null;
    private DGAdAdapter mCurrentAdpater = null;
    protected DGAdPlacementListener mListener = null;
    private boolean mAutoRefresh = false;
    private boolean mEnableSubs = false;
    /**
     * Handed out by getTokens; this class itself never pushes or pops it.
     */
    private DGAdStack<String> mTokens = new DGAdStack<>();
    // 覆盖的瀑布流算法(platformId)，大于0时才生效
    private long mOverrideSaturation = 0L;

    /**
     * Seconds returned by getRefreshTimeInterval when the config gives no positive "refresh_time".
     */
    private final static int DEF_REFRESH_SECS = 30;
    /**
     * Shared by all placements; -1 means the remote value has not been read yet.
     */
    private static int sRoundSubs = -1;


    /**
     * getPlacementData must return a non-null object, because has() is called on it whenever the
     * ad type supports subs.
     */
    public DGAdPlacement(String placement) {
        mPlacement = placement;
        mAdType = DGAdConfig.getAdType(placement);
        JSONObject placementJson = DGAdConfig.getInstance().getPlacementData(placement);
        mPlacementData = DGAdPlacementData.build(placementJson, mAdType, false);
        if (DGAdConfig.isSubsSupports(mAdType)) {
            if (placementJson.has("subs")) {
                JSONObject subs = placementJson.optJSONObject("subs");
                if (subs != null) {
                    mPlacementDataSubs = DGAdPlacementData.build(subs, mAdType, true);
                }
            }
        }
    }

    /**
     * 强制改变广告位瀑布流算法，仅在overrideSaturation > 0时生效；
     * <p>
     * 注意该算法会对所有子广告位(如subs等)均有效；
     *
     * @param overrideSaturation 瀑布流算法(platformId)
     */
    public void overridePlacementSaturation(final long overrideSaturation) {
        // Only a changed value is stored. A non-positive value is kept, which makes managers
        // created later skip the override, but managers already overridden are not reset.
        if (mOverrideSaturation != overrideSaturation) {
            mOverrideSaturation = overrideSaturation;
            // 仅在大于0时生效
            if (mOverrideSaturation > 0L) {
                if (null != mCacheMgr) {
                    mCacheMgr.overridePlacementSaturation(mOverrideSaturation);
                }

                if (null != mCacheMgrSubs) {
                    mCacheMgrSubs.overridePlacementSaturation(mOverrideSaturation);
                }
            }
        }
    }

    public DGAdAdapter getCurrentAdapter() {
        return mCurrentAdpater;
    }

    protected void invalidateCurrentAdapter() {
        if (mCurrentAdpater != null) {
            DGAdAdapter.setIsInUse(mCurrentAdpater, false);
            mCurrentAdpater.invalidate();
            mCurrentAdpater = null;
        }
    }

    /**
     * The previous adapter is always released first, so passing null just clears the slot. When
     * the new adapter's platform belongs to the subs data, one subs show is recorded. Example with
     * a limit of 3: the count goes 0 to 1 and the time is stored, then 2 and 3, after which
     * shouldPresentSubs refuses until the window expires.
     */
    public void setCurrentAdapter(DGAdAdapter adapter) {
        invalidateCurrentAdapter();
        if (adapter == null) {
            return;
        }
        mCurrentAdpater = adapter;
        DGAdAdapter.setIsInUse(mCurrentAdpater, true);
        if (mPlacementDataSubs != null
                && mPlacementDataSubs.contains(mCurrentAdpater.getPlatformId())) {
            String key = keyForSubsLimitPresent();
            // Reading through getSubsLimitPresent can reset an expired count to 0 first, so the
            // timestamp below restarts the window.
            int presents = getSubsLimitPresent();
            SharedPreferences.Editor editor = DGAdUtils.getSharedPreferences().edit();
            editor.putInt(key, presents + 1);
            if (presents == 0) {
                // 只有0->1的过程，才从空记时
                editor.putLong(keyForSubsLimitMills(), System.currentTimeMillis());
            }
            editor.apply();
        }
    }

    /**
     * Stops caching, then the timer, then releases the current adapter.
     */
    public void destroy() {
        enableCache(false);
        stopRefreshTimer();
        setCurrentAdapter(null);
    }

    /**
     * Pauses every helper that has been created, and the refresh timer as well.
     */
    public void pause() {
        if (mRequestMgr != null) {
            mRequestMgr.pause();
        }

        if (mBidRequestMgr != null) {
            mBidRequestMgr.pause();
        }

        if (mAdLoader != null) {
            mAdLoader.pause();
        }

        if (mCacheMgr != null) {
            mCacheMgr.pause();
        }

        if (mCacheMgrSubs != null) {
            mCacheMgrSubs.pause();
        }

        pauseRefreshTimer();
    }

    /**
     * Mirror of pause, covering the same helpers and the timer.
     */
    public void resume() {
        if (mRequestMgr != null) {
            mRequestMgr.resume();
        }

        if (mBidRequestMgr != null) {
            mBidRequestMgr.resume();
        }

        if (mAdLoader != null) {
            mAdLoader.resume();
        }

        if (mCacheMgr != null) {
            mCacheMgr.resume();
        }

        if (mCacheMgrSubs != null) {
            mCacheMgrSubs.resume();
        }

        resumeRefreshTimer();
    }

    /**
     * Cache managers reach this through adapterForPlatform, so a subclass must override it; the
     * base version fails its state check.
     */
    @Override
    public DGAdAdapter buildAdapter(final String platformId) {
        // override point , overided by derived class
        DGAdAssert.checkState(false, "override me!");
        return null;
    }

    public void onAdapterCached(DGAdAdapter adapter) {
        // override it by derived class, it will be called back when the adapter cached successfully
    }

    /**
     * The removal goes to both managers because the adapter may belong to either one.
     */
    public void onAdapterRemoved(DGAdAdapter adapter) {
        if (mCacheMgr != null) {
            mCacheMgr.onCacheRemove(adapter);
        }
        if (mCacheMgrSubs != null) {
            mCacheMgrSubs.onCacheRemove(adapter);
        }
    }

    public DGAdAdapter onAdDidLoadEvent(DGAdEvent e) {
        // override it by derived class, it will be called back when the adapter load ad successfully
        return null;
    }

    /**
     * Looks in the main data first, then the subs data; returns null when the main data lacks the
     * platform and there is no subs data.
     */
    protected Map<String, Object> getPlatformInfo(final String platformId) {
        Map<String, Object> ret = null;
        if (mPlacementData.getPlatforms().has(platformId)) {
            ret = mPlacementData.getPlatformInfo(platformId);
        } else if (mPlacementDataSubs != null) {
            ret = mPlacementDataSubs.getPlatformInfo(platformId);
        }
        return ret;
    }

    public boolean isAutoRefresh() {
        return mAutoRefresh;
    }

    /**
     * Turning this off stops the timer, but turning it on does not start one; startRefreshTimer
     * must still be called.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        if (mAutoRefresh != autoRefresh) {
            mAutoRefresh = autoRefresh;
            if (!mAutoRefresh) {
                stopRefreshTimer();
            }
        }
    }

    public DGAdType getAdtype() {
        return mAdType;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public DGAdStack<String> getTokens() {
        return mTokens;
    }

    /*
    show ad, override by derived class
     */
    @Override
    public void showAD(boolean needVerify) {
    }

    @Override
    public void showADByPlatforms(long platformIds) {
    }

    @Override
    public void hideAD() {
    }

    static public interface DGAdPlacementListener {
        void onRewardedVideoPlayCompleted(DGAdPlacement placement, DGAdInfo info);

        void onRewardedVideoDidFailToPlay(DGAdPlacement placement, DGAdInfo info);

        void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object userinfo);

        void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info);

        void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info);

        void onPlacementFilled(DGAdPlacement placement, DGAdInfo info);

        void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object userinfo);

        void onBannerDidFailToRefresh(DGAdPlacement placement, String platformId);

        void onBannerDidRefresh(DGAdPlacement placement, String platformId);

        boolean hasRequest(DGAdPlacement placement, String platformId);

        boolean hasRequestAd(DGAdPlacement placenemt, DGAdType adType, DGAdPlatform adPlatform);
    }

    public DGAdPlacementListener getListener() {
        return mListener;
    }

    public void setListener(DGAdPlacementListener listener) {
        mListener = listener;
    }

    /**
     * The subs cache counts only while shouldPresentSubs allows it, and that check may reset the
     * stored show count.
     */
    public boolean hasCached() {
        if (mCacheMgr != null && mCacheMgr.hasCached()) {
            return true;
        } else if (mCacheMgrSubs != null && shouldPresentSubs()) {
            return mCacheMgrSubs.hasCached();
        }
        return false;
    }

    public boolean hasCached(long grades) {
        if (mCacheMgr != null && mCacheMgr.hasCached(grades)) {
            return true;
        } else if (mCacheMgrSubs != null && shouldPresentSubs()) {
            return mCacheMgrSubs.hasCached(grades);
        }
        return false;
    }

    // 判断当前广告位是否已经有了指定的广告平台(platformIds)缓存
    public boolean hasCacheByPlatforms(long platformIds) {
        if (mCacheMgr != null && mCacheMgr.hasCacheByPlatforms(platformIds)) {
            return true;
        } else if (mCacheMgrSubs != null && shouldPresentSubs()) {
            return mCacheMgrSubs.hasCacheByPlatforms(platformIds);
        }
        return false;
    }

    /**
     * Reads the shared cache database for this ad type and grade, not this placement's own
     * managers. It sorts the results with DGAdCacheDataBase.sort and pops the first one by its SDK
     * placement id.
     */
    private DGAdAdapter popCacheByGrade(DGAdCacheGroupGrade grade) {
        ArrayList<DGAdAdapter> caches = DGAdCacheDataBase.getInstance().getCaches(mAdType, grade.getValue());
        if (caches.isEmpty()) {
            return null;
        }

        DGAdCacheDataBase.sort(caches);
        DGAdAdapter adapter = caches.get(0);

        return DGAdCacheDataBase.getInstance().popCache(mAdType, adapter.sdkPlacementId());
    }

    /**
     * Returns null when there is no main manager. While subs may be shown, the main manager is
     * bypassed and the database is tried in the order High, Middle, Low; if all three are empty,
     * an error is logged and null is returned.
     */
    public DGAdAdapter popCache() {
        if (mCacheMgr == null) {
            return null;
        }

        if (mCacheMgrSubs != null && shouldPresentSubs()) {
            DGAdCacheGroupGrade[] grades = new DGAdCacheGroupGrade[]{
                    DGAdCacheGroupGrade.High,
                    DGAdCacheGroupGrade.Middle,
                    DGAdCacheGroupGrade.Low
            };

            for (int index = 0; index < grades.length; ++index) {
                DGAdAdapter adapter = popCacheByGrade(grades[index]);
                if (adapter != null) {
                    return adapter;
                }
            }

            DGAdLog.e("popCache: an unexpected reach code has occurred!");
            return null;
        }
        if (mCacheMgrSubs != null) {
            DGAdLog.d("%s popCache shouldPresentSubs:NO", mPlacement);
        }
        return mCacheMgr.popCache();
    }

    /**
     * Main manager first, then the subs manager only if subs may be shown; null when neither has a
     * match.
     */
    public DGAdAdapter popCache(long platformIds) {
        DGAdAdapter ret = null;
        if (mCacheMgr != null) {
            ret = mCacheMgr.popCacheByPlatforms(platformIds);
            if (ret != null) {
                return ret;
            }
        }
        // no cache for the moment
        if (mCacheMgrSubs != null && shouldPresentSubs()) {
            ret = mCacheMgrSubs.popCacheByPlatforms(platformIds);
        }
        return ret;
    }

    /**
     * Unlike the cache queries, the subs manager is consulted here whether or not the show limit
     * allows subs.
     */
    public boolean hasRequest(final String platformId) {
        return (mCacheMgr != null && mCacheMgr.hasRequest(platformId))
                || (mCacheMgrSubs != null && mCacheMgrSubs.hasRequest(platformId));
    }

    public boolean hasRequest(DGAdType adType, DGAdPlatform platform) {
        return (mCacheMgr != null && mCacheMgr.hasRequest(adType, platform))
                || (mCacheMgrSubs != null && mCacheMgrSubs.hasRequest(adType, platform));
    }

    /**
     * Main mapping first, then the subs mapping; null when neither knows the id.
     */
    public String sdkIdToPlatformId(final String sdkId) {
        String ret = mPlacementData.getPlatformId(sdkId);
        if (ret == null && mPlacementDataSubs != null) {
            ret = mPlacementDataSubs.getPlatformId(sdkId);
        }
        return ret;
    }

    public String platformToSdkId(final String platformId) {
        String ret = mPlacementData.getSdkId(platformId);
        if (ret == null && mPlacementDataSubs != null) {
            ret = mPlacementDataSubs.getSdkId(platformId);
        }
        return ret;
    }

    // dgad ext feature support
    public boolean hasSubs() {
        return mPlacementDataSubs != null;
    }

    public boolean isSubsEnabled() {
        return mEnableSubs;
    }

    /**
     * Disabling stops the subs manager but keeps it. Enabling needs a main cache manager and a
     * subs manager that can be built, and the flag is set only then, so a failed attempt can be
     * tried again later.
     */
    public void enableSubs(boolean enabled) {
        if (!enabled) {
            mEnableSubs = enabled;
            if (mCacheMgrSubs != null) {
                mCacheMgrSubs.stop();
            }
        } else if (!mEnableSubs) {
            if (mCacheMgr != null && getCacheMgrSubsEx() != null) {
                mEnableSubs = enabled;
                getCacheMgrSubsEx().launch();
            } else if (this.hasSubs()) {
                DGAdLog.e("第三方缓存启动失败!");
            } else {
                DGAdLog.d("无第三方配置!");
            }
        } else {
            DGAdLog.d("第三方缓存已启动过了!");
        }
    }


    /**
     * 检查是否需要启动第三方， 当缓存高级请求次数大于等于指定阈值时，启动第三方缓存
     */
    public void checkSubs() {
        // Example with the default threshold of 5: once the main manager reports 5 High-grade
        // rounds, subs are enabled, and after that isSubsEnabled makes this a no-op.
        if (this.hasSubs() && !this.isSubsEnabled()) {
            boolean bStart = (mCacheMgr != null
                    && mCacheMgr.getRounds(DGAdCacheGroupGrade.High) >= getRoundSubs());
            if (bStart) {
                DGAdLog.d("AdTag %s admob高级请求次数%d >= %d,启动第三方!", mAdType, mCacheMgr.getRounds(DGAdCacheGroupGrade.High), getRoundSubs());
                this.enableSubs(true);
            }
        }
    }

    /*
    if enable == TRUE ,启动缓存，否则停止缓存（释放缓存）
     */
    public void enableCache(boolean enable) {
        // Enabling does not launch the subs cache; that is left to enableSubs. getCacheMgrEx can
        // return null when the placement has no countries, and then only the request manager runs.
        if (enable) {
            if (mAdType.isBanner()) {
                DGAdLoader loader = this.getAdLoaderEx();
                loader.launch();
            } else {
                DGAdRequestMgr requestMgr = this.getRequestMgrEx();
                requestMgr.launch();

                DGAdCacheMgr cacheMgr = this.getCacheMgrEx();
                if (cacheMgr != null) {
                    cacheMgr.launch();
                }
            }
        } else {
            if (mAdType.isBanner()) {
                if (mAdLoader != null) {
                    mAdLoader.stop();
                }
            } else {
                // Each listener is cleared before destroy so no callback reaches this placement
                // during teardown. Nulling the fields makes the next enable build fresh managers,
                // while the request and bid managers are kept.
                if (mCacheMgr != null) {
                    mCacheMgr.setListener(null);
                    mCacheMgr.destroy();
                    mCacheMgr = null;
                }

                if (mCacheMgrSubs != null) {
                    mCacheMgrSubs.setListener(null);
                    mCacheMgrSubs.destroy();
                    mCacheMgrSubs = null;
                }
            }
            stopRefreshTimer();
        }
    }

    @Override
    public void onRefresh(DGAdTimer timer) {
        DGAdLog.v("DGAdPlacement onRefresh:%s", mPlacement);
    }

    @Override
    public boolean shouldCache(final String platformId) {

        // A platform that does not support this ad type is never cached. The Min strategy always
        // caches. Otherwise caching is skipped when the listener reports an existing request for
        // the matching SDK id.
        if (!DGAdFactory.isAdSupported(DGAdConfig.getAdPlatform(platformId), mAdType)) {
            return false;
        }

        if (DGAdCacheStrategy.Min == DGAdConfig.getInstance().getStrategy()) {
            return true;
        }

        if (mListener != null) {
            String sdkId = platformToSdkId(platformId);
            return !mListener.hasRequest(this, sdkId);
        }

        return true;
    }

    @Override
    public boolean hasRequestAd(DGAdType adType, DGAdPlatform adPlatform) {
        if (mListener != null) {
            return mListener.hasRequestAd(this, adType, adPlatform);
        }
        return false;
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        return buildAdapter(platformId);
    }

    /**
     * Does nothing unless auto refresh is on. Without a valid timer, a repeating one is built from
     * the option's refresh interval and fired at once, but only when that interval is positive. An
     * existing valid timer is resumed instead.
     */
    protected void startRefreshTimer() {
        if (!mAutoRefresh) {
            return;
        }

        if (mRefreshTimer == null || !mRefreshTimer.isValid()) {
            long refreshTime = mPlacementData.getOption().getRefreshInterval();
            if (refreshTime > 0) {
                mRefreshTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        onRefresh(timer);
                    }
                }, refreshTime, true);
                mRefreshTimer.scheduleNow();
            }
        } else {
            resumeRefreshTimer();
        }
    }

    /**
     * Checking validity and pause state first makes repeated pause calls harmless.
     */
    public void pauseRefreshTimer() {
        if (mRefreshTimer != null && mRefreshTimer.isValid() && !mRefreshTimer.isPaused()) {
            mRefreshTimer.pause();
        }
    }

    public void resumeRefreshTimer() {
        if (mRefreshTimer != null && mRefreshTimer.isValid() && mRefreshTimer.isPaused()) {
            mRefreshTimer.resume();
        }
    }

    /**
     * Invalidates and drops the timer, so startRefreshTimer builds a new one next time.
     */
    protected void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.invalidate();
            mRefreshTimer = null;
        }
    }

    /**
     * Example: a "refresh_time" of 0 or a negative value gives 30.
     */
    protected long getRefreshTimeInterval() {
        long interval = DGAdConfig.getInstance().getPlacementOptionNumber(mPlacement, "refresh_time");
        if (interval > 0) {
            return interval;
        }
        return DEF_REFRESH_SECS;
    }

    protected long getReplaceTimeInterval() {
        return DGAdConfig.getInstance().getPlacementOptionNumber(mPlacement, "b_replace_time");
    }

    /**
     * Keys include the placement name, so each placement keeps its own subs window and count.
     */
    protected String keyForSubsLimitMills() {
        return String.format("%s_tp_queue_time", mPlacement);
    }

    protected String keyForSubsLimitPresent() {
        return String.format("%s_tp_max_show", mPlacement);
    }

    /**
     * Precondition: the subs data must be non-null, because it is read whenever the stored count
     * is positive. Once the elapsed milliseconds since the stored time exceed getSubsLimitSecs(),
     * the count is reset to 0 and saved.
     */
    protected int getSubsLimitPresent() {
        final String key = keyForSubsLimitPresent();
        final SharedPreferences pref = DGAdUtils.getSharedPreferences();
        int present = pref.getInt(key, 0);
        if (present > 0) {
            long queueMills = pref.getLong(keyForSubsLimitMills(), 0);
            if (System.currentTimeMillis() - queueMills > mPlacementDataSubs.getOption().getSubsLimitSecs()) {
                // 队列时间过期，需要更新
                SharedPreferences.Editor editor = pref.edit();
                present = 0;
                editor.putInt(key, 0);
                editor.apply();
            }
        }
        return present;
    }

    /**
     * A maximum of zero or less turns subs showing off entirely. Example with a maximum of 2:
     * stored counts 0 and 1 allow subs, and 2 refuses until the window expires.
     */
    protected boolean shouldPresentSubs() {
        if (mPlacementDataSubs == null
                || mPlacementDataSubs.getOption().getSubsMaxPresents() <= 0) {
            return false;
        }

        int present = getSubsLimitPresent();
        return present < mPlacementDataSubs.getOption().getSubsMaxPresents();
    }


    protected DGAdLoader getAdLoader() {
        return mAdLoader;
    }

    /**
     * Banner placements must have exactly one strategy, as the state check asserts.
     */
    protected DGAdLoader getAdLoaderEx() {
        if (mAdLoader == null) {
            DGAdStrategy[] strategies = mPlacementData.getStrategies();
            DGAdAssert.checkState(strategies.length == 1);
            DGAdLoaderGroup loadGroup = DGAdLoaderGroup.build(strategies[0]);
            mAdLoader = DGAdLoader.build(this, mPlacementData, loadGroup);
        }
        return mAdLoader;
    }

    protected DGAdCacheMgr getCacheMgr() {
        return mCacheMgr;
    }

    protected DGAdCacheMgr getCacheMgrSubs() {
        return mCacheMgrSubs;
    }

    /**
     * Returns null when the main data lists no countries, and callers must handle that. An active
     * saturation override is applied here because overridePlacementSaturation only reaches
     * managers that already exist.
     */
    protected DGAdCacheMgr getCacheMgrEx() {
        if (mCacheMgr == null
                && mPlacementData != null
                && mPlacementData.getCountries() != null
                && mPlacementData.getCountries().length > 0) {
            mCacheMgr = new DGAdCacheMgr(mPlacement, mPlacementData, getRequestMgrEx(), getBidRequestMgrEx());
            mCacheMgr.setListener(this);
            if (mOverrideSaturation > 0L) {
                mCacheMgr.overridePlacementSaturation(mOverrideSaturation);
            }
        }
        return mCacheMgr;
    }

    /**
     * Same rule as the main manager, but it also needs subs data with countries and non-null
     * strategies. It uses the same shared request and bid managers.
     */
    protected DGAdCacheMgr getCacheMgrSubsEx() {
        if (mCacheMgrSubs == null
                && mPlacementDataSubs != null
                && mPlacementDataSubs.getCountries() != null
                && mPlacementDataSubs.getCountries().length > 0
                && mPlacementDataSubs.getStrategies() != null
                ) {
            mCacheMgrSubs = new DGAdCacheMgr(mPlacement, mPlacementDataSubs, getRequestMgrEx(), getBidRequestMgrEx());
            mCacheMgrSubs.setListener(this);
            if (mOverrideSaturation > 0L) {
                mCacheMgrSubs.overridePlacementSaturation(mOverrideSaturation);
            }
        }
        return mCacheMgrSubs;
    }

    /**
     * The Min strategy uses the shared instance with no delay or interval applied. Banner types
     * share the banner instance, and other types get a private manager. The placement is
     * registered only on first creation.
     */
    protected DGAdRequestMgr getRequestMgrEx() {
        if (mRequestMgr == null) {
            if (DGAdCacheStrategy.Min == DGAdConfig.getInstance().getStrategy()) {
                mRequestMgr = DGAdRequestMgr.getInstance();
            } else {
                if (DGAdType.Banner == mAdType
                        || DGAdType.Hbanner == mAdType
                        || DGAdType.Bbanner == mAdType) {
                    mRequestMgr = DGAdRequestMgr.getBannerInstance();
                } else {
                    mRequestMgr = new DGAdRequestMgr();
                }
                mRequestMgr.setLaunchDelay(mPlacementData.getOption().getLaunchDelay());
                mRequestMgr.setScheduleInterval(mPlacementData.getOption().getScheduleInterval());
            }

            mRequestMgr.addPlacemnt(mPlacement);
        }
        return mRequestMgr;
    }

    /**
     * Created only when the main data has bidding; otherwise null is passed to the cache managers.
     */
    protected DGAdBidRequestMgr getBidRequestMgrEx() {
        if (mBidRequestMgr == null && mPlacementData.hasBidding()) {
            mBidRequestMgr = DGAdBidRequestMgr.getInstance();
        }

        return mBidRequestMgr;
    }

    /**
     * Reads "ad_round_subs" once, defaulting to 5, and reuses that value for every placement
     * afterward.
     */
    private static int getRoundSubs() {
        if (-1 == sRoundSubs) {
            sRoundSubs = DGAdRemoteConfig.getInstance().getIntForKey("ad_round_subs", 5);
        }
        return sRoundSubs;
    }
}
