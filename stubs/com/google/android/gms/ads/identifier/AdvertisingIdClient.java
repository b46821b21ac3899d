// Stand-in for Google Play services' advertising id client: there are no Play services here, so there is no advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services are not available");
    }

    public static final class Info {
        private String mId;

        public String getId() {
            return mId;
        }
    }
}
