package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Short notes on the tune (cipai) of poems; the row id is the poem id.
 */
public class NoteQuery {

    private static final String TABLE_NAME = "beizhu";

    public static class NoteItem {
        public int id;
        public String text;
    }

    /**
     * Every row in id order; flags select the columns _id, text (bit 0 first).
     */
    protected static List<NoteItem> queryNotes(SQLiteDatabase db, long flags) {
        // Flags 3 reads _id and text. Leaving out bit 1 gives items whose text is null.
        return new TableReader<NoteItem>() {
            @Override
            NoteItem read(Cursor c) {
                NoteItem item = new NoteItem();
                item.id = getInt(c, "_id");
                item.text = getString(c, "text");
                return item;
            }
        }.readAll(db, TABLE_NAME, "_id", flags, "_id", "text");
    }
}
