package com.ixnotia.admediation.natives;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads a native ad's images before the ad is reported, on a background thread, and keeps them in
 * memory so that a renderer shows them at once. The answer comes on the UI thread.
 */
public class DGAdNativeImageHelper {
    public interface ImageListener {
        void onImagesCached();

        void onImagesFailedToCache(DGAdErrorCode errorCode);
    }

    /**
     * LruCache counts entries here, so at most 16 bitmaps are kept whatever their size.
     */
    private static final LruCache<String, Bitmap> sImages = new LruCache<>(16);
    /**
     * One thread runs the sets in call order. A url loaded by an earlier set is found in the cache
     * by a later set.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    /**
     * An image that cannot be read or decoded fails the whole set with NETWORK_NO_FILL, as an ad
     * missing an asset does.
     */
    public static void preCacheImages(Context context, List<String> urls, final ImageListener listener) {
        // The application context keeps the background load from holding an activity.
        final Context appContext = context.getApplicationContext();
        // Copied so that later changes to the caller's list do not affect the loop.
        final List<String> pending = new ArrayList<>(urls);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean cached = true;
                for (String url : pending) {
                    if (sImages.get(url) == null) {
                        Bitmap bitmap = loadImage(appContext, url);
                        if (bitmap == null) {
                            cached = false;
                            // The first failure stops the set. Images loaded before it stay
                            // cached.
                            break;
                        }
                        sImages.put(url, bitmap);
                    }
                }
                final boolean success = cached;
                // The listener is called exactly once, always on the UI thread. An empty list
                // counts as success.
                DGAdUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onImagesCached();
                        } else {
                            listener.onImagesFailedToCache(DGAdErrorCode.NETWORK_NO_FILL);
                        }
                    }
                });
            }
        });
    }

    /**
     * The image cached for the url, or null.
     */
    public static Bitmap getCachedImage(String url) {
        return url != null ? sImages.get(url) : null;
    }

    /**
     * http(s) urls are downloaded; any other uri (content, file, android.resource) is opened
     * through the content resolver.
     */
    private static Bitmap loadImage(Context context, String url) {
        try {
            // The "http" prefix also matches https. Data that cannot be decoded gives a null
            // bitmap, which fails the set.
            InputStream in = url.startsWith("http")
                    ? new URL(url).openStream()
                    : context.getContentResolver().openInputStream(Uri.parse(url));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            DGAdLog.e("DGAdNativeImageHelper failed to load %s: %s", url, e);
            return null;
        }
    }
}
