package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The textbooks (keben); a poem's keben column equals one tag name, and the description names
 * the school stage (小学, 初中, 高中).
 */
public class TagQuery {

    private static final String TABLE_NAME = "keben";

    public static class TagItem {
        public int id;
        public String name;
        public String description;
    }

    /**
     * Every row in id order; flags select the columns _id, name, description (bit 0 first).
     */
    protected static List<TagItem> queryTags(SQLiteDatabase db, long flags) {
        return new TableReader<TagItem>() {
            @Override
            TagItem read(Cursor c) {
                TagItem item = new TagItem();
                item.id = getInt(c, "_id");
                item.name = getString(c, "name");
                item.description = getString(c, "description");
                return item;
            }
        }.readAll(db, TABLE_NAME, "_id", flags, "_id", "name", "description");
    }
}
