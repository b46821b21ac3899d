/*
 * Process-wide access point for remote configuration values that delegates each typed lookup to a
 * Listener registered through setListener. With no listener, every getter returns the caller's
 * default, so lookups made before registration fall back silently. getFloatArrayForKey builds on
 * the string lookup and parses a comma-separated list.
 */
package com.ixnotia.admediation;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class DGAdRemoteConfig {
    private static DGAdRemoteConfig mInstance;

    private Listener mListener;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static DGAdRemoteConfig getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdRemoteConfig();
        }
        return mInstance;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    public boolean getBoolForKey(@NonNull String key, boolean defaultValue) {
        if (mListener != null) {
            return mListener.getBoolForKey(key, defaultValue);
        }
        return defaultValue;
    }

    public int getIntForKey(@NonNull String key, int defaultValue) {
        if (mListener != null) {
            return mListener.getIntForKey(key, defaultValue);
        }
        return defaultValue;
    }

    public double getDoubleForKey(@NonNull String key, double defaultValue) {
        if (mListener != null) {
            return mListener.getDoubleForKey(key, defaultValue);
        }
        return defaultValue;
    }

    public String getStringForKey(@NonNull String key, String defaultValue) {
        if (mListener != null) {
            return mListener.getStringForKey(key, defaultValue);
        }
        return defaultValue;
    }

    public float[] getFloatArrayForKey(@NonNull String key, float[] defaultValue) {
        // The empty default means a missing key, or no listener, ends up returning defaultValue
        // below.
        String kValue = getStringForKey(key, "").trim();
        if (!TextUtils.isEmpty(kValue)) {
            // Example: " 1.5, 2 ,3" gives [1.5, 2.0, 3.0], and "1,2," gives [1.0, 2.0] because
            // split drops trailing empty strings. "1,,2" or "1.5,x" throws on an element, so the
            // whole partly filled array is replaced by defaultValue.
            String[] split = kValue.split(",");
            float[] result = new float[split.length];
            try {
                for (int i = 0; i < split.length; i++) {
                    float f = Float.parseFloat(split[i].trim());
                    result[i] = f;
                }
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
            return result;
        }
        return defaultValue;
    }

    public interface Listener {
        /**
         * 查询远端逻辑开关
         * @param key 查询开关名
         * @return 查询结果
         */
        boolean getBoolForKey(@NonNull String key, boolean defaultValue);

        /**
         * 查询远端整型动态值
         * @param key 查询名
         * @return 查询结果
         */
        int getIntForKey(@NonNull String key, int defaultValue);

        /**
         * 查询远端浮点型动态值
         * @param key 查询名
         * @return 查询结果
         */
        double getDoubleForKey(@NonNull String key, double defaultValue);

        /**
         * 查询远端字符串动态值
         * @param key 查询名
         * @return 查询结果
         */
        String getStringForKey(@NonNull String key, String defaultValue);
    }
}
