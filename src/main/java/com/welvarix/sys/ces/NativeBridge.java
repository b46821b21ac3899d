/*
 * Loads the native library "nms" once, when the class is loaded. It exposes a native method, meta,
 * and a Java helper that forwards numbered requests to NativeDispatcher.
 */
package com.welvarix.sys.ces;

import android.content.Context;

public final class NativeBridge {



    static {
        try {
            System.loadLibrary("nms");
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
        }
    }

    public static native Object meta(int sid, Context ctx, Object obj);

    public static Object njss(int sid, Object obj) {
        try {
            // Any Throwable from dispatch is swallowed and null is returned.
            return NativeDispatcher.getInstance().dispatch(sid, obj);
        } catch (Throwable e) {
            // do nothing;
        }
        return null;
    }

    // XORs every character with its index
    public static String xorDecrypt(String decrypt) {
        char[] encrypted = decrypt.toCharArray();
        char k = 0;
        for (int i = 0; i < encrypted.length; i++, k++) {
            // The key starts at 0 and rises by one per character, so index 2 is XORed with 2;
            // running the method twice gives back the input.
            encrypted[i] ^= k;
        }
        return new String(encrypted);
    }

}
