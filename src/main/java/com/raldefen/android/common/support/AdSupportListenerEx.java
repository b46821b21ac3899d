package com.raldefen.android.common.support;

/**
 * 广告回调接口
 */
public interface AdSupportListenerEx {

	/**
	 * 广告项展示
	 * 
	 * @param from
	 *            来自哪里
	 * @param info
	 *            广告项信息
	 */
	void onAdImpression(String from, ADSupport.AdInfo info);

	/**
	 * 广告项点击
	 * 
	 * @param from
	 *            来自哪里
	 * @param info
	 *            广告项信息
	 */
	void onAdDidClick(String from, ADSupport.AdInfo info);

	/**
	 * 广告项关闭
	 * 
	 * @param from
	 *            来自哪里
	 * @param info
	 *            广告项信息
	 */
	void onAdDidDismiss(String from, ADSupport.AdInfo info);

	/**
	 * 广告项奖励
	 * 
	 * @param from
	 *            来自哪里
	 * @param info
	 *            广告项信息
	 */
	void onAdRewarded(String from, ADSupport.AdInfo info);

}
