/*
 * Lists ad networks as distinct power-of-two bits, so that a set of enabled platforms can be held
 * in one long mask.
 */
package com.ixnotia.admediation.type;

public enum DGAdPlatform {
	Unknown(0x0),
	Adsense(0x1),
	Facebook(0x2),
	IronSource(0x4),
	Tapjoy(0x8),
	Mopub(0x10),
	Unity(0x20),
	Vungle(0x40),
	Chartboost(0x80),
	Mmedia(0x100),
	Adcolony(0x200),
	MobVista(0x400),
	Tencent(0x800),
	Inmobi(0x1000),
	IronSource2(0x2000),
	AppLovin(0x4000),
	Toutiao(0x8000),
	TopOn(0x10000),
	Mintegral(0x20000),
	Fyber(0x40000),
	;
	
	private final long mValue;
	
	private DGAdPlatform(long value) {
		mValue = value;
	}

	public long getValue() {
		return mValue;
	}
	
	/**
	 * Unknown is 0, so it never matches, even against a mask with every bit set.
	 */
	public boolean isPlatformHit(long mask) {
		return (mask & mValue) != 0;
	}
}
