/*
 * Stores one poem record in the private preferences file "read_poem" and reads it back. savePoem
 * overwrites every field of the record, and loadPoem rebuilds a PoemData.PoemRecord only if an id
 * was stored.
 */
package com.kk.poem.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 诗词SharedPreference保存工具类
 */
public class PoemPrefs {
	private static final String PREFS_NAME = "read_poem";

	private static final String KEY_ID = "ID";
	private static final String KEY_TITLE = "MINGCHENG =";
	private static final String KEY_AUTHOR = "ZUOZHE";
	private static final String KEY_CONTENT = "YUANWEN";
	private static final String KEY_TIMESTAMP = "TIMESTAMP";

	public static PoemData.PoemRecord loadPoem(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// The default -1 means nothing has been saved yet, so a record saved with id -1 also reads
		// back as null.
		int id = prefs.getInt(KEY_ID, -1);
		if (id == -1)
			return null;
		PoemData.PoemRecord record = new PoemData.PoemRecord();
		record.id = id;
		record.title = prefs.getString(KEY_TITLE, "");
		record.author = prefs.getString(KEY_AUTHOR, "");
		record.content = prefs.getString(KEY_CONTENT, "");
		// If a key is missing, the timestamp falls back to -1 and each string falls back to an
		// empty string.
		record.timestamp = prefs.getLong(KEY_TIMESTAMP, -1l);

		return record;
	}

	/**
	 * 保存诗词到sharedPreference中
	 * 
	 * @param context
	 * @param poem
	 */
	public static void savePoem(final Context context,
			final PoemData.PoemRecord poem) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(KEY_ID, poem.id);
		editor.putString(KEY_TITLE, poem.title);
		editor.putString(KEY_AUTHOR, poem.author);
		editor.putString(KEY_CONTENT, poem.content);
		editor.putLong(KEY_TIMESTAMP, poem.timestamp);
		// commit writes before it returns, so a loadPoem that follows sees the new values.
		editor.commit();
	}
}
