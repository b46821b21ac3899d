/*
 * Convert between dp and px using the display density, each result rounded to the nearest whole
 * number by adding 0.5 before truncating.
 */
package com.ixnotia.admediation.common;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Conversions between density-independent pixels and pixels.
 */
public class DGAdDips {
    public static int dipsToIntPixels(int dips, Context context) {
        // Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int screenWidthAsIntDips(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.widthPixels / dm.density + 0.5f);
    }

    public static int screenHeightAsIntDips(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density + 0.5f);
    }
}
