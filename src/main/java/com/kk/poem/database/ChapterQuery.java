package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The collections (congshu); a poem belongs to a collection when its congshu column holds the
 * token #name#.
 */
public class ChapterQuery {

    private static final String TABLE_NAME = "congshu";

    public static class ChapterItem {
        public int id;
        public String name;
    }

    /**
     * Every row in id order; flags select the columns _id, name (bit 0 first).
     */
    protected static List<ChapterItem> queryChapters(SQLiteDatabase db, long flags) {
        // Flags 3 reads _id and name. Flags 2 reads name only, and every id then stays 0.
        return new TableReader<ChapterItem>() {
            @Override
            ChapterItem read(Cursor c) {
                ChapterItem item = new ChapterItem();
                item.id = getInt(c, "_id");
                item.name = getString(c, "name");
                return item;
            }
        }.readAll(db, TABLE_NAME, "_id", flags, "_id", "name");
    }
}
