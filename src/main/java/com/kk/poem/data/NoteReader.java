package com.kk.poem.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.annotation.ZhujieTable;
import com.kk.poem.stats.Analytics;

public class NoteReader {

    /**
     * Reads the note of a poem from the notes package (table zhujie) and decodes it like
     * ZhujieTable does; "" when there is none, it is shorter than one 16-byte block, or it does
     * not decode.
     */
    public static String readNote(SQLiteDatabase db, int poemId) {
        String text = null;
        Cursor c = null;
        try {
            // Only the first row with this id is read.
            c = db.query("zhujie", new String[]{ZhujieTable.TEXT_COLUMN}, ZhujieTable.ID_COLUMN + "=?",
                    new String[]{String.valueOf(poemId)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                byte[] blob = c.getBlob(0);
                if (blob != null) {
                    // Keeps whole 16-byte blocks only. A 40-byte blob decodes 32 bytes; a 15-byte
                    // blob is skipped.
                    int len = blob.length / 16 * 16;
                    if (len >= 16) {
                        text = BlobDecoder.decode(blob, len);
                    }
                }
            }
        } catch (Exception e) {
            // Element 0 is this method, so the error tag names this file and line.
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            Analytics.reportError(stack.getFileName() + ":" + stack.getLineNumber(), e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // A null from the decoder, a missing row and a failed query all end as "".
        return text == null ? "" : text;
    }
}
