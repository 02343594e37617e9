package com.kk.poem.data.shangxi;

import com.kk.poem.data.PackageDataCache;

/**
 * Table shangxi(_id, shangxi BLOB) of poem_shangxi.db; rows are read by
 * AppreciationDataCache.queryEntry.
 */
public class ShangxiTable {
    /**
     * Package-private; AppreciationDataCache passes both names to queryRow.
     */
    static final String TEXT_COLUMN = "shangxi";

    static final String TABLE_NAME = "shangxi";

    /**
     * Fields id and text come from PackageDataCache.TextRow.
     */
    public static class ShangxiRow extends PackageDataCache.TextRow {
    }
}
