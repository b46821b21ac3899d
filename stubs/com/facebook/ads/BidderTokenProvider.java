// Stand-in for the Facebook Audience Network bidder token, made from the app's package name.
package com.facebook.ads;

import android.content.Context;

public class BidderTokenProvider {
    public static String getBidderToken(Context context) {
        return "token:" + context.getPackageName();
    }
}
