package com.kk.poem.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.kk.poem.stats.Analytics;

/**
 * Download records of the data packages, one row per package key (AppInfo.getTypeKey) in the
 * download table of PoemProvider.
 */
public class DownloadProvider {

    /**
     * size is the whole package, downloadedSize the bytes downloaded so far, completed the finished
     * flag; version is the package version the server described. An empty key means no record.
     */
    public static class DownloadInfo {
        /**
         * Strings start as "" rather than null; an empty key is how callers recognise "no record".
         */
        public String key = "";
        public String url = "";
        public String md5 = "";
        public long size;
        /**
         * Stored in the total_size column, while the whole package size goes to size.
         */
        public long downloadedSize;
        public int version;
        public boolean completed;
    }

    /**
     * Never returns null: without a row (or on a failed query) the record has an empty key.
     */
    public static DownloadInfo queryInfo(Context context, String key) {
        DownloadInfo info = new DownloadInfo();
        // An empty key returns the blank record without querying.
        if (TextUtils.isEmpty(key)) {
            return info;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PoemProvider.downloadUri,
                    new String[] {"key", "url", "md5", "size", "total_size", "version", "completed"},
                    "key=?", new String[] {key}, null);
            // The key column is UNIQUE, so at most one row matches; a missing row leaves the blank
            // record.
            if (cursor != null && cursor.moveToFirst()) {
                info.key = cursor.getString(0);
                info.url = cursor.getString(1);
                info.md5 = cursor.getString(2);
                info.size = cursor.getLong(3);
                info.downloadedSize = cursor.getLong(4);
                info.version = cursor.getInt(5);
                info.completed = cursor.getInt(6) != 0;
            }
        } catch (Exception e) {
            // Frame 0 is this method, so the report names this file and line.
            StackTraceElement st = new Throwable().getStackTrace()[0];
            Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Stores the whole record under info.key, replacing the existing row or adding one.
     */
    public static void saveInfo(Context context, DownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("url", info.url);
        values.put("md5", info.md5);
        values.put("size", info.size);
        values.put("total_size", info.downloadedSize);
        values.put("version", info.version);
        values.put("completed", info.completed ? 1 : 0);
        ContentResolver resolver = context.getContentResolver();
        // update returns 0 when no row has the key; only then is a row inserted. The key is added
        // just for the insert, because the update already matches on it.
        if (resolver.update(PoemProvider.downloadUri, values, "key=?", new String[] {info.key}) == 0) {
            values.put("key", info.key);
            resolver.insert(PoemProvider.downloadUri, values);
        }
    }

    /**
     * Sets the finished flag; a key without a record is left alone.
     */
    public static void updateFlag(Context context, String key, boolean completed) {
        ContentValues values = new ContentValues();
        values.put("completed", completed ? 1 : 0);
        update(context, key, values);
    }

    /**
     * Sets the bytes downloaded so far; a key without a record is left alone.
     */
    public static void updateProgress(Context context, String key, int bytes) {
        ContentValues values = new ContentValues();
        // The same total_size column that queryInfo reads into downloadedSize.
        values.put("total_size", bytes);
        update(context, key, values);
    }

    private static void update(Context context, String key, ContentValues values) {
        // An empty key writes nothing; a key without a row updates 0 rows and nothing is inserted.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        context.getContentResolver().update(PoemProvider.downloadUri, values, "key=?",
                new String[] {key});
    }
}
