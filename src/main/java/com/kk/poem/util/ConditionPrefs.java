/*
 * Persists one poem list filter in private preferences and reads it back. saveCondition always
 * clears the file first, so a save fully replaces the previous filter and a null save leaves
 * nothing stored. The SAVED flag tells "nothing saved" apart from a saved filter whose fields are
 * all null: the first makes load return null, the second a filter with null fields.
 */
package com.kk.poem.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 诗词列表筛选条件的SharedPreference保存工具类
 */
public class ConditionPrefs {
	private static final String PREFS_NAME = "poem_condition";

	private static final String KEY_SAVED = "SAVED";
	private static final String KEY_DYNASTY = "DYNASTY";
	private static final String KEY_AUTHOR = "AUTHOR";
	private static final String KEY_TYPE = "TYPE";
	/**
	 * The collection field is stored under the key string "CENTURY"; changing that string would
	 * make filters saved earlier load with a null collection.
	 */
	private static final String KEY_COLLECTION = "CENTURY";
	private static final String KEY_TEXTBOOK = "TEXTBOOK";

	/**
	 * 读取保存的筛选条件；没有保存过时返回null。
	 * Fields saved as null load as null, so an empty filter loads as an empty filter.
	 */
	public static AppConstants.PoemFilter loadCondition(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (!prefs.getBoolean(KEY_SAVED, false))
			return null;
		AppConstants.PoemFilter filter = new AppConstants.PoemFilter();
		filter.dynasty = prefs.getString(KEY_DYNASTY, null);
		filter.author = prefs.getString(KEY_AUTHOR, null);
		filter.type = prefs.getString(KEY_TYPE, null);
		filter.collection = prefs.getString(KEY_COLLECTION, null);
		filter.textbook = prefs.getString(KEY_TEXTBOOK, null);
		return filter;
	}

	/**
	 * 保存筛选条件；传入null则清除已保存的条件
	 */
	public static void saveCondition(Context context,
			AppConstants.PoemFilter filter) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		if (filter != null) {
			// putString with null removes the key, so null fields stay null on load.
			editor.putBoolean(KEY_SAVED, true);
			editor.putString(KEY_DYNASTY, filter.dynasty);
			editor.putString(KEY_AUTHOR, filter.author);
			editor.putString(KEY_TYPE, filter.type);
			editor.putString(KEY_COLLECTION, filter.collection);
			editor.putString(KEY_TEXTBOOK, filter.textbook);
		}
		// commit writes synchronously before returning, so a load made right after sees the new
		// values.
		editor.commit();
	}
}
