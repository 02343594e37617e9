/*
 * Singleton handle to the 背景 package poem_beijing.db, type 2 in DownloadController;
 * PackageDataCache opens it read-only on first use.
 */
package com.kk.poem.data.beijing;

import com.kk.poem.data.PackageDataCache;

/**
 * 背景 data package (package type 2, file poem_beijing.db).
 */
public class BeijingDataCache extends PackageDataCache {
    /**
     * An existing file with a lower stored version needs upgrading.
     */
    public static final int VERSION_REQUIRED = 1;
    private static final String DB_NAME = "poem_beijing.db";
    private static BeijingDataCache instance;

    private BeijingDataCache() {
        super(DB_NAME, VERSION_REQUIRED);
    }

    public static synchronized BeijingDataCache getInstance() {
        if (instance == null) {
            instance = new BeijingDataCache();
        }
        return instance;
    }
}
