/*
 * Reads one row of the zhujie table by id, fetching only the columns whose bit is set in a field
 * mask, with the id column always added. Text is stored as a blob, cut to whole 16-byte blocks and
 * handed to BlobDecoder. A missing row and a query error both yield an empty ZhujieRow, so callers
 * see the same result for either.
 */
package com.kk.poem.annotation;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.data.BlobDecoder;
import com.kk.poem.stats.Analytics;

import java.util.LinkedList;
import java.util.List;

public class ZhujieTable {
    public static final String ID_COLUMN = "_id";
    public static final String TEXT_COLUMN = "zhujie";
    /**
     * Bit flags for the fields argument; FLAG_ALL sets both bits that columnsFor checks.
     */
    public static final long FLAG_ID = 1;
    public static final long FLAG_TEXT = 2;
    public static final long FLAG_ALL = 0xffff;

    private static final String TABLE_NAME = "zhujie";

    public static class ZhujieRow {
        public int id;
        public String text;
    }

    protected static ZhujieRow queryById(SQLiteDatabase db, int id, long fields) {
        fields |= FLAG_ID; // 加入ID
        List<String> columns = columnsFor(fields);
        ZhujieRow row = new ZhujieRow();

        Cursor cursor = null;
        // For example, id 42 gives the selection _id=42.
        String selection = ID_COLUMN + "=" + id;
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, null, null, null, null);
            // Only the first row is read; a missing id leaves the blank row created above.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                row = readRow(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return row;
    }

    private static ZhujieRow readRow(List<String> columns, Cursor cursor) {
        ZhujieRow row = new ZhujieRow();
        if (columns.contains(ID_COLUMN)) {
            row.id = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
        }

        if (columns.contains(TEXT_COLUMN)) {
            byte[] blob = cursor.getBlob(cursor.getColumnIndex(TEXT_COLUMN));
            if (blob != null) {
                // 只解码 16 字节整块的部分
                int len = blob.length / 16 * 16;
                if (len >= 16) {
                    row.text = BlobDecoder.decode(blob, len);
                }
            }
            // When the text column was requested, text is never left null; when it was not
            // requested, it stays null.
            if (row.text == null) {
                row.text = "";
            }
        }

        return row;
    }

    private static List<String> columnsFor(long fields) {
        List<String> columns = new LinkedList<String>();
        if ((fields & FLAG_ID) != 0) {
            columns.add(ID_COLUMN);
        }

        if ((fields & FLAG_TEXT) != 0) {
            columns.add(TEXT_COLUMN);
        }

        return columns;
    }

}
