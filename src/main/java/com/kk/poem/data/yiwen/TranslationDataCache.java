/*
 * Singleton handle to the 译文 package poem_yiwen.db, type 3 in DownloadController; YiwenLoader
 * reads its rows through queryEntry on a background thread.
 */
package com.kk.poem.data.yiwen;

import com.kk.poem.data.PackageDataCache;

/**
 * 译文 data package (package type 3, file poem_yiwen.db, table yiwen).
 */
public class TranslationDataCache extends PackageDataCache {
    /**
     * An existing file with a lower stored version, or one that won't open, needs upgrading.
     */
    public static final int VERSION_REQUIRED = 1;
    private static final String DB_NAME = "poem_yiwen.db";
    private static TranslationDataCache instance;

    private TranslationDataCache() {
        super(DB_NAME, VERSION_REQUIRED);
    }

    public static synchronized TranslationDataCache getInstance() {
        if (instance == null) {
            instance = new TranslationDataCache();
        }
        return instance;
    }

    /**
     * 根据ID 查找一条记录；数据库打不开时返回空记录
     */
    public YiwenTable.YiwenRow queryEntry(int id, long fields) {
        // A fields value with bit 2 set adds the yiwen column; the row is never null, and a
        // missing id leaves id 0.
        return queryRow(YiwenTable.TABLE_NAME, YiwenTable.TEXT_COLUMN, id, fields,
                new YiwenTable.YiwenRow());
    }
}
