// Stand-in for Facebook BiddingKit's entry point: initialisation succeeds at once.
package com.facebook.biddingkit.bridge;

import android.content.Context;
import android.util.Log;

public class BiddingKit {
    public static void init(Context context) {
        Log.d("BiddingKit", "init");
    }
}
