package com.kk.poem.data;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.stats.Analytics;

import java.io.File;

/**
 * Reports a corrupt package database and deletes its file, as the default handler would; the
 * package then counts as not downloaded and can be fetched again.
 */
public class CorruptionHandler implements DatabaseErrorHandler {

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        // Read before closing, so the report and the delete still have the path.
        String path = dbObj.getPath();
        Analytics.reportError("database_corruption", path);
        try {
            dbObj.close();
        } catch (Exception e) {
            // 已损坏的数据库关闭失败时忽略，下面照样删除文件
        }
        // The delete result is not checked. If the file stays in place, the package still counts
        // as downloaded.
        new File(path).delete();
    }
}
