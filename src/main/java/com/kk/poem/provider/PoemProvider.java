/*
 * Exposes three tables of one shared PoemDatabase (setting, download and search_history) through
 * content URIs built from an authority string. setAuthority has to run before any query, insert,
 * delete or update, because it builds the URIs and the UriMatcher those methods use; until then
 * the matcher is null. Each data method maps the URI to a table name, hands the call to the
 * database, and after a write notifies observers of that same URI. A null or unmatched URI is
 * reported and returns null or 0, and the database is left untouched.
 */
package com.kk.poem.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.kk.poem.util.ErrorLogger;

public class PoemProvider extends ContentProvider {

    /**
     * The public URIs stay null until setAuthority runs; callers pass them to a ContentResolver to
     * reach the matching table.
     */
    public static Uri settingUri;

    public static Uri downloadUri;

    public static Uri searchHistoryUri;

    private static String authority;

    private static Uri baseUri;

    /**
     * Matches only the three exact paths, so a URI with an appended row id such as .../setting/7
     * gets no match.
     */
    private static UriMatcher uriMatcher;

    /**
     * Static and volatile so that every provider instance in the process sees and reuses the one
     * database opened in onCreate.
     */
    private volatile static PoemDatabase database;

    private static final int MATCH_SETTING = 1;

    private static final int MATCH_DOWNLOAD = 2;

    private static final int MATCH_SEARCH_HISTORY = 3;

    public static void setAuthority(String value) {
        authority = value;

        baseUri = Uri.parse("content://" + authority + "/");

        settingUri = Uri.parse(baseUri.toString() + "setting");

        downloadUri = Uri.parse(baseUri.toString() + "download");

        searchHistoryUri = Uri.parse(baseUri.toString() + "search_history");

        // NO_MATCH as the root code means any path that was not registered matches to NO_MATCH,
        // which falls to the default branches below.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "setting", MATCH_SETTING);
        uriMatcher.addURI(authority, "download", MATCH_DOWNLOAD);
        uriMatcher.addURI(authority, "search_history", MATCH_SEARCH_HISTORY);
    }

    @Override
    public boolean onCreate() {
        // Only the first onCreate in the process creates the database; later instances keep the
        // existing one.
        if (database == null) {
            database = new PoemDatabase(getContext(), "Poem.db", 1);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if (uri != null) {
            String tableName = null;

            switch (uriMatcher.match(uri)) {
                case MATCH_SETTING:
                    tableName = "setting";
                    break;

                case MATCH_DOWNLOAD:
                    tableName = "download";
                    break;

                case MATCH_SEARCH_HISTORY:
                    tableName = "search_history";
                    break;

                default:
                    // The unmatched code is reported, and tableName stays null, so the method
                    // returns a null cursor.
                    ErrorLogger.reportUnexpected(uriMatcher.match(uri));
                    break;
            }

            if (!TextUtils.isEmpty(tableName)) {
                cursor = database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, null);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri uriResult = null;
        if (uri != null) {
            String tableName = null;

            switch (uriMatcher.match(uri)) {
                case MATCH_SETTING:
                    tableName = "setting";
                    break;

                case MATCH_DOWNLOAD:
                    tableName = "download";
                    break;

                case MATCH_SEARCH_HISTORY:
                    tableName = "search_history";
                    break;

                default:
                    ErrorLogger.reportUnexpected(uriMatcher.match(uri));
                    break;
            }

            if (!TextUtils.isEmpty(tableName)) {
                // A positive row id becomes a URI such as .../download/12; 0 or a negative result
                // gives null.
                long result = database.insert(tableName, values);
                uriResult = result > 0 ? ContentUris.withAppendedId(uri, result) : null;
                // Observers are notified even when the insert returned no row id.
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return uriResult;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;

        // A null URI returns 0 before the matcher is used.
        if (uri == null) {
            return result;
        }

        String tableName = null;

        switch (uriMatcher.match(uri)) {
            case MATCH_SETTING:
                tableName = "setting";
                break;

            case MATCH_DOWNLOAD:
                tableName = "download";
                break;

            case MATCH_SEARCH_HISTORY:
                tableName = "search_history";
                break;

            default:
                ErrorLogger.reportUnexpected(uriMatcher.match(uri));
                break;
        }

        if (TextUtils.isEmpty(tableName)) {
            return result;
        }

        // The change is announced whatever the count, including when no row was deleted.
        result = database.delete(tableName, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;

        if (uri == null) {
            return result;
        }

        String tableName = null;

        switch (uriMatcher.match(uri)) {
            case MATCH_SETTING:
                tableName = "setting";
                break;

            case MATCH_DOWNLOAD:
                tableName = "download";
                break;

            case MATCH_SEARCH_HISTORY:
                tableName = "search_history";
                break;

            default:
                ErrorLogger.reportUnexpected(uriMatcher.match(uri));
                break;
        }

        if (TextUtils.isEmpty(tableName)) {
            return result;
        }

        // Returns the database's count of updated rows; observers of the URI are notified
        // afterwards regardless of that count.
        result = database.update(tableName, values, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }
}
