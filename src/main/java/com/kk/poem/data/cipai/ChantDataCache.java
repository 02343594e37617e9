/*
 * Singleton handle to the 词牌 package poem_cipai.db, type 7 in DownloadController; PackageDataCache
 * opens it read-only on first use.
 */
package com.kk.poem.data.cipai;

import com.kk.poem.data.PackageDataCache;

/**
 * 词牌 data package (package type 7, file poem_cipai.db).
 */
public class ChantDataCache extends PackageDataCache {
    /**
     * An existing file whose version reads lower, including 0 when it won't open, needs upgrading.
     */
    public static final int VERSION_REQUIRED = 1;
    private static final String DB_NAME = "poem_cipai.db";
    private static ChantDataCache instance;

    private ChantDataCache() {
        super(DB_NAME, VERSION_REQUIRED);
    }

    public static synchronized ChantDataCache getInstance() {
        if (instance == null) {
            instance = new ChantDataCache();
        }
        return instance;
    }
}
