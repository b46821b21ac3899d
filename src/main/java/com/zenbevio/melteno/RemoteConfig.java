/*
 * Static facade over a pluggable Impl installed with setImpl. Until an Impl is set, fetch reports
 * (false, false) to its listener, and each getter returns a fixed default: false, 0.0, 0 or an
 * empty string. The getters read _impl on the calling thread. fetch reads it inside the Runnable
 * given to Utils.run, so it uses whichever Impl is set when that Runnable runs.
 */
package com.zenbevio.melteno;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dralerix.melteno.template.Utils;

public class RemoteConfig {

    private static Impl _impl;

    public static void setImpl(Impl value) {
        _impl = value;
    }

    public interface OnCompleteListener {
        void onComplete(boolean fetched, boolean synchronous);
    }

    public interface Impl {

        /**
         * 获取远程配置
         */
        void fetch(Activity activity, OnCompleteListener onCompleteListener);

        /**
         * 获取布尔值
         */
        boolean getBoolean(@NonNull String key);

        /**
         * 获取浮点数
         */
        double getDouble(@NonNull String key);

        /**
         * 获取整数
         */
        long getLong(@NonNull String key);

        /**
         * 获取字符串
         */
        String getString(@NonNull String key);

    }

    /**
     * 获取远程配置
     */
    public static void fetch(final Activity activity, final OnCompleteListener onCompleteListener) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                // _impl is read when the Runnable runs, not when fetch is called, so an Impl set
                // in between is the one used.
                if (_impl != null) {
                    _impl.fetch(activity, onCompleteListener);
                } else if (onCompleteListener != null) {
                    onCompleteListener.onComplete(false, false);
                }
            }
        });
    }

    /**
     * 获取布尔值
     */
    public static boolean getBoolean(@NonNull String key) {
        if (_impl != null) {
            return _impl.getBoolean(key);
        } else {
            return false;
        }
    }

    /**
     * 获取浮点数
     */
    public static double getDouble(@NonNull String key) {
        if (_impl != null) {
            return _impl.getDouble(key);
        } else {
            return 0.0;
        }
    }

    /**
     * 获取整数
     */
    public static long getLong(@NonNull String key) {
        // Returns 0 when no Impl is set, which ABTest.getRemoteCode turns into an int code of 0.
        if (_impl != null) {
            return _impl.getLong(key);
        } else {
            return 0;
        }
    }

    /**
     * 获取字符串
     */
    public static String getString(@NonNull String key) {
        if (_impl != null) {
            return _impl.getString(key);
        } else {
            return "";
        }
    }

}
