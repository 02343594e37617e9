package com.kk.poem.data;

import android.content.Context;

import com.kk.poem.database.PoemDatabase;

/**
 * Loads poem database results in the background; the type passed in is handed back with the
 * result so one callback can tell its requests apart.
 */
public class DataLoader extends BaseLoader {

    /**
     * Like every BaseLoader subclass, this instance queues its work on the one shared background
     * thread, so a slow query here delays the other loaders too.
     */
    private static DataLoader instance;

    private DataLoader() {}

    /**
     * The context is not used, so callers may pass null.
     */
    public static synchronized DataLoader getInstance(Context context) {
        if (instance == null) {
            instance = new DataLoader();
        }
        return instance;
    }

    /**
     * One poem by id, as PoemQuery.Poem with the columns chosen by flags.
     */
    public void request(int type, final int id, final long flags, DataCallback callback) {
        // The PoemQuery.Poem reaches callback on the main thread, tagged with type.
        load(type, new Query() {
            @Override
            public Object run() {
                return PoemDatabase.getInstance().getPoemDetail(id, flags);
            }
        }, callback);
    }

    /**
     * Poems matching the non-empty criteria and custArg, one page as given by limit.
     */
    public void request(int type, final String dynasty, final String author, final String category,
            final String series, final String textbook, final String custArg, final String limit,
            final long flags, DataCallback callback) {
        load(type, new Query() {
            @Override
            public Object run() {
                // limit is passed through untouched; its format is whatever searchPoems expects.
                return PoemDatabase.getInstance().searchPoems(dynasty, author, category, series, textbook,
                        custArg, limit, flags);
            }
        }, callback);
    }

    /**
     * custArg narrows the dynasty list; the type comes back with the result.
     */
    public void loadDynasties(int type, final long flags, final String custArg, DataCallback callback) {
        load(type, new Query() {
            @Override
            public Object run() {
                return PoemDatabase.getInstance().queryDynasties(custArg, flags);
            }
        }, callback);
    }

    /**
     * flags is accepted but not passed on; queryAuthors gets only custArg.
     */
    public void loadAuthors(int type, long flags, final String custArg, DataCallback callback) {
        load(type, new Query() {
            @Override
            public Object run() {
                return PoemDatabase.getInstance().queryAuthors(custArg);
            }
        }, callback);
    }

    public void loadCategories(int type, final long flags, final String custArg, DataCallback callback) {
        load(type, new Query() {
            @Override
            public Object run() {
                return PoemDatabase.getInstance().getCategories(custArg, flags);
            }
        }, callback);
    }

    /**
     * Chapters and tags take no filter argument, only the flags that choose columns.
     */
    public void loadChapters(int type, final long flags, DataCallback callback) {
        load(type, new Query() {
            @Override
            public Object run() {
                return PoemDatabase.getInstance().getChapters(flags);
            }
        }, callback);
    }

    public void loadTags(int type, final long flags, DataCallback callback) {
        load(type, new Query() {
            @Override
            public Object run() {
                return PoemDatabase.getInstance().getTags(flags);
            }
        }, callback);
    }
}
