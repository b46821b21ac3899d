/*
 * Classifies ad formats by single-bit values and groups them into banner, full-screen and rewarded
 * kinds for callers that need those categories.
 */
package com.ixnotia.admediation.type;

public enum DGAdType {
	Unknown(0x0),
	Banner(0x1),
	Hbanner(0x2),
	Bbanner(0x4),
	Interstitial(0x8),
	RewardedVideo(0x10),
	Native(0x20);

	private final long mValue;
	private DGAdType(long value) {
		mValue = value;
	}

	public long getValue() {
		return mValue;
	}

	/**
	 * Matches the exact value only, so a mask that combines formats (for example 0x3) or an
	 * unlisted value yields Unknown.
	 */
	public static DGAdType parse(long rawType) {
		if (rawType == DGAdType.Banner.getValue()) {
			return DGAdType.Banner;
		} else if (rawType == DGAdType.Hbanner.getValue()) {
			return DGAdType.Hbanner;
		} else if (rawType == DGAdType.Bbanner.getValue()) {
			return DGAdType.Bbanner;
		} else if (rawType == DGAdType.Interstitial.getValue()) {
			return DGAdType.Interstitial;
		} else if (rawType == DGAdType.RewardedVideo.getValue()) {
			return DGAdType.RewardedVideo;
		} else if (rawType == DGAdType.Native.getValue()) {
			return DGAdType.Native;
		}
		return DGAdType.Unknown;
	}

	/**
	 * Rewarded video counts as full-screen here, as well as Interstitial.
	 */
	public boolean isFullScreenAd() {
		return (Interstitial == this || (isRewardedAd()));
	}

	/**
	 * Always the negation of isFullScreenAd, so banners, Native and Unknown return true and
	 * Interstitial and RewardedVideo return false.
	 */
	public boolean disabledByNoAd() {
		return !(Interstitial == this || (isRewardedAd()));
	}

	public boolean isRewardedAd() {
		return (RewardedVideo == this);
	}

	/**
	 * Covers all three banner variants (values 1, 2 and 4) but not Native.
	 */
	public boolean isBanner() {
		return (Banner == this || Hbanner == this || Bbanner == this);
	}
}
