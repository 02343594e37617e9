/*
 * Fetches one translation entry off the main thread: request runs TranslationDataCache.queryEntry
 * on BaseLoader's single worker thread, queued behind any other loader's work, and hands the
 * YiwenRow with the caller's type to the callback.
 */
package com.kk.poem.data;

import android.content.Context;

import com.kk.poem.data.yiwen.TranslationDataCache;

/**
 * Loads one entry of the translation (yiwen) package in the background.
 */
public class YiwenLoader extends BaseLoader {

    private static YiwenLoader instance;

    private YiwenLoader() {}

    /**
     * The context is unused, so null works.
     */
    public static synchronized YiwenLoader getInstance(Context context) {
        if (instance == null) {
            instance = new YiwenLoader();
        }
        return instance;
    }

    public void request(int type, final int id, final long flags, DataCallback callback) {
        load(type, new Query() {
            @Override
            public Object run() {
                return TranslationDataCache.getInstance().queryEntry(id, flags);
            }
        }, callback);
    }
}
