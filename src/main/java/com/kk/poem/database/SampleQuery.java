package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The poets with the initial letter of their name's pinyin as note, in letter order.
 */
public class SampleQuery {

    private static final String TABLE_NAME = "shiren";

    public static class SampleItem {
        public int id;
        public String name;
        public String note;
    }

    /**
     * Every row in note order; flags select the columns _id, name, note (bit 0 first).
     */
    protected static List<SampleItem> querySamples(SQLiteDatabase db, long flags) {
        return new TableReader<SampleItem>() {
            @Override
            SampleItem read(Cursor c) {
                SampleItem item = new SampleItem();
                item.id = getInt(c, "_id");
                item.name = getString(c, "name");
                item.note = getString(c, "note");
                return item;
            }
        }.readAll(db, TABLE_NAME, "note", flags, "_id", "name", "note");
    }
}
