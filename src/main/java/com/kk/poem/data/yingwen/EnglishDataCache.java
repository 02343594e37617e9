/*
 * Singleton handle to the 英文 package poem_yingwen.db, type 5 in DownloadController;
 * PackageDataCache opens it read-only on first use.
 */
package com.kk.poem.data.yingwen;

import com.kk.poem.data.PackageDataCache;

/**
 * 英文 data package (package type 5, file poem_yingwen.db).
 */
public class EnglishDataCache extends PackageDataCache {
    /**
     * An existing file with a lower stored version needs upgrading.
     */
    public static final int VERSION_REQUIRED = 1;
    private static final String DB_NAME = "poem_yingwen.db";
    private static EnglishDataCache instance;

    private EnglishDataCache() {
        super(DB_NAME, VERSION_REQUIRED);
    }

    public static synchronized EnglishDataCache getInstance() {
        if (instance == null) {
            instance = new EnglishDataCache();
        }
        return instance;
    }
}
