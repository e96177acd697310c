/*
 * The bitmaps the kit's image loaders have made, kept in memory by key and dropped least recently
 * used first. One cache serves the whole process, so it outlives configuration changes.
 */
package com.lannodex.commons.commons.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.fragment.app.FragmentManager;

public class ImageCache {

    private static ImageCache instance;
    private final LruCache<String, Bitmap> memoryCache;

    private ImageCache(float memoryShare) {
        int sizeKb = Math.max(1024, Math.round(memoryShare * Runtime.getRuntime().maxMemory() / 1024));
        memoryCache = new LruCache<String, Bitmap>(sizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /** The shared cache; the first call sizes it to memoryShare of the app's maximum memory. */
    public static synchronized ImageCache getInstance(FragmentManager fragmentManager, float memoryShare) {
        if (instance == null) {
            instance = new ImageCache(memoryShare);
        }
        return instance;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key != null ? memoryCache.get(key) : null;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }
}
