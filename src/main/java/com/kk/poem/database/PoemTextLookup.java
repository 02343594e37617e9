/*
 * Passes a poem id and database handle straight to PoemTextQuery.queryText.
 */
package com.kk.poem.database;

import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.data.PoemTextQuery;

public class PoemTextLookup {

    static String lookupText(SQLiteDatabase db, int id) {
        return PoemTextQuery.queryText(db, id);
    }
}
