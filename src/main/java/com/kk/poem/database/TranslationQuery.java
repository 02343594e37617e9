package com.kk.poem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Short plain-language renderings of poems; the row id is the poem id.
 */
public class TranslationQuery {

    private static final String TABLE_NAME = "yiwen";

    public static class TranslationItem {
        public int id;
        public String text;
    }

    /**
     * Every row in id order; flags select the columns _id, text (bit 0 first).
     */
    protected static List<TranslationItem> queryTranslations(SQLiteDatabase db, long flags) {
        // Flags 3 reads _id and text. Leaving out bit 0 gives items whose id is 0.
        return new TableReader<TranslationItem>() {
            @Override
            TranslationItem read(Cursor c) {
                TranslationItem item = new TranslationItem();
                item.id = getInt(c, "_id");
                item.text = getString(c, "text");
                return item;
            }
        }.readAll(db, TABLE_NAME, "_id", flags, "_id", "text");
    }
}
