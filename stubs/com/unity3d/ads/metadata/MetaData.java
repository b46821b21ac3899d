// Stand-in for the Unity Ads SDK's metadata (com.unity3d.ads.metadata.MetaData): committed values are kept in memory.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> sCommitted = new HashMap<>();
    private final Map<String, Object> mValues = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        mValues.put(key, value);
    }

    public void commit() {
        sCommitted.putAll(mValues);
    }
}
