/*
 * Singleton handle to the 赏析 package poem_shangxi.db, type 4 in DownloadController; ShangxiLoader
 * reads its rows through queryEntry on a background thread.
 */
package com.kk.poem.data.shangxi;

import com.kk.poem.data.PackageDataCache;

/**
 * 赏析 data package (package type 4, file poem_shangxi.db, table shangxi).
 */
public class AppreciationDataCache extends PackageDataCache {
    /**
     * An existing file with a lower stored version, or one that won't open, needs upgrading.
     */
    public static final int VERSION_REQUIRED = 1;
    private static final String DB_NAME = "poem_shangxi.db";
    private static AppreciationDataCache instance;

    private AppreciationDataCache() {
        super(DB_NAME, VERSION_REQUIRED);
    }

    public static synchronized AppreciationDataCache getInstance() {
        if (instance == null) {
            instance = new AppreciationDataCache();
        }
        return instance;
    }

    /**
     * 根据ID 查找一条记录；数据库打不开时返回空记录
     */
    public ShangxiTable.ShangxiRow queryEntry(int id, long fields) {
        // A fields value with bit 2 set adds the shangxi column; a missing id or an unopenable
        // file leaves id 0.
        return queryRow(ShangxiTable.TABLE_NAME, ShangxiTable.TEXT_COLUMN, id, fields,
                new ShangxiTable.ShangxiRow());
    }
}
