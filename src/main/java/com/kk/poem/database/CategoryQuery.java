/*
 * Builds a list of category rows from the category table, keeping only those whose text appears in
 * a string that PoemQuery.queryCategories returns for custArg. The flags bitmask picks which
 * columns are fetched: buildColumns turns it into a projection list, the query runs sorted by the
 * sort column, and readItem fills each CategoryItem from just those columns.
 */
package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.stats.Analytics;

import java.util.LinkedList;
import java.util.List;

public class CategoryQuery {

    /**
     * Bit flags with values 1, 2 and 4, combined with | to choose columns; for example FLAG_ID |
     * FLAG_TEXT is 3 and selects _id and text.
     */
    public static final long FLAG_ID    = (1L << 0);
    public static final long FLAG_TEXT  = (1L << 1);
    public static final long FLAG_SORT  = (1L << 2);

    public static final long FLAG_MASK  = 0xFFFF;


    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_SORT = "sort";
    private static final String TABLE_NAME = "fenlei";

    /**
     * One row; fields whose column was not requested keep their defaults of 0, null and 0.0.
     */
    public static class CategoryItem {
        public int id;
        public String text;
        public double sort;
    }

    /**
     * Returns the categories, in ascending sort order, whose text occurs in the fenlei of the poems
     * that custArg selects. On any error, it returns whatever was collected before the failure,
     * possibly an empty list, and never null.
     */
    protected static List<CategoryItem> queryItems(
            SQLiteDatabase db, String custArg, long flags) {

        String text = PoemQuery.queryCategories(db, custArg);
        List<String> columns = buildColumns(flags);
        List<CategoryItem> list = new LinkedList<CategoryItem>();

        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, columns.toArray(new String[0]),
                    null, null, null, null, COLUMN_SORT + " ASC");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    CategoryItem item = readItem(columns, c);
                    // A substring test, so a row with text "ab" is kept when text is "xabx";
                    // without FLAG_TEXT item.text is null, contains throws, and the catch returns
                    // the list as collected so far.
                    if (text.contains(item.text)) {
                        list.add(item);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Frame 0 is this method, so the tag names this file and the source line inside the
            // catch block.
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

    private static CategoryItem readItem(List<String> columns, Cursor c) {

        CategoryItem item = new CategoryItem();
        if (columns.contains(COLUMN_ID)) {
            item.id = c.getInt(c.getColumnIndex(COLUMN_ID));
        }
        if (columns.contains(COLUMN_TEXT)) {
            item.text = c.getString(c.getColumnIndex(COLUMN_TEXT));
        }
        if (columns.contains(COLUMN_SORT)) {
            item.sort = c.getDouble(c.getColumnIndex(COLUMN_SORT));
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
        if ((flags & FLAG_SORT) != 0) {
            columns.add(COLUMN_SORT);
        }
        return columns;
    }

}
