// Stand-in for the Google Mobile Ads SDK request configuration (test device ids).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {
    private final List<String> mTestDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds) {
        mTestDeviceIds = testDeviceIds;
    }

    @Override
    public String toString() {
        return "testDeviceIds=" + mTestDeviceIds;
    }

    /**
     * Only test device ids are kept here; the SDK's builder also takes child-directed and
     * content-rating settings.
     */
    public static class Builder {
        private List<String> mTestDeviceIds = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            mTestDeviceIds = new ArrayList<>(testDeviceIds);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(mTestDeviceIds);
        }
    }
}
