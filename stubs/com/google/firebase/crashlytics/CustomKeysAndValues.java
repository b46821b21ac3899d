// Stand-in for Crashlytics' batch of custom keys, built with its Builder.
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.TreeMap;

public class CustomKeysAndValues {

    final Map<String, String> mKeysAndValues;

    CustomKeysAndValues(Map<String, String> keysAndValues) {
        mKeysAndValues = keysAndValues;
    }

    /**
     * Only putString exists here; Crashlytics' builder also takes booleans and numbers.
     */
    public static class Builder {
        private final Map<String, String> mKeysAndValues = new TreeMap<>();

        public Builder putString(String key, String value) {
            mKeysAndValues.put(key, value);
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(mKeysAndValues);
        }
    }
}
