package com.kk.poem.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.database.PoemQuery;
import com.kk.poem.stats.Analytics;

public class PoemTextQuery {

    /**
     * Returns the original text (poem.yuanwen) of the poem with the given id, "" when there is no
     * such poem or the query fails.
     */
    public static String queryText(SQLiteDatabase db, int id) {
        // Starts as "", so a missing row or a query error returns the empty string.
        String text = "";
        Cursor c = null;
        try {
            c = db.query("poem", new String[]{PoemQuery.COLUMN_YUANWEN}, PoemQuery.COLUMN_ID + "=?",
                    new String[]{String.valueOf(id)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                // Only the first row with this id is read.
                text = c.getString(0);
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
        return text;
    }
}
