package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The poets, one row each.
 */
public class AuthorQuery {

    private static final String TABLE_NAME = "zuozhe";

    public static class AuthorItem {
        public int id;
        public String name;
    }

    /**
     * Every row in id order; flags select the columns _id, name (bit 0 first).
     */
    protected static List<AuthorItem> queryAuthors(SQLiteDatabase db, long flags) {
        // Flags 1 reads only _id, so name stays null; flags 2 reads only name, so id stays 0;
        // flags 3 reads both.
        return new TableReader<AuthorItem>() {
            @Override
            AuthorItem read(Cursor c) {
                AuthorItem item = new AuthorItem();
                item.id = getInt(c, "_id");
                item.name = getString(c, "name");
                return item;
            }
        }.readAll(db, TABLE_NAME, "_id", flags, "_id", "name");
    }
}
