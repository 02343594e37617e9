package com.kk.poem.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppGlobals;

import java.io.File;

/**
 * Lazily opened, read-only handle to one downloaded data package (a SQLite file under the dict
 * directory), in the shape of annotation.ZhujieDatabase; each package type has one subclass
 * singleton.
 */
public abstract class PackageDataCache {
    /**
     * Bit 1 of the fields argument asks for the text column. The id column is read whatever the
     * bits.
     */
    private static final long FLAG_TEXT = 2;

    private static final String ID_COLUMN = "_id";

    private final String dbName;
    private final int versionRequired;
    private SQLiteDatabase database;
    private int version;
    /**
     * True from a successful open until close. While it is set, openDatabase returns database
     * without looking at the file again.
     */
    private boolean isOpen;

    /**
     * One row of a text package: the poem id and its decoded text.
     */
    public static class TextRow {
        public int id;
        public String text;
    }

    protected PackageDataCache(String dbName, int versionRequired) {
        this.dbName = dbName;
        this.versionRequired = versionRequired;
    }

    public String getDictDir() {
        return AppGlobals.rootDir + "dict/";
    }

    public String getDbName() {
        return dbName;
    }

    public boolean isDbExists() {
        return new File(getDictDir() + dbName).exists();
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }

        isOpen = false;
    }

    /**
     * @return 数据库版本号，数据库打不开时返回 0
     */
    public synchronized int getVersion() {
        // A file that exists but cannot be opened also gives 0.
        return openDatabase() == null ? 0 : version;
    }

    /**
     * A missing file is reported as no update needed, as ZhujieDatabase does.
     */
    public boolean isUpdateNeeded() {
        // An unopenable file reports version 0, which is below any required version of 1 or more,
        // so such a file asks for an update.
        return isDbExists() && getVersion() < versionRequired;
    }

    /**
     * Fills the given row from the table; the id is always selected. A closed database, no match
     * or a query error leaves the row empty (id 0, null text); a requested text column always
     * ends non-null.
     */
    protected synchronized <T extends TextRow> T queryRow(String table, String textColumn, int id,
            long fields, T row) {
        // openDatabase is not synchronized itself; it is only called from the synchronized
        // getVersion and queryRow.
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return row;
        }

        boolean withText = (fields & FLAG_TEXT) != 0;
        String[] columns = withText ? new String[] {ID_COLUMN, textColumn} : new String[] {ID_COLUMN};
        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, ID_COLUMN + "=?", new String[] {String.valueOf(id)},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // This equals the requested id. It stays 0 when no row matches.
                row.id = cursor.getInt(0);
                if (withText) {
                    byte[] blob = cursor.getBlob(1);
                    if (blob != null) {
                        // 只解码 16 字节整块的部分
                        int len = blob.length / 16 * 16;
                        // Example: a 37-byte blob gives len 32. Fewer than 16 bytes leave text
                        // null until the fallback below.
                        if (len >= 16) {
                            row.text = BlobDecoder.decode(blob, len);
                        }
                    }
                }
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Only a requested text is turned into "". Without FLAG_TEXT, text stays null.
        if (withText && row.text == null) {
            row.text = "";
        }
        return row;
    }

    /**
     * Returns the open database, or null when the file is missing or cannot be opened.
     */
    private SQLiteDatabase openDatabase() {
        // A failed open leaves isOpen false, so the next call tries the file again.
        if (isOpen) {
            return database;
        }

        String dbPath = getDictDir() + dbName;
        if (!new File(dbPath).exists()) {
            return null;
        }

        try {
            // API level 10 and below has no openDatabase overload that takes an error handler.
            if (android.os.Build.VERSION.SDK_INT <= 10) {
                database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY,
                        new CorruptionHandler());
            }
            // The SQLite user version of the package file, compared with versionRequired in
            // isUpdateNeeded.
            version = database.getVersion();
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
            database = null;
            return null;
        }

        isOpen = true;
        return database;
    }
}
