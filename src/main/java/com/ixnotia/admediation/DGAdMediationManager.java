/*
 * Central singleton that coordinates an app's ad placements. onCreate stores the activity and
 * context, registers a native renderer and starts loading remote config and device data. Once both
 * loaded callbacks have fired and auto-launch is on, launchEcpm builds one placement per
 * configured key, applies settings that callers parked in maps before launch, and starts network
 * monitoring. Public calls by placement name are looked up in the placement array and either
 * forwarded or parked until launch. Cache, placement, ad-event and network callbacks are fanned
 * out to placements or forwarded to the app listener, while lifecycle hooks pause and resume
 * placements around background time.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdConsentDialog;
import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdNetworkListener;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.ixnotia.admediation.natives.DGAdNativeRendererRegistry;
import com.ixnotia.admediation.natives.DGAdStaticNativeAdRenderer;
import com.ixnotia.admediation.natives.DGAdViewBinder;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.ixnotia.admediation.placement.DGAdInterstitialPlacement;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.placement.DGAdRewardedVideoPlacement;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdBrowserAgent;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implementing all these listener interfaces lets one instance receive every callback. It
 * registers with the cache database and device data in onCreate, with the network in launchEcpm,
 * and with each placement as it is built.
 */
public class DGAdMediationManager implements DGAdConfig.DGAdConfigListener, DGS3Devices.DGS3DevicesListener, DGAdCacheDataBase.DGAdCacheDataBaseListener, DGAdPlacement.DGAdPlacementListener, DGAdEventListener, DGAdNetworkListener {
    /**
     * Created lazily by getInstance; all state below lives on this single object for the life of
     * the process.
     */
    private static DGAdMediationManager mInstance = null;

    /**
     * 广告状态和回调
     */
    public interface DGAdMediationManagerListener {
        /**
         * Invoked at the end of launchEcpm, after placements are built and network monitoring has
         * started; launchEcpm runs its body only once per instance.
         */
        void onAdMediationDidLaunch();

        /**
         * The last argument is passed through unchanged from the placement callback and carries
         * the native ad object when there is one.
         */
        void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object dgAdNativeAd);

        void onPlacementFilled(DGAdPlacement placement, DGAdInfo info);

        void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object dgAdNativeAd);

        void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info);

        void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info);

        void onRewardedVideoPlayCompleted(DGAdPlacement placement, DGAdInfo info);

        void onRewardedVideoDidFailToPlay(DGAdPlacement placement, DGAdInfo info);

        /**
         * Forwarded from onBannerDidRefresh with the platform id reported by the placement.
         */
        void onBannerDidRefresh(DGAdPlacement placement, String platformId);

        void onBannerDidFailToRefresh(DGAdPlacement placement, String platformId);
    }

    //一些全局变量
    private WeakReference<Activity> mActivity = null;
    /**
     * Null until launchEcpm builds it. Every name-based call searches this array, and several park
     * their argument in a map below when no placement matches.
     */
    private DGAdPlacement[] mPlacements = null;
    private DGAdMediationManagerListener mListener = null;
    /**
     * Set by setNoAdDefault; launchEcpm reads it again so placements built later still have
     * caching off for types marked disabledByNoAd.
     */
    private boolean mNoAd = false;
    /**
     * Makes pause and resume act once per transition; it only changes when mPlacements is
     * non-null.
     */
    private boolean mPaused = false;

    /**
     * Becomes true at the start of launchEcpm and is never reset, which makes launchEcpm a
     * one-time operation.
     */
    private boolean mLaunched = false;
    /**
     * These two flags are set by onConfigLoaded and onDevicesLoaded. Whichever callback arrives
     * second triggers launchEcpm, and launch also needs both before it builds placements.
     */
    private boolean mEcpmLoaded = false;
    private boolean mDevicesLoaded = false;
    /**
     * True between onPause and onResume. While it is set, network recovery does not resume
     * placements, and a launch that completes during this time starts the background timer.
     */
    private boolean mEnterbackground = false;
    private DGAdTimer mEnterbackgroundTimer = null;
    /**
     * Delay given to the background timer before it pauses all placements: 60 * 1000 = 60000.
     */
    public static final int EnterBackgroundDelay = 60 * 1000;
    /**
     * Static, so it can be read and set before getInstance is ever called; starts as IN_APP.
     */
    private static DGAdBrowserAgent mBrowserAgent = DGAdBrowserAgent.IN_APP;
    /**
     * When false, the loaded callbacks do not launch on their own and the app must call launch.
     * launch sets it back to true if loading has not finished yet.
     */
    private boolean mAutoLaunch = true;

    /**
     * Tokens parked by placement name before the placement exists; launchEcpm copies them into the
     * new placements. Calls made after launch go straight to the placement and leave these maps
     * untouched.
     */
    private HashMap<String, String> mTokens = new HashMap<>();
    private HashMap<String, Boolean> mEnableds = new HashMap<>();
    /**
     * Banner position parked by showBanner when no banner placement matches. launchEcpm re-shows
     * only Banner and Hbanner types from it, and hidePlacement drops an entry while no placement
     * matches.
     */
    private HashMap<String, BannerPos> mVisibles = new HashMap<>();
    /**
     * Saturation override per placement name; launchEcpm applies it only to placements left
     * enabled.
     */
    private HashMap<String, Long> mSaturations = new HashMap<>();
    //调试开关
    private boolean mDebugToast = false;

    //广告合规性相关方法
    public static boolean needConsent() {
        return DGAdUtils.needConsent();
    }

    public static void grantConsent() {
        DGAdUtils.setGDPRConsent(1);
    }

    public static void revokeConsent() {
        DGAdUtils.setGDPRConsent(-1);
    }

    /**
     * The choice is stored through grantConsent or revokeConsent before the caller's listener
     * runs, so code in that listener already sees the new setting. The listener may be null.
     */
    public static void showConsent(Context context, final DGAdConsentDialog.Listener listener) {
        DGAdConsentDialog.showConsent(context, new DGAdConsentDialog.Listener() {
            @Override
            public void onDismissWithConsent(boolean consent) {
                if (consent) {
                    grantConsent();
                } else {
                    revokeConsent();
                }
                if (listener != null) {
                    listener.onDismissWithConsent(consent);
                }
            }
        });
    }

    /**
     * Returns null before onCreate, or once the activity has been garbage collected, because only
     * a weak reference is held.
     */
    public Activity getActivity() {
        return (mActivity != null) ? mActivity.get() : null;
    }


    /**
     * Linear search by name that returns the first placement whose name equals the argument. It
     * returns null before launch or when no configured key matches.
     */
    public DGAdPlacement getPlacement(String placement) {
        if (mPlacements != null) {
            for (DGAdPlacement adPlacement : mPlacements) {
                if (adPlacement.getPlacement().equals(placement)) {
                    return adPlacement;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DGAdMediationManager getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdMediationManager();
        }
        return mInstance;
    }


    public DGAdMediationManagerListener getListener() {
        return mListener;
    }

    /**
     * Replaces any earlier listener. Every forwarding method checks for null, so clearing it is
     * allowed.
     */
    public void setListener(DGAdMediationManagerListener listener) {
        mListener = listener;
    }

    //设置一个用来显示广告的容器view
    public void setContentView(View view) {
        DGAdUtils.setContentView(view);
    }

    //呈现一个广告
    public void showPlacement(String placement) {
        showPlacement(placement, false);
    }

    /**
     * Does nothing when no placement matches; unlike the banner and token calls, nothing is stored
     * for later.
     */
    public void showPlacement(String placement, boolean autoClean) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            adPlacement.showAD(autoClean);
        }
    }

    public void showPlacementByPlatforms(String placement, long platforms) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            adPlacement.showADByPlatforms(platforms);
        }
    }

    //隐藏某个广告位的广告
    public void hidePlacement(String placement) {
        // With no matching placement, the position parked by showBanner is removed instead, so
        // launchEcpm will not show that banner.
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            adPlacement.hideAD();
        } else {
            mVisibles.remove(placement);
        }
    }

    //暂停广告位定时器
    public void pauseRefreshTimer(String placement) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            adPlacement.pauseRefreshTimer();
        }
    }

    //恢复广告位定时器
    public void resumeRefreshTimer(String placement) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            adPlacement.resumeRefreshTimer();
        }
    }

    //查询某个广告位是否已经有广告缓存
    public boolean hasCached(String placement) {
        // Gives false when no placement matches, which includes every call before launch.
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            return adPlacement.hasCached();
        }
        return false;
    }

    public boolean hasCached(String placement, long grades) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            return adPlacement.hasCached(grades);
        }
        return false;
    }
    //同上
    public boolean hasCacheByPlatforms(String placement, long platforms) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            return adPlacement.hasCacheByPlatforms(platforms);
        }
        return false;
    }

    /**
     * Counts come from the shared cache database per ad type, not per placement, and do not go
     * through mPlacements.
     */
    public int cacheCount(DGAdType adType) {
        return DGAdCacheDataBase.getInstance().cacheCount(adType);
    }


    public int cacheCount(DGAdType adType, long grades) {
        return DGAdCacheDataBase.getInstance().cacheCount(adType, grades);
    }
    //获取相应广告类型里缓存顶部广告的价格
    public double getPrice(DGAdType adType) {
        // top is the adapter at the head of the cache for this type; an empty cache gives a price
        // of 0.
        DGAdAdapter adapter = DGAdCacheDataBase.getInstance().top(adType);
        return (adapter != null) ? adapter.getPrice() : 0;
    }

    public boolean shouldPresentSubs(String placement) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            return adPlacement.shouldPresentSubs();
        }
        return false;
    }

    public void enablePlacementSubs(String placement) {
    }

    /**
     * After launch the token is the top of the placement's token store. Before launch it comes
     * from the parked map, giving null when nothing was set.
     */
    public String getToken(String placement) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            return (String) adPlacement.getTokens().top();
        }
        return mTokens.get(placement);
    }

    /**
     * Before launch, a null token removes the parked entry, so launchEcpm later sets null on the
     * placement's token store.
     */
    public void setToken(String placement, String token) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            adPlacement.getTokens().set(token);
        } else {
            if (token != null) {
                mTokens.put(placement, token);
            } else {
                mTokens.remove(placement);
            }
        }
    }

    //手动设置某个广告位是否开启预缓存
    public void enablePlacement(String placement, boolean enabled) {
        // Before launch the choice is parked. launchEcpm treats a parked false as off, and treats
        // a parked true the same as no entry.
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            adPlacement.enableCache(enabled);
        } else {
            mEnableds.put(placement, enabled);
        }
    }

    //默认无广告，关闭受无广告影响的广告位
    public void setNoAdDefault() {
        // Before launch mPlacements is null, so only the flag is set and launchEcpm applies it.
        // After launch, each placement whose type is disabledByNoAd has caching turned off through
        // enablePlacement.
        mNoAd = true;
        if (mPlacements != null) {
            for (DGAdPlacement placement : mPlacements) {
                if (placement.getAdtype().disabledByNoAd()) {
                    enablePlacement(placement.getPlacement(), false);
                }
            }
        }
    }

    //覆盖某个广告位的饱和度
    public void overridePlacementSaturation(String placement, long count) {
        // Before launch the count is parked and applied in launchEcpm, but only if that placement
        // ends up enabled.
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null) {
            adPlacement.overridePlacementSaturation(count);
        } else {
            mSaturations.put(placement, count);
        }
    }

    //开启toast调试，同时设置测试广告模式
    public void enableToastDebug(boolean enabled) {
        // Also switches DGAdSetting's test ad mode, so debug toasts and test ads are turned on and
        // off together.
        mDebugToast = enabled;
        DGAdSetting.setTestAdModel(enabled);
    }

    //配合enableToastDebug使用
    public void debugToast(String text, Object... args) {
        // Toasts only while enableToastDebug(true) is in effect; otherwise the call is ignored.
        if (mDebugToast) {
            DGAdUtils.toast(text, args);
        }
    }

    //获取原生广告
    public DGAdNativeAdapter getNativeAd(String placement) {
        DGAdPlacement adPlacement = getPlacement(placement);
        // Returns null for an unknown name or for a placement that is not native.
        if (adPlacement != null && adPlacement instanceof DGAdNativePlacement) {
            DGAdNativePlacement nativePl = (DGAdNativePlacement) adPlacement;
            return nativePl.getNativeAd();
        }
        return null;
    }

    //设置原生广告的layout参数
    public void setNativeLayoutParams(String placement, RelativeLayout.LayoutParams lp) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null && adPlacement instanceof DGAdNativePlacement) {
            DGAdNativePlacement nativePl = (DGAdNativePlacement) adPlacement;
            nativePl.setLayoutParams(lp);
        }
    }
    //呈现一个banner型广告,top为true表示呈现在屏幕上方
    public void showBanner(String placement, boolean top, boolean autoClean) {
        showBanner(placement, top, autoClean, DGAdAnchor.Right);
    }
    //同上，可指定锚点
    public void showBanner(String placement, boolean top, boolean autoClean, DGAdAnchor anchor) {
        // A name whose placement is missing or not a banner placement is parked in mVisibles, but
        // launchEcpm reads it back only for Banner and Hbanner types. The position is set before
        // showAD so the ad appears where requested.
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null && adPlacement instanceof DGAdBannerPlacement) {
            DGAdBannerPlacement bannerPl = (DGAdBannerPlacement) adPlacement;
            bannerPl.setPosition(top, anchor);
            bannerPl.showAD(autoClean);
        } else {
            mVisibles.put(placement, new BannerPos(top, anchor));
        }
    }


    //在指定区域显示Bbanner广告
    public void showBbanner(String placement, Rect rect, boolean showCloseBtn) {
        DGAdPlacement adPlacement = getPlacement(placement);
        // Only the Bbanner type is accepted, and launchEcpm builds a banner placement for that
        // type, so the cast holds. The frame is passed as left, top, width and height taken from
        // rect.
        if (adPlacement != null && adPlacement.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement bannerPl = (DGAdBannerPlacement) adPlacement;
            bannerPl.setFrame(rect.left, rect.top, rect.width(), rect.height(), showCloseBtn);
            bannerPl.showAD(false);
        }
    }

    public void hideBbanner(String placement, boolean isClean) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null && adPlacement.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement bannerPl = (DGAdBannerPlacement) adPlacement;
            // isClean removes the loaded ad through cleanAd; otherwise the ad is only hidden and
            // stays loaded.
            if (isClean) {
                bannerPl.cleanAd();
            } else {
                bannerPl.hideAD();
            }
        }
    }

    public void resumeBbanner(String placement) {
        resumeBbanner(placement, null);
    }
    //恢复Bbanner广告的呈现，token变化时压入新token
    public void resumeBbanner(String placement, String token) {
        DGAdPlacement adPlacement = getPlacement(placement);
        if (adPlacement != null && adPlacement.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement bannerPl = (DGAdBannerPlacement) adPlacement;
            // A token is pushed only when it is non-empty and differs from the current top. For
            // example, with top "a", token "a" pushes nothing and token "b" is pushed;
            // showAD(true) runs in either case.
            if (token != null && !token.isEmpty()) {
                String oldToken = (String) bannerPl.getTokens().top();
                if (oldToken == null || !token.equals(oldToken)) {
                    bannerPl.getTokens().push(token);
                }
            }
            bannerPl.showAD(true);
        }
    }

    //浏览器类型
    public static DGAdBrowserAgent getBrowserAgent() {
        return mBrowserAgent;
    }

    public static void setBrowserAgent(DGAdBrowserAgent agent) {
        mBrowserAgent = agent;
    }

    public boolean isAutoLaunch() {
        return mAutoLaunch;
    }

    public void setAutoLaunch(boolean autoLaunch) {
        mAutoLaunch = autoLaunch;
    }


    // 生命周期
    public void onCreate(Activity activity, String appID) {
        Log.i("DGAd", "VERSION_STRING=" + VERSION_STRING);
        // Only a weak reference is kept, so the manager does not keep the activity alive. The
        // context and a main-looper handler are stored in DGAdUtils, and launchEcpm later reads
        // the context back through getContext.
        mActivity = new WeakReference<Activity>(activity);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        DGAdUtils.setContext(activity);
        DGAdUtils.setHandler(mainHandler);
        DGAdNetwork.getInstance(activity);

        // A null or empty appID leaves the package name used by config and device loading
        // unchanged.
        if (appID != null && !appID.isEmpty()) {
            DGAdConfig.setPackageName(appID);
            DGS3Devices.setPackageName(appID);
        }

        // Builds a view binder over the native ad layout's views and registers a static renderer
        // for it. If a field is missing at run time, the NoSuchFieldError is caught and printed,
        // and onCreate continues without the renderer.
        try {
            DGAdViewBinder v = new DGAdViewBinder.Builder(R.layout.native_ad_layout)
                    .titleId(R.id.native_title)
                    .textId(R.id.native_text)
                    .mediaLayoutId(R.id.native_mediaLayout)
                    .iconImageId(R.id.native_icon_image)
                    .callToActionId(R.id.native_cta)
                    .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                    .build();
            DGAdStaticNativeAdRenderer r = new DGAdStaticNativeAdRenderer(v);
            DGAdNativeRendererRegistry.getInstance().registerAdRenderer(r);
        } catch (NoSuchFieldError err) {
            err.printStackTrace();
        }
        // Listeners are set before the config update is posted, so the loaded callbacks and cache
        // events reach this instance. updateConfigs is posted to the UI thread with delay 0
        // instead of running inline.
        DGAdCacheDataBase.getInstance().setListener(this);
        DGS3Devices.getInstance().setListener(this);
        DGAdLifecycleManager.getInstance().onCreate(activity);
        //在UI线程上更新配置
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                updateConfigs();
            }
        }, 0);
    }

    public void onStart(Activity activity) {
        DGAdLifecycleManager.getInstance().onStart(activity);
    }

    public void onStop(Activity activity) {
        DGAdLifecycleManager.getInstance().onStop(activity);
    }

    public void onPause(Activity activity) {
        // Set even before launch, so a launch that finishes while the app is in background still
        // starts the background timer.
        mEnterbackground = true;
        if (mLaunched) {
            // Stopping first restarts the delay, because start does nothing while a timer exists.
            // Banner placements are paused at once; the rest are paused only if the timer fires.
            stopEnterBackgroundTimer();
            startEnterBackgroundTimer();
            if (mPlacements != null) {
                for (DGAdPlacement placement : mPlacements) {
                    if (placement.getAdtype().isBanner()) {
                        placement.pause();
                        placement.pauseRefreshTimer();
                    }
                }
            }
        }
        DGAdLifecycleManager.getInstance().onPause(activity);
    }

    public void onResume(Activity activity) {
        // Cancelling the timer means a return within the delay leaves other placements running.
        // Resume happens only on a connected network; otherwise a later connected network callback
        // calls resume, since this flag is now false.
        mEnterbackground = false;
        stopEnterBackgroundTimer();
        if (mLaunched) {
            NetworkInfo networkInfo = DGAdNetwork.getInstance(activity).getNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                resume();
                if (mPlacements != null) {
                    for (DGAdPlacement placement : mPlacements) {
                        if (placement.getAdtype().isBanner()) {
                            placement.resume();
                            placement.resumeRefreshTimer();
                        }
                    }
                }
            }
        }

        DGAdLifecycleManager.getInstance().onResume(activity);
    }

    public void onDestroy(Activity activity) {
        // Stops network monitoring and destroys each placement. mPlacements and mLaunched keep
        // their values, so launchEcpm will not build placements again on this instance.
        DGAdNetwork.getInstance(activity).stopMonitoring();
        DGAdLifecycleManager.getInstance().onDestroy(activity);
        if (mPlacements != null) {
            for (DGAdPlacement placement : mPlacements) {
                placement.destroy();
            }
        }
        stopEnterBackgroundTimer();
    }

    public void onRestart(Activity activity) {
        DGAdLifecycleManager.getInstance().onRestart(activity);
    }

    public boolean onBackPressed(Activity activity) {
        return DGAdLifecycleManager.getInstance().onBackPressed(activity);
    }

    //手动启动广告加载，配置未就绪时改为加载完成后自动启动
    public void launch() {
        // When both loads are done, placements are built now. Otherwise auto-launch is turned on
        // so whichever loaded callback arrives last builds them. A repeated launch returns early
        // inside launchEcpm.
        if (mEcpmLoaded && mDevicesLoaded) {
            launchEcpm();
        } else {
            if (!mAutoLaunch) {
                mAutoLaunch = true;
            }
        }
    }
    //暂停所有广告
    public void pause() {
        // Before launch mPlacements is null and mPaused stays false, so a pause then leaves no
        // state behind; resume mirrors this.
        if (!mPaused) {
            if (mPlacements != null) {
                mPaused = true;
                for (DGAdPlacement placement : mPlacements) {
                    placement.pause();
                }
            }
        }
    }
    //恢复所有广告
    public void resume() {
        if (mPaused) {
            if (mPlacements != null) {
                mPaused = false;
                for (DGAdPlacement placement : mPlacements) {
                    placement.resume();
                }
            }
        }
    }

    /**
     * Unlocks the loader of each banner placement that has one; called after a full-screen ad
     * impression.
     */
    public void unlockBanner() {
        if (mPlacements == null) {
            return;
        }
        for (DGAdPlacement placement : mPlacements) {
            if (placement.getAdtype().isBanner()) {
                if (placement.getAdLoader() != null) {
                    placement.getAdLoader().unlock();
                }
            }
        }
    }

    /**
     * Launches only if the config is already loaded and auto-launch is on; otherwise the flag
     * waits for the other callback or for launch.
     */
    @Override
    public void onDevicesLoaded(DGS3Devices devices) {
        DGAdLog.d("onDevicesLoaded");
        mDevicesLoaded = true;
        if (mEcpmLoaded && mAutoLaunch) {
            launchEcpm();
        }
    }

    /**
     * Mirrors onDevicesLoaded: whichever of the two arrives second starts launchEcpm.
     */
    @Override
    public void onConfigLoaded(DGAdConfig config) {
        DGAdLog.d("onConfigLoaded");
        mEcpmLoaded = true;
        if (mDevicesLoaded && mAutoLaunch) {
            launchEcpm();
        }
    }

    /**
     * Requests device data first, then the config with this instance as listener. The two
     * completions may come back in either order.
     */
    private void updateConfigs() {
        //主动调用一次更新Devices
        DGS3Devices.getInstance().updateDevices();
        DGAdConfig.getInstance().updateConfig(this);
    }

    private void launchEcpm() {
        // The flag is set before any work, so a second call from launch or a loaded callback
        // returns here.
        if (mLaunched) {
            return;
        }
        mLaunched = true;
        //根据设备性能决定缓存策略
        if (DGS3Devices.getInstance().isLowDevice()) {
            // Low-end devices get the Min cache strategy and others get Max; this is set before
            // any placement is built.
            DGAdConfig.getInstance().setStrategy(DGAdCacheStrategy.Min);
        } else {
            DGAdConfig.getInstance().setStrategy(DGAdCacheStrategy.Max);
        }
        // Keys with null or empty platform objects are skipped, and an unknown type is logged and
        // skipped, so mPlacements can be shorter than keys. For keys a, b and c where b has no
        // platforms, it holds two placements. When keys is null or empty, mPlacements stays null.
        String[] keys = DGAdConfig.getInstance().getPlacements();
        if (keys != null && keys.length > 0) {
            List<DGAdPlacement> placements = new ArrayList<>(keys.length);
            for (String key : keys) {
                JSONObject platforms = DGAdConfig.getInstance().getPlatforms(key);
                if (platforms == null || platforms.length() == 0) {
                    continue;
                }
                DGAdPlacement placement = null;
                DGAdType adType = DGAdConfig.getAdType(key);
                // All three banner types share DGAdBannerPlacement; Bbanner differs only in how it
                // is shown.
                if (DGAdType.Banner == adType) {
                    placement = new DGAdBannerPlacement(key);
                } else if (DGAdType.Hbanner == adType) {
                    placement = new DGAdBannerPlacement(key);
                } else if (DGAdType.Bbanner == adType) {
                    placement = new DGAdBannerPlacement(key);
                } else if (DGAdType.Interstitial == adType) {
                    placement = new DGAdInterstitialPlacement(key);
                } else if (DGAdType.RewardedVideo == adType) {
                    placement = new DGAdRewardedVideoPlacement(key);
                } else if (DGAdType.Native == adType) {
                    placement = new DGAdNativePlacement(key);
                } else {
                    DGAdLog.e("unknown ad type=%s", adType);
                }
                if (placement != null) {
                    // Each placement reports to this manager, which forwards its events and
                    // answers duplicate-request checks across placements.
                    placement.setListener(this);
                    placements.add(placement);
                }
            }
            // Assigned before the settings loop, because showBanner and enablePlacement find
            // placements through this array.
            mPlacements = new DGAdPlacement[placements.size()];
            mPlacements = placements.toArray(mPlacements);

            //预加载之前，先来一把设置
            if (mNoAd) {
                // Now that the array exists, this turns caching off on the already built
                // placements affected by the no-ads default.
                setNoAdDefault();
            }
            // Apply the parked settings. A placement's caching is turned off when false was stored
            // for it or the no-ads default covers it; otherwise it is turned on. A stored
            // saturation override is applied only to enabled placements.
            for (DGAdPlacement placement : mPlacements) {
                String p = placement.getPlacement();
                // Every placement gets set called, with null when no token was parked.
                String token = (String) mTokens.get(p);
                placement.getTokens().set(token);

                // For example, a parked false for p turns caching off and any saturation parked
                // for p is ignored. With no entry and a parked saturation of 3, caching is turned
                // on and saturation is overridden with 3.
                Boolean enabled = mEnableds.get(p);
                if ((enabled != null && !enabled) || (mNoAd && placement.getAdtype().disabledByNoAd())) {
                    placement.enableCache(false);
                } else {
                    placement.enableCache(true);
                    if (mSaturations.containsKey(p)) {
                        Long saturation = (Long) mSaturations.get(p);
                        if (saturation != null) {
                            placement.overridePlacementSaturation(saturation);
                        }
                    }
                }
                // Re-shows a parked position with autoClean false; Bbanner names parked by
                // showBanner are ignored here.
                if (DGAdType.Banner == placement.getAdtype() || DGAdType.Hbanner == placement.getAdtype()) {
                    BannerPos pos = (BannerPos) mVisibles.get(p);
                    if (pos != null) {
                        showBanner(p, pos.top, false, pos.anchor);
                    }
                }
            }
        }

        //启动网络监控
        Context context = DGAdUtils.getContext();
        // Monitoring starts after placements exist. The current status is fed in at once, so a
        // missing connection pauses them right away.
        DGAdNetwork.getInstance(context).registerListener(this);
        DGAdNetwork.getInstance(context).startMonitoring();
        onNetworkStatusDidChange(DGAdNetwork.getInstance(context).getNetworkInfo());

        if (mListener != null) {
            mListener.onAdMediationDidLaunch();
        }
        // onPause skips the timer while mLaunched is false, so if the app went to background
        // before launch finished, the timer starts here.
        if (mEnterbackground) {
            stopEnterBackgroundTimer();
            startEnterBackgroundTimer();
        }
    }

    //有广告缓存回调
    @Override
    public void onCacheDidInsert(DGAdCacheDataBase db, final DGAdAdapter adapter) {
        // Placements are notified on the UI thread. Every placement whose type matches the
        // adapter's type receives it, so several placements of one type each see the same adapter.
        // mPlacements is checked again when the posted task runs.
        if (mPlacements == null) {
            return;
        }
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mPlacements == null) {
                    return;
                }
                for (DGAdPlacement placement : mPlacements) {
                    if (placement.getAdtype() == adapter.getAdType()) {
                        placement.onAdapterCached(adapter);
                    }
                }
            }
        }, 0);
    }
    //缓存被清理的回调
    @Override
    public void onCacheDidRemove(DGAdCacheDataBase db, final DGAdAdapter adapter) {
        // Mirrors onCacheDidInsert for removal: every placement of the adapter's type is told, on
        // the UI thread.
        if (mPlacements == null) {
            return;
        }
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mPlacements == null) {
                    return;
                }
                for (DGAdPlacement placement : mPlacements) {
                    if (placement.getAdtype() == adapter.getAdType()) {
                        placement.onAdapterRemoved(adapter);
                    }
                }
            }
        }, 0);
    }

    //查询其他广告位是否已有相同的请求
    @Override
    public boolean hasRequest(DGAdPlacement placement, String id) {
        // Skips the asking placement so only other placements count, and returns true as soon as
        // one of them reports a request with this id.
        if (mPlacements == null) {
            return false;
        }
        for (DGAdPlacement pl : mPlacements) {
            if (pl == placement) {
                continue;
            }
            if (pl.hasRequest(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same search as hasRequest, but keyed by ad type and platform.
     */
    @Override
    public boolean hasRequestAd(DGAdPlacement placement, DGAdType adType, DGAdPlatform presentId) {
        if (mPlacements == null) {
            return false;
        }
        for (DGAdPlacement pl : mPlacements) {
            if (pl == placement) {
                continue;
            }
            if (pl.hasRequest(adType, presentId)) {
                return true;
            }
        }
        return false;
    }

    //广告位事件回调
    @Override
    public void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object nativeAd) {
        // The placement and info are assumed non-null here, since both are dereferenced for the
        // log before the listener is called.
        DGAdLog.d("onPlacementClick:%s:%s", placement.getPlacement(), info.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementClick(placement, info, nativeAd);
        }
    }

    @Override
    public void onPlacementFilled(DGAdPlacement placement, DGAdInfo info) {
        DGAdLog.d("onPlacementFilled:%s:%s", placement.getPlacement(), info.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementFilled(placement, info);
        }
    }

    @Override
    public void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object nativeAd) {
        DGAdLog.d("onPlacementImpression:%s:%s", placement.getPlacement(), info.getPlatformId());

        // The debug toast carries the ad type, platform and platform id, and appears only in debug
        // mode.
        debugToast("\u5c55\u793a %s,\u5e73\u53f0=%s,\u5e7f\u544a\u4f4d=%s", info.getAdType(), info.getPlatform(), info.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementImpression(placement, info, nativeAd);
        }
        // Banner loaders are unlocked after a full-screen ad is shown, after the listener has been
        // told.
        if (info.getAdType().isFullScreenAd()) {
            //全屏广告展示后解锁banner
            unlockBanner();
        }
    }

    @Override
    public void onBannerDidRefresh(DGAdPlacement placement, String platformId) {
        DGAdLog.d("onBannerDidRefresh:%s:%s", placement.getPlacement(), platformId);
        if (mListener != null) {
            mListener.onBannerDidRefresh(placement, platformId);
        }
    }

    @Override
    public void onBannerDidFailToRefresh(DGAdPlacement placement, String platformId) {
        // Logs only the placement name, but the platform id is still forwarded to the listener.
        DGAdLog.d("onBannerDidFailToRefresh:%s", placement.getPlacement());
        if (mListener != null) {
            mListener.onBannerDidFailToRefresh(placement, platformId);
        }
    }

    @Override
    public void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info) {
        DGAdLog.d("onPlacementDismissed:%s:%s", placement.getPlacement(), info.getPlatformId());

        debugToast("\u5173\u95ed %s,\u5e73\u53f0=%s,\u5e7f\u544a\u4f4d=%s", info.getAdType(), info.getPlatform(), info.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementDismissed(placement, info);
        }
    }

    @Override
    public void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info) {
        DGAdLog.d("onPlacementFailedToShow:%s:%s", placement.getPlacement(), info.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementFailedToShow(placement, info);
        }
    }

    @Override
    public void onRewardedVideoPlayCompleted(DGAdPlacement placement, DGAdInfo info) {
        DGAdLog.d("onRewardedVideoPlayCompleted:%s:%s", placement.getPlacement(), info.getPlatformId());

        debugToast("\u6536\u5230\u89c6\u9891\u5956\u52b1:\u5e73\u53f0=%s,\u5e7f\u544a\u4f4d=%s", info.getPlatform(), info.getPlatformId());
        if (mListener != null) {
            mListener.onRewardedVideoPlayCompleted(placement, info);
        }
    }

    @Override
    public void onRewardedVideoDidFailToPlay(DGAdPlacement placement, DGAdInfo info) {
        DGAdLog.d("onRewardedVideoDidFailToPlay:%s:%s", placement.getPlacement(), info.getPlatformId());

        debugToast("\u5956\u52b1\u89c6\u9891\u64ad\u653e\u5931\u8d25:\u5e73\u53f0=%s,\u5e7f\u544a\u4f4d=%s", info.getPlatform(), info.getPlatformId());
        if (mListener != null) {
            mListener.onRewardedVideoDidFailToPlay(placement, info);
        }
    }

    @Override
    public boolean onAdDidLoadEvent(DGAdEvent event) {
        // Offers the event to placements of the same ad type in array order. The first placement
        // whose onAdDidLoadEvent returns non-null claims it, and later ones are not asked.
        if (mPlacements == null) {
            return false;
        }
        for (DGAdPlacement placement : mPlacements) {
            if (placement.getAdtype() == event.getAdType() && placement.onAdDidLoadEvent(event) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onNetworkStatusDidChange(NetworkInfo info) {
        // Null info counts as no connection. A regained connection resumes only in the foreground,
        // while a lost one pauses placements whatever the app state.
        if (info != null && info.isConnected()) {
            if (!mEnterbackground) {
                resume();
            }
        } else {
            pause();
        }
    }

    private void startEnterBackgroundTimer() {
        // Does nothing while a timer exists, so callers stop it first to restart the delay. When
        // it fires, the field is cleared before pause runs so a later start creates a new timer.
        if (mEnterbackgroundTimer == null) {
            mEnterbackgroundTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    mEnterbackgroundTimer = null;
                    pause();
                }
            }, EnterBackgroundDelay, false);
            mEnterbackgroundTimer.scheduleNow();
        }
    }

    private void stopEnterBackgroundTimer() {
        // invalidate cancels the pending pause, and clearing the field lets
        // startEnterBackgroundTimer create a new one.
        if (mEnterbackgroundTimer != null) {
            mEnterbackgroundTimer.invalidate();
            mEnterbackgroundTimer = null;
        }
    }

    /**
     * Banner position parked by showBanner before launch, holding the top flag and anchor exactly
     * as given.
     */
    static class BannerPos {
        public boolean top;
        public DGAdAnchor anchor;

        public BannerPos(boolean top, DGAdAnchor anchor) {
            this.top = top;
            this.anchor = anchor;
        }
    }
    //保留的空接口
    public void overrideSchedualInterval(long microSeconds) {
    }

    /**
     * Logged in onCreate and returned by getVersion.
     */
    public static final String VERSION_STRING = "7.10.0";
    public static String getVersion() {
        return VERSION_STRING;
    }
}
