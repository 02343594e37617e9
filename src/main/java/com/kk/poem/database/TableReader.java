package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.stats.Analytics;

import java.util.LinkedList;
import java.util.List;

/**
 * Reads a whole table for the list queries of this package. Bit i of the flags selects the i-th
 * column name; read() makes one item of the current row, and a column that was not read leaves
 * its field at the default.
 */
abstract class TableReader<T> {

    abstract T read(Cursor c);

    /**
     * Returns every row in the given order. On any error it returns what was collected before the
     * failure, possibly an empty list, never null.
     */
    List<T> readAll(SQLiteDatabase db, String table, String orderBy, long flags, String... names) {
        // Example: flags 5 with names _id, name and description selects _id and description.
        List<String> columns = new LinkedList<String>();
        for (int i = 0; i < names.length; i++) {
            if ((flags & (1L << i)) != 0) {
                columns.add(names[i]);
            }
        }
        List<T> list = new LinkedList<T>();
        Cursor c = null;
        try {
            // Flags that match no name leave the list empty, which SQLiteDatabase.query treats as
            // all columns. orderBy must name a column of the table, selected or not.
            c = db.query(table, columns.toArray(new String[0]), null, null, null, null, orderBy + " ASC");
            while (c != null && c.moveToNext()) {
                list.add(read(c));
            }
        } catch (Exception e) {
            // Element 0 is this method, so the tag names this file and line.
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            Analytics.reportError(stack.getFileName() + ":" + stack.getLineNumber(), e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    static int getInt(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // getColumnIndex gives -1 for a column that was not selected, so the field keeps its
        // default.
        return index < 0 ? 0 : c.getInt(index);
    }

    static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? null : c.getString(index);
    }
}
