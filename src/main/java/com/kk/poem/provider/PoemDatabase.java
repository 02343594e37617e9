/*
 * Creates the setting, download and search_history tables on first open, rebuilds them empty when
 * the version number rises, and passes each query, insert, delete and update straight to the
 * writable database. The UNIQUE key columns allow one setting row and one download row per key, so
 * callers update first and insert only when no row matched.
 */
package com.kk.poem.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database behind PoemProvider: settings (key/value), package download records and
 * search history. Every call goes to the writable database.
 */
public class PoemDatabase extends SQLiteOpenHelper {

    public PoemDatabase(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE setting (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, value TEXT)");
        // total_size holds the bytes downloaded so far (DownloadInfo.downloadedSize) and size
        // holds the whole package; both start at 0, as do version and completed.
        db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, url TEXT, "
                + "md5 TEXT, size INTEGER DEFAULT 0, total_size INTEGER DEFAULT 0, version INTEGER DEFAULT 0, "
                + "completed INTEGER DEFAULT 0)");
        // id is not unique here; the autoincrement _id keeps insertion order, which newest-first
        // listings sort on.
        db.execSQL("CREATE TABLE search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, title TEXT)");
    }

    /**
     * Only version 1 exists; a newer version starts from empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS setting");
        db.execSQL("DROP TABLE IF EXISTS download");
        db.execSQL("DROP TABLE IF EXISTS search_history");
        onCreate(db);
    }

    /**
     * getWritableDatabase opens or creates the file on first use, and runs onCreate or onUpgrade
     * at that point.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having,
                orderBy, limit);
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }
}
