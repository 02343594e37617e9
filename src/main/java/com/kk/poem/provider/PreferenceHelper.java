package com.kk.poem.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.kk.poem.stats.Analytics;

/**
 * User settings, stored as key/value rows of the setting table through PoemProvider.
 */
public class PreferenceHelper {

    private static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_SAVE_HISTORY = "save_history";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_ROOT_DIR = "root_dir";

    /**
     * Font sizes: 1 small, 2 medium, 3 big.
     */
    private static final int FONT_SIZE_MEDIUM = 2;

    public static int getFontSize(Context context) {
        String value = getValue(context, KEY_FONT_SIZE);
        // A missing or empty value means medium. A stored value that is not a number throws
        // NumberFormatException.
        return TextUtils.isEmpty(value) ? FONT_SIZE_MEDIUM : Integer.parseInt(value);
    }

    /**
     * @return true when the size was stored
     */
    public static boolean setFontSize(Context context, int fontSize) {
        return setValue(context, KEY_FONT_SIZE, String.valueOf(fontSize));
    }

    /**
     * Search history is saved unless the user turned it off.
     */
    public static boolean isHistoryEnabled(Context context) {
        String value = getValue(context, KEY_SAVE_HISTORY);
        // No stored value means enabled; otherwise only "true" (case-insensitive) keeps it on.
        return TextUtils.isEmpty(value) || Boolean.parseBoolean(value);
    }

    public static void setSaveHistory(Context context, boolean enabled) {
        setValue(context, KEY_SAVE_HISTORY, String.valueOf(enabled));
    }

    public static boolean isAutoDownload(Context context) {
        // No row gives parseBoolean(null), so auto download is off by default.
        return Boolean.parseBoolean(getValue(context, KEY_AUTO_DOWNLOAD));
    }

    public static void setAutoDownload(Context context, boolean enabled) {
        setValue(context, KEY_AUTO_DOWNLOAD, String.valueOf(enabled));
    }

    /**
     * The storage root chosen for the package folder, without a trailing '/'
     * (AppConstants.tsDirPath is appended by the callers); by default the external storage
     * directory. Never null.
     */
    public static String getRootDir(Context context) {
        String value = getValue(context, KEY_ROOT_DIR);
        // Both null and "" fall back to the external storage directory, so storing "" restores the
        // default.
        return TextUtils.isEmpty(value) ? Environment.getExternalStorageDirectory().getPath() : value;
    }

    public static void setRootDir(Context context, String rootDir) {
        setValue(context, KEY_ROOT_DIR, rootDir);
    }

    /**
     * Returns null when the key has no row or the query fails.
     */
    private static String getValue(Context context, String key) {
        String value = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PoemProvider.settingUri,
                    new String[] {"value"}, "key=?", new String[] {key}, null);
            // key is UNIQUE in the setting table, so the first row is the only one.
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            // Frame 0 is this method, so the report names this file and line.
            StackTraceElement st = new Throwable().getStackTrace()[0];
            Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Updates the key's row, or inserts one when there is none; true when a row was written.
     */
    private static boolean setValue(Context context, String key, String value) {
        boolean stored = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("value", value);
            // Because the key is UNIQUE, at most one row can be updated.
            stored = resolver.update(PoemProvider.settingUri, values, "key=?", new String[] {key}) > 0;
            if (!stored) {
                // The key is only needed when a new row is added.
                values.put("key", key);
                // A null Uri from insert, or any exception, leaves stored false.
                stored = resolver.insert(PoemProvider.settingUri, values) != null;
            }
        } catch (Exception e) {
            StackTraceElement st = new Throwable().getStackTrace()[0];
            Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(), e.toString());
        }
        return stored;
    }
}
