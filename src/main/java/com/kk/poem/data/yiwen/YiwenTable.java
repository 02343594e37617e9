package com.kk.poem.data.yiwen;

import com.kk.poem.data.PackageDataCache;

/**
 * Table yiwen(_id, yiwen BLOB) of poem_yiwen.db; rows are read by TranslationDataCache.queryEntry.
 */
public class YiwenTable {
    /**
     * Package-private; TranslationDataCache passes both names to queryRow.
     */
    static final String TEXT_COLUMN = "yiwen";

    static final String TABLE_NAME = "yiwen";

    /**
     * Fields id and text come from PackageDataCache.TextRow.
     */
    public static class YiwenRow extends PackageDataCache.TextRow {
    }
}
