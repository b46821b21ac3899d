/*
 * Wraps one ad adapter load with its timeout, lifetime, an id and a callback listener. build sets
 * the adapter, listener and both time limits; the request id is assigned afterwards through
 * setRequestId. loadAd forwards to the adapter, and invalidate drops the adapter, id and listener,
 * but releases the adapter only when the request is not locked. Through onRequestWillSent, a Code
 * tells the request's user whether to send, skip or discard it.
 */
package com.ixnotia.admediation;

public class DGAdRequest implements IAdRequest {
    /**
     * 适配器
     */
    private DGAdAdapter mAdapter;
    /**
     * 加载超时时间
     */
    private long mTimeout;
    /**
     * 请求标记
     */
    private String mRequestId;
    /**
     * 广告请求回调
     */
    private Listener mLisener;
    /**
     * 广告请求存活时间
     */
    private long mDeathTimeout;
    /**
     * 锁住请求，不能被外部缓存策略释放
     */
    private boolean mLock = false;

    public DGAdRequest() {
    }

    public static DGAdRequest build(DGAdAdapter adapter, Listener lisener, long timeout, long deathOut) {
        DGAdRequest request = new DGAdRequest();
        request.mAdapter = adapter;
        request.mLisener = lisener;
        request.mTimeout = timeout;
        request.mDeathTimeout = deathOut;
        return request;
    }

    @Override
    public void loadAd() {
        // After invalidate, mAdapter is null and this throws NullPointerException, so load before
        // invalidating.
        mAdapter.loadAd();
    }

    @Override
    public void invalidate() {
        // A locked request's adapter is not invalidated; its reference is dropped without being
        // torn down. The fields are cleared either way, so getAdapter, getRequestId and getLisener
        // return null afterwards.
        if (!mLock && mAdapter != null) {
            mAdapter.invalidate();
        }
        mAdapter = null;
        mRequestId = null;
        mLisener = null;
    }

    /**
     * One-way: nothing in this class resets mLock, so the adapter is never invalidated by
     * invalidate once locked.
     */
    public void lock() {
        mLock = true;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        this.mTimeout = timeout;
    }

    public long getDeathTimeout() {
        return mDeathTimeout;
    }

    public void setDeathTimeout(long deathTimeout) {
        this.mDeathTimeout = deathTimeout;
    }

    public DGAdAdapter getAdapter() {
        return mAdapter;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        this.mRequestId = requestId;
    }

    public Listener getLisener() {
        return mLisener;
    }

    public void setLisener(Listener lisener) {
        this.mLisener = lisener;
    }

    public interface Listener {
        /**
         * 请求即将发送
         * @param request 请求参数
         * @return 默认情况是发送请求
         */
        Code onRequestWillSent(DGAdRequest request);

        /**
         * 请求失败
         * @param request 请求参数
         * @param message 错误信息
         */
        void onRequestFailed(DGAdRequest request, String message);

        /**
         * 请求超时
         * @param request 请求参数
         */
        void onRequestTimeout(DGAdRequest request);

        /**
         * 请求加载成功
         * @param request 请求参数
         */
        void onRequestLoaded(DGAdRequest request);

        /**
         * 请求被缓存策略释放
         * @param request 请求参数
         */
        void onRequestDiscarded(DGAdRequest request);

        /**
         * 请求超过存活时间
         * @param request 请求参数
         */
        void onRequestDead(DGAdRequest request);
    }

    public enum Code {
        /**
         * 发送
         */
        Send,
        /**
         * 跳过（发送下一个）
         */
        Skip,
        /**
         * 丢弃本次
         */
        Discard,
    }
}
