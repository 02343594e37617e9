package com.kk.poem.data;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs queries one after another on a single background thread and hands each result to its
 * callback on the main thread, so callbacks may touch views.
 */
public abstract class BaseLoader {

    public interface DataCallback {
        void onDataLoaded(int type, Object data);
    }

    /**
     * A query run in the background; its result is what the callback receives.
     */
    protected interface Query {
        Object run();
    }

    /**
     * Static, so every loader subclass shares this one thread. Queries from all loaders run one at
     * a time, in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final Handler handler = new Handler(Looper.getMainLooper());

    protected void load(final int type, final Query query, final DataCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If run throws, nothing is posted and the callback never hears of this request.
                final Object data = query.run();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, with type passed back unchanged.
                        callback.onDataLoaded(type, data);
                    }
                });
            }
        });
    }
}
