/*
 * Puts images fetched by URL into ImageViews, trying an in-memory cache, then a file cache, then
 * an HTTP download run on a fixed thread pool, and posts each result back to the UI thread.
 * pendingViews is the state shared by the UI thread and the workers: for each view, the URL it
 * last asked for and whether that load is still running. displayImage uses it to start one
 * download per URL however many views wait on it. Workers and the display step use it to drop
 * results for views given another URL meanwhile. Downloads land in a temp file committed only once
 * it decodes, and views must come from an Activity context.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final int DEFAULT_THREAD_COUNT = 8;

    private static final int STATE_CACHED = 0;
    private static final int STATE_LOADING = 1;

    /**
     * Shared across calls: each displayImage overwrites it, and -1 means no placeholder is set.
     */
    private int placeholderResId;
    /**
     * decodeSampled shrinks the decode until one side would fall under this many pixels.
     */
    private static final int MAX_DIMENSION = 1920;

    /**
     * Weak keys let views that are gone drop out; the map is synchronized per call, and each
     * iteration holds its lock.
     */
    private Map<ImageView, CacheEntry> pendingViews =
           Collections.synchronizedMap(new WeakHashMap<ImageView, CacheEntry>());

    private MemoryCache memoryCache = new MemoryCache();
    private FileCache fileCache;
    private ExecutorService executor;
    private Context context;

    /**
     * The state moves from loading to cached on the UI thread in DisplayBitmapTask.
     */
    private class CacheEntry {
        public String url;
        public int state;

        public CacheEntry(String url, int state) {
            this.url = url;
            this.state = state;
        }
    }

    public ImageLoader(Context context) {
        this.context = context;
        initThreadPool(DEFAULT_THREAD_COUNT);
    }

    public ImageLoader(Context context, int threadCount) {
        this.context = context;
        initThreadPool(threadCount);
    }

    /**
     * Runs on the UI thread since it touches views. If two rows ask for URL A before it loads, the
     * first scan finds nothing loading and submits a task. The second finds the first row's
     * loading entry and only registers, and one DisplayBitmapTask later fills both rows.
     */
    public void displayImage(String url, ImageView imageView,
            int placeholderResId) {
        this.placeholderResId = placeholderResId;
        Bitmap bitmap = memoryCache.get(url);

        if (bitmap == null) {
            boolean urlInLoadingState = false;
            // Iterating a synchronized map's entry set is not covered by its per-call lock, so the
            // scan holds the map's own lock.
            synchronized (pendingViews) {
                Iterator<Map.Entry<ImageView, CacheEntry>> iter =
                        pendingViews.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<ImageView, CacheEntry> entry = iter.next();
                    CacheEntry cache = entry.getValue();
                    if (cache.url.equals(url) && cache.state == STATE_LOADING) {
                        urlInLoadingState = true;
                        break;
                    }
                }
            }

            if (this.placeholderResId != -1) {
                imageView.setImageResource(this.placeholderResId);
                imageView.setBackgroundDrawable(null);
            }
            CacheEntry cache = new CacheEntry(url, STATE_LOADING);
            // Replaces any older entry for a reused view, which makes that view's earlier request
            // stale.
            pendingViews.put(imageView, cache);

            if (!urlInLoadingState) {
                submitLoad(url, imageView);
            }
        } else {
            CacheEntry cache = new CacheEntry(url, STATE_CACHED);
            pendingViews.put(imageView, cache);
            imageView.setImageBitmap(bitmap);
            imageView.setBackgroundDrawable(null);
        }
    }

    private void initThreadPool(int size) {
        // Without an SD card fileCache stays null and loadBitmap gives null.
        if (AppInfo.isSdCardAvailable()) {
            fileCache = new FileCache(context, FileCache.IMAGE_DIR);
        }
        executor = Executors.newFixedThreadPool(size);
    }

    private void submitLoad(String url, ImageView imageView) {
        executor.submit(new LoadImageTask(url, imageView));
    }

    class LoadImageTask implements Runnable {
        private String url;
        private ImageView targetView;

        LoadImageTask(String url, ImageView imageView) {
            this.url = url;
            targetView = imageView;
        }

        @Override
        public void run() {
            // Checked before the slow work, so a view that has moved on costs no download unless
            // another view is still loading the same URL.
            if (isViewStale(url, targetView)) {
                return;
            }
            Bitmap bmp = loadBitmap(url);
            // The memory cache keeps no null result (a failed load).
            memoryCache.put(url, bmp);

            // Checked again because the view can be given another URL while the load runs.
            if (!isViewStale(url, targetView)) {
                DisplayBitmapTask task = new DisplayBitmapTask(bmp, url);
                // The cast requires the view's context to be an Activity.
                Activity activity = (Activity) targetView.getContext();
                activity.runOnUiThread(task);
            }
        }
    }

    private Bitmap loadBitmap(String url) {
        // Without a file cache nothing is downloaded, since the data is staged in a file first.
        if (fileCache == null) {
            return null;
        }
        File tempFile = fileCache.getTempFile(url);
        File cacheFile = fileCache.getFile(url);
        Bitmap bitmap = null;
        if(cacheFile.exists()) {
            // A cached file that fails to decode is deleted, and the image is fetched again.
            bitmap = decodeSampled(cacheFile);
            if(bitmap != null){
                return bitmap;
            }else{
                cacheFile.delete();
            }
        }
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl
                    .openConnection();
            // Connecting and reading each give up after 30 seconds.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(tempFile);
            AppInfo.copyStream(is, os);
            os.close();
            is.close();
            conn.disconnect();
            bitmap = decodeSampled(tempFile);
            if (bitmap != null) {
                // The temp file gets its final name only after it decoded; an undecodable one is
                // deleted so the next request downloads again.
                fileCache.commitTempFile(url);
            } else {
                tempFile.delete();
            }
        } catch (Throwable ex) {
            StackTraceElement t = new Throwable().getStackTrace()[0];
            Analytics.reportError(t.getFileName() + ":" + t.getLineNumber(), ex.toString());
            // Any failure, out-of-memory included, is reported and yields null; running out of
            // memory also empties the memory cache to free space.
            if(ex instanceof OutOfMemoryError) {
                memoryCache.clear();
            }
            bitmap = null;
        }
        return bitmap;
    }

    private Bitmap decodeSampled(File file) {
        Bitmap bitmap = null;
        try {
            // Two passes: the first reads only the image size, the second decodes with a sample
            // size worked out from it.
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;

            FileInputStream in = new FileInputStream(file);
            BitmapFactory.decodeStream(in, null, boundsOptions);
            in.close();

            // scale grows by 1/0.8 a step; the sample size is its whole part.
            float scale = 1;
            int width = boundsOptions.outWidth;
            int height = boundsOptions.outHeight;
            final float COMPRESS_RATIO = 0.8f;
            // Stops once either side times 0.8 drops below MAX_DIMENSION, so smaller images keep
            // scale 1. An 8000x6000 image goes through five steps, ending at 2620x1965 with scale
            // about 3.05.
            while (true) {
                if (width * COMPRESS_RATIO < MAX_DIMENSION || height * COMPRESS_RATIO < MAX_DIMENSION)
                    // reach the limit
                    break;
                width *= COMPRESS_RATIO;
                height *= COMPRESS_RATIO;
                scale /= COMPRESS_RATIO;
            }

            // Decode with inSampleSize
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // The cast drops the fraction, so scale 3.05 becomes sample size 3, and any scale
            // under 2 becomes 1.
            decodeOptions.inSampleSize = (int) scale;
            in = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
            in.close();
        } catch(FileNotFoundException e) {
            // Every failure is reported, and the method returns null.
            StackTraceElement t = new Throwable().getStackTrace()[0];
            Analytics.reportError(t.getFileName() + ":" + t.getLineNumber(), e.toString());
        } catch(OutOfMemoryError e) {
            StackTraceElement t = new Throwable().getStackTrace()[0];
            Analytics.reportError(t.getFileName() + ":" + t.getLineNumber(), e.toString());
        } catch(Exception e) {
            StackTraceElement t = new Throwable().getStackTrace()[0];
            Analytics.reportError(t.getFileName() + ":" + t.getLineNumber(), e.toString());
        }
        return bitmap;
    }

    /**
     * Runs on the UI thread and sets the bitmap on every view still waiting in loading state for
     * this URL. A failed load (null) ends their loading state too, so a later request tries again.
     */
    class DisplayBitmapTask implements Runnable {
        private Bitmap bmp;
        private String url;

        public DisplayBitmapTask(Bitmap bmp, String url) {
            this.bmp = bmp;
            this.url = url;
        }

        @Override
        public void run() {
            // Runs on the UI thread while workers may scan the map, so the whole pass holds the
            // map's lock.
            synchronized (pendingViews) {
                Iterator<Map.Entry<ImageView, CacheEntry>> iter =
                        pendingViews.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<ImageView, CacheEntry> entry = iter.next();
                    ImageView imageView = entry.getKey();
                    if (isViewStale(url, imageView)) {
                        continue;
                    }
                    CacheEntry cache = entry.getValue();
                    if (cache.url.equals(url) && cache.state == STATE_LOADING) {
                        cache.state = STATE_CACHED;
                        if (bmp != null) {
                            imageView.setImageBitmap(bmp);
                            imageView.setBackgroundDrawable(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * A request counts as live when the view's entry still names this URL, or else when any view
     * is still loading it. So if row 1 moved from A to B but row 2 still waits on A, the task for
     * A carries on.
     */
    boolean isViewStale(String url, ImageView imageView) {
        boolean result = true;
        CacheEntry cache = pendingViews.get(imageView);
        if (cache != null && cache.url != null && cache.url.equals(url)) {
            result = false;
        } else {
            synchronized (pendingViews) {
                Iterator<Map.Entry<ImageView, CacheEntry>> iter =
                        pendingViews.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<ImageView, CacheEntry> entry = iter.next();
                    CacheEntry otherCache = entry.getValue();
                    if (otherCache.url.equals(url) && otherCache.state == STATE_LOADING) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void clearCache() {
        // Only the memory cache is cleared; files on disk stay.
        memoryCache.clear();
    }
}
