package com.kk.poem.view;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by url; ImageLoader clears them when memory runs out.
 */
public class MemoryCache {
    /**
     * There is no size limit: entries stay until clear().
     */
    private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public synchronized Bitmap get(String key) {
        // put never stores null, so null here always means not cached.
        return cache.get(key);
    }

    /**
     * A null bitmap (a failed load) is not stored.
     */
    public synchronized void put(String key, Bitmap bitmap) {
        // A later null for the same key leaves the earlier bitmap in place.
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public synchronized void clear() {
        cache.clear();
    }
}
