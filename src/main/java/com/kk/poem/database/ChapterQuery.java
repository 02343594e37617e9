package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.stats.Analytics;

import java.util.LinkedList;
import java.util.List;

/**
 * The collections (congshu); a poem belongs to a collection when its congshu column holds the
 * token #name#.
 */
public class ChapterQuery {

    /**
     * Bit flags choosing which columns are read; combine with OR.
     */
    public static final long FLAG_ID   = (1L << 0);
    public static final long FLAG_NAME = (1L << 1);

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    private static final String TABLE_NAME = "congshu";

    public static class ChapterItem {
        public int id;
        public String name;
    }

    /**
     * Returns every row in id order. On any error it returns what was collected before the
     * failure, possibly an empty list, never null.
     */
    protected static List<ChapterItem> queryChapters(SQLiteDatabase db, long flags) {

        List<String> columns = buildColumns(flags);
        List<ChapterItem> list = new LinkedList<ChapterItem>();

        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, columns.toArray(new String[0]),
                    null, null, null, null, COLUMN_ID + " ASC");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    list.add(readItem(columns, c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Element 0 is this method, so the tag names this file and line.
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            String tag = stack.getFileName() + ":" + stack.getLineNumber();
            Analytics.reportError(tag, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Only the requested columns are read; the other fields keep their defaults.
     */
    private static ChapterItem readItem(List<String> columns, Cursor c) {

        ChapterItem item = new ChapterItem();
        if (columns.contains(COLUMN_ID)) {
            item.id = c.getInt(c.getColumnIndex(COLUMN_ID));
        }
        if (columns.contains(COLUMN_NAME)) {
            item.name = c.getString(c.getColumnIndex(COLUMN_NAME));
        }
        return item;
    }

    private static List<String> buildColumns(long flags) {
        List<String> columns = new LinkedList<String>();
        if ((flags & FLAG_ID) != 0) {
            columns.add(COLUMN_ID);
        }
        if ((flags & FLAG_NAME) != 0) {
            columns.add(COLUMN_NAME);
        }
        return columns;
    }
}
