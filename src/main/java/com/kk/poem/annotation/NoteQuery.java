/*
 * Passes an open database and a poem id through to NoteReader.readNote for the note text.
 */
package com.kk.poem.annotation;

import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.data.NoteReader;

public class NoteQuery {

    static String queryNote(SQLiteDatabase db, int poemId) {
        return NoteReader.readNote(db, poemId);
    }
}
