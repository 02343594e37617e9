/*
 * Singleton handle to the 格律 package poem_gelv.db, type 6 in DownloadController; PackageDataCache
 * opens it read-only on first use.
 */
package com.kk.poem.data.gelv;

import com.kk.poem.data.PackageDataCache;

/**
 * 格律 data package (package type 6, file poem_gelv.db).
 */
public class MetricDataCache extends PackageDataCache {
    public static final int VERSION_REQUIRED = 1;
    private static final String DB_NAME = "poem_gelv.db";
    private static MetricDataCache instance;

    private MetricDataCache() {
        super(DB_NAME, VERSION_REQUIRED);
    }

    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized MetricDataCache getInstance() {
        if (instance == null) {
            instance = new MetricDataCache();
        }
        return instance;
    }
}
