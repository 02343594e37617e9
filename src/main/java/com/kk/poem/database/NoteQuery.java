package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.stats.Analytics;

import java.util.LinkedList;
import java.util.List;

/**
 * Short notes on the tune (cipai) of poems; the row id is the poem id.
 */
public class NoteQuery {

    /**
     * Bit flags choosing which columns are read; combine with OR.
     */
    public static final long FLAG_ID   = (1L << 0);
    public static final long FLAG_TEXT = (1L << 1);

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TEXT = "text";
    private static final String TABLE_NAME = "beizhu";

    public static class NoteItem {
        public int id;
        public String text;
    }

    /**
     * Returns every row in id order. On any error it returns what was collected before the
     * failure, possibly an empty list, never null.
     */
    protected static List<NoteItem> queryNotes(SQLiteDatabase db, long flags) {

        List<String> columns = buildColumns(flags);
        List<NoteItem> list = new LinkedList<NoteItem>();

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
    private static NoteItem readItem(List<String> columns, Cursor c) {

        NoteItem item = new NoteItem();
        if (columns.contains(COLUMN_ID)) {
            item.id = c.getInt(c.getColumnIndex(COLUMN_ID));
        }
        if (columns.contains(COLUMN_TEXT)) {
            item.text = c.getString(c.getColumnIndex(COLUMN_TEXT));
        }
        return item;
    }

    private static List<String> buildColumns(long flags) {
        List<String> columns = new LinkedList<String>();
        if ((flags & FLAG_ID) != 0) {
            columns.add(COLUMN_ID);
        }
        if ((flags & FLAG_TEXT) != 0) {
            columns.add(COLUMN_TEXT);
        }
        return columns;
    }
}
