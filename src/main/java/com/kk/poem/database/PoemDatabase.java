/*
 * Holds one lazily opened, read-only SQLite handle to the dictionary database file and forwards
 * each lookup to a query helper class. Every public query first calls open(), which opens the file
 * once and caches its user version. If the file is missing or fails to open, the method returns an
 * empty result (an empty list, a new Poem or IndexEntry, an empty string or 0) instead of null.
 * close() drops the handle and clears the flag so the next query opens the file again.
 */
package com.kk.poem.database;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.poem.data.CorruptionHandler;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppGlobals;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class PoemDatabase {

    private static PoemDatabase instance = null;

    private static final String DB_NAME = "poem_cut.db";

    private static final int MAX_BATCH_SIZE = 1000;

    /**
     * True only after open() succeeded; close() clears it so the next query reopens the file.
     */
    private boolean opened = false;
    /**
     * User version read from the file when it is opened; stays 0 until then.
     */
    private int version = 0;

    /**
     * Null until the first successful open() and again after close().
     */
    public SQLiteDatabase database;

    private PoemDatabase() {}

    public static PoemDatabase getInstance() {

        if (instance == null) {
            instance = new PoemDatabase();

            // The dict directory under AppGlobals.rootDir is created only on the first call; later
            // calls skip this check.
            String dir = AppGlobals.rootDir + "dict/";
            File root = new File(dir);
            if (!root.exists()) {
                root.mkdirs();
            }
        }

        return instance;
    }

    /**
     * Built from AppGlobals.rootDir on each call, so open() and databaseFileExists() see any
     * change to it.
     */
    public String getDictDirectory() {
        return AppGlobals.rootDir + "dict/";
    }

    public String getDatabaseName() {
        return DB_NAME;
    }

    public boolean databaseFileExists() {
        String path = getDictDirectory() + DB_NAME;
        File file = new File(path);
        return file.exists();
    }

    /**
     * Works whether or not the file was opened; afterwards any query reopens it.
     */
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        opened = false;
    }

    /**
     * Opens the file if needed, since version is only read during open(); returns 0 when that
     * fails.
     */
    public int getVersion() {
        if (!open()) {
            return 0;
        }
        return version;
    }

    public String getPoemText(int id) {
        if (!open()) {
            return "";
        }
        return PoemTextLookup.lookupText(database, id);
    }

    public PoemQuery.Poem getPoemDetail(int id, long flags) {
        if (!open()) {
            return new PoemQuery.Poem();
        }
        return PoemQuery.queryById(database, id, flags);
    }

    public List<PoemQuery.Poem> queryByIds(String[] args, String condition, long flags) {

        if (!open()) {
            return new LinkedList<PoemQuery.Poem>();
        }

        // query the ids in batches of at most MAX_BATCH_SIZE
        List<PoemQuery.Poem> poems = new LinkedList<PoemQuery.Poem>();
        // n counts ids still to send, so the next batch starts at args.length - n; with 2500 ids
        // the batches hold 1000, 1000 and 500, the second copying from index 1000. An empty array
        // runs no query and returns an empty list.
        int n = args.length;
        while (n > 0) {
            int count = Math.min(n, MAX_BATCH_SIZE);
            String[] ids = new String[count];
            for (int i = 0; i < count; i++) {
                ids[i] = args[i + args.length - n];
            }
            List<PoemQuery.Poem> list = PoemQuery.queryByIds(database, ids, condition, flags);
            // A null batch result is skipped, so the other batches still contribute.
            if (list != null) {
                poems.addAll(list);
            }
            n -= count;
        }
        return poems;
    }

    public List<PoemQuery.Poem> searchPoems(
            String dynasty, String author, String category, String series,
            String textbook, String custArg, String limit, long flags) {

        if (!open()) {
            return new LinkedList<PoemQuery.Poem>();
        }
        return PoemQuery.search(database, dynasty, author, category, series,
                textbook, custArg, limit, flags);
    }

    public List<PoemQuery.Poem> queryByKeyword(String keyword, String custArg, long flags) {

        if (!open()) {
            return new LinkedList<PoemQuery.Poem>();
        }
        return PoemQuery.queryByText(database, keyword, custArg, flags);
    }

    public List<PoemQuery.Poem> queryDynasties(String custArg, long flags) {

        if (!open()) {
            return new LinkedList<PoemQuery.Poem>();
        }
        return PoemQuery.queryDynasties(database, custArg);
    }

    public List<SampleQuery.SampleItem> getSamples(long flags) {
        if (!open()) {
            return new LinkedList<SampleQuery.SampleItem>();
        }
        return SampleQuery.querySamples(database, flags);
    }

    public List<PoemQuery.Poem> queryAuthors(String custArg) {

        if (!open()) {
            return new LinkedList<PoemQuery.Poem>();
        }
        return PoemQuery.queryAuthors(database, custArg);
    }

    public List<CategoryQuery.CategoryItem> getCategories(String custArg, long flags) {

        if (!open()) {
            return new LinkedList<CategoryQuery.CategoryItem>();
        }
        return CategoryQuery.queryItems(database, custArg, flags);
    }

    public List<ChapterQuery.ChapterItem> getChapters(long flags) {

        if (!open()) {
            return new LinkedList<ChapterQuery.ChapterItem>();
        }
        return ChapterQuery.queryChapters(database, flags);
    }

    public List<TagQuery.TagItem> getTags(long flags) {

        if (!open()) {
            return new LinkedList<TagQuery.TagItem>();
        }
        return TagQuery.queryTags(database, flags);
    }

    public AnnotationQuery.IndexEntry getIndexEntry(int id, long flags) {

        if (!open()) {
            return new AnnotationQuery.IndexEntry();
        }
        return AnnotationQuery.queryIndexEntry(database, id, flags);
    }

    public List<TranslationQuery.TranslationItem> getTranslations(long flags) {

        if (!open()) {
            return new LinkedList<TranslationQuery.TranslationItem>();
        }
        return TranslationQuery.queryTranslations(database, flags);
    }

    public List<AuthorQuery.AuthorItem> getAuthors(long flags) {

        if (!open()) {
            return new LinkedList<AuthorQuery.AuthorItem>();
        }
        return AuthorQuery.queryAuthors(database, flags);
    }

    public List<NoteQuery.NoteItem> getNotes(long flags) {

        if (!open()) {
            return new LinkedList<NoteQuery.NoteItem>();
        }
        return NoteQuery.queryNotes(database, flags);
    }

    private boolean open() {
        if (!opened) {
            String path = getDictDirectory() + DB_NAME;
            File file = new File(path);
            // A missing file leaves opened false, so a later call checks again and can succeed
            // once the file exists.
            if (!file.exists()) {
                return false;
            }

            try {
                // the overload taking an error handler is only available from API 11
                if (Build.VERSION.SDK_INT <= 10) {
                    database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                } else {
                    database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY,
                            new CorruptionHandler());
                }
                // getVersion returns this cached value until close() forces a reopen.
                version = database.getVersion();
            } catch (Exception e) {
                // Frame 0 is open() itself, so the tag names this file and the source line inside
                // the catch block; opened stays false so the next call retries.
                StackTraceElement stack = new Throwable().getStackTrace()[0];
                String tag = stack.getFileName() + ":" + stack.getLineNumber();
                Analytics.reportError(tag, e.toString());
                return false;
            }
            opened = true;
        }
        return true;
    }
}
