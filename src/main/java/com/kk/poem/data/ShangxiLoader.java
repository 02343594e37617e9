/*
 * Fetches one appreciation entry off the main thread: request runs
 * AppreciationDataCache.queryEntry on BaseLoader's single worker thread, which every loader
 * shares, then passes the ShangxiRow and the caller's type to the callback on the main thread.
 */
package com.kk.poem.data;

import android.content.Context;

import com.kk.poem.data.shangxi.AppreciationDataCache;

/**
 * Loads one entry of the appreciation (shangxi) package in the background.
 */
public class ShangxiLoader extends BaseLoader {

    private static ShangxiLoader instance;

    private ShangxiLoader() {}

    public static synchronized ShangxiLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ShangxiLoader();
        }
        return instance;
    }

    /**
     * A flags value with bit 2 set adds the text column.
     */
    public void request(int type, final int id, final long flags, DataCallback callback) {
        load(type, new Query() {
            @Override
            public Object run() {
                return AppreciationDataCache.getInstance().queryEntry(id, flags);
            }
        }, callback);
    }
}
