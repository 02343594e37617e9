/*
 * Fetches one notes entry off the main thread: request runs ZhujieDatabase.queryEntry on
 * BaseLoader's single worker thread and passes the result, with the caller's type, to the callback
 * on the main thread.
 */
package com.kk.poem.data;

import android.content.Context;

import com.kk.poem.annotation.ZhujieDatabase;

/**
 * Loads one entry of the notes (zhujie) package in the background.
 */
public class ZhujieLoader extends BaseLoader {

    private static ZhujieLoader instance;

    private ZhujieLoader() {}

    public static synchronized ZhujieLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ZhujieLoader();
        }
        return instance;
    }

    /**
     * Results come back in request order because the worker thread is shared.
     */
    public void request(int type, final int id, final long flags, DataCallback callback) {
        load(type, new Query() {
            @Override
            public Object run() {
                return ZhujieDatabase.getInstance().queryEntry(id, flags);
            }
        }, callback);
    }
}
