package com.kk.poem.view;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by url, least recently used first out once they take more than an
 * eighth of the heap.
 */
public class MemoryCache {
    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
    private final long limit = Runtime.getRuntime().maxMemory() / 8;
    private long size = 0;

    public synchronized Bitmap get(String key) {
        return cache.get(key);
    }

    /**
     * A null bitmap (a failed load) is not stored.
     */
    public synchronized void put(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Bitmap old = cache.put(key, bitmap);
        if (old != null) {
            size -= sizeOf(old);
        }
        size += sizeOf(bitmap);
        Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
        while (size > limit && it.hasNext()) {
            size -= sizeOf(it.next().getValue());
            it.remove();
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }

    private static long sizeOf(Bitmap bitmap) {
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
