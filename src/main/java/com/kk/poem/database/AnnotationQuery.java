package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.stats.Analytics;

import java.util.LinkedList;
import java.util.List;

/**
 * The search index: one row per first character, keyed by AppInfo.getInitialIndex of that
 * character, holding the keyword used to look the poems up and how many poems it finds.
 */
public class AnnotationQuery {

    /**
     * Bit flags choosing which columns are read; FLAG_KEYWORD | FLAG_COUNT = 3.
     */
    public static final long FLAG_KEYWORD = (1L << 0);
    /**
     * The bit order sets the column order in buildColumns: keyword comes before count.
     */
    public static final long FLAG_COUNT   = (1L << 1);

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEYWORD = "keyword";
    public static final String COLUMN_COUNT = "count";
    private static final String TABLE_NAME = "suoyin";

    public static class IndexEntry {
        public String keyword;
        public int count;
    }

    /**
     * Returns the entry with the given id; an empty entry (null keyword, count 0) when there is
     * none or the query fails, never null.
     */
    protected static IndexEntry queryIndexEntry(SQLiteDatabase db, int id, long flags) {

        // With flags 0 the list is empty, which SQLiteDatabase.query treats as all columns;
        // neither field is then filled.
        List<String> columns = buildColumns(flags);
        IndexEntry entry = new IndexEntry();

        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, columns.toArray(new String[0]), COLUMN_ID + "=?",
                    new String[]{String.valueOf(id)}, null, null, null);
            if (c != null && c.getCount() > 0) {
                // The getCount check above guarantees a row, so the moveToFirst result is not
                // checked.
                c.moveToFirst();
                if (columns.contains(COLUMN_KEYWORD)) {
                    // Columns are looked up by name because positions shift with flags. With only
                    // FLAG_COUNT, count is column 0.
                    entry.keyword = c.getString(c.getColumnIndex(COLUMN_KEYWORD));
                }
                if (columns.contains(COLUMN_COUNT)) {
                    entry.count = c.getInt(c.getColumnIndex(COLUMN_COUNT));
                }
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
        // An error after the keyword was read leaves keyword set and count at 0.
        return entry;
    }

    private static List<String> buildColumns(long flags) {
        List<String> columns = new LinkedList<String>();
        if ((flags & FLAG_KEYWORD) != 0) {
            columns.add(COLUMN_KEYWORD);
        }
        if ((flags & FLAG_COUNT) != 0) {
            columns.add(COLUMN_COUNT);
        }
        return columns;
    }
}
