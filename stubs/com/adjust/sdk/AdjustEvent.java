// Stand-in for an Adjust event: a token and its callback parameters, as Adjust.trackEvent logs them.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {

    private final String mEventToken;
    private final Map<String, String> mCallbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        mEventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        mCallbackParameters.put(key, value);
    }

    public String getEventToken() {
        return mEventToken;
    }

    public Map<String, String> getCallbackParameters() {
        return mCallbackParameters;
    }
}
