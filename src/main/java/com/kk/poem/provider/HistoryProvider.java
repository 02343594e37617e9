package com.kk.poem.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kk.poem.stats.Analytics;

import java.util.LinkedList;
import java.util.List;

/**
 * Poems opened from the search page, kept in the search_history table through PoemProvider.
 */
public class HistoryProvider {

    public static class HistoryRow {
        public int id;
        public String title;
    }

    /**
     * Opening a poem again moves it to the top: its older row is removed first, so each poem is
     * listed once.
     */
    public static void addHistory(Context context, int id, String title, String extra) {
        ContentResolver resolver = context.getContentResolver();
        // The id column is not unique, so the older row is deleted before the insert. The new row
        // gets a higher _id and therefore sorts first.
        resolver.delete(PoemProvider.searchHistoryUri, "id=?", new String[] {String.valueOf(id)});
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        resolver.insert(PoemProvider.searchHistoryUri, values);
    }

    /**
     * Newest first; null when the query fails.
     */
    public static List<HistoryRow> getHistory(Context context) {
        List<HistoryRow> rows = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PoemProvider.searchHistoryUri,
                    new String[] {"id", "title"}, null, null, "_id DESC");
            // A null cursor leaves rows null; an empty table gives an empty list.
            if (cursor != null) {
                rows = new LinkedList<HistoryRow>();
                while (cursor.moveToNext()) {
                    HistoryRow row = new HistoryRow();
                    row.id = cursor.getInt(0);
                    row.title = cursor.getString(1);
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            StackTraceElement st = new Throwable().getStackTrace()[0];
            Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(), e.toString());
            // A list filled only partly before the failure is dropped, so every failure reads as
            // null.
            rows = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }
}
