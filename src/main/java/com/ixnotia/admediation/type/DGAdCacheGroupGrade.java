/*
 * Ranks cache groups with single-bit values, so that several grades can be packed into one long
 * mask and tested grade by grade.
 */
package com.ixnotia.admediation.type;

public enum DGAdCacheGroupGrade {
	Default(0x0),
	High(0x1),
	Middle(0x2),
	Low(0x4);

	private final long mValue;
	private DGAdCacheGroupGrade(long value) {
		mValue = value;
	}

	public long getValue() {
		return mValue;
	}
	/**
	 * Tests this grade's bit in a combined mask; Default has value 0, so it never matches any
	 * mask.
	 */
	public boolean isHit(long groupGrade) {
		return (groupGrade & mValue) != 0;
	}

	/**
	 * Only exact single values map to a grade: a combined mask such as 3 (High|Middle) or any
	 * unknown value falls back to Default.
	 */
	public static DGAdCacheGroupGrade parse(long rawType) {
		if (rawType == DGAdCacheGroupGrade.High.getValue()) {
			return DGAdCacheGroupGrade.High;
		} else if (rawType == DGAdCacheGroupGrade.Middle.getValue()) {
			return DGAdCacheGroupGrade.Middle;
		} else if (rawType == DGAdCacheGroupGrade.Low.getValue()) {
			return DGAdCacheGroupGrade.Low;
		}
		return DGAdCacheGroupGrade.Default;
	}

	/**
	 * Combines every non-Default grade, 1|2|4 = 7, giving a mask that hits all three.
	 */
	public static long allValues() {
		return (High.getValue()) | (Middle.getValue()) | (Low.getValue());
	}
}
