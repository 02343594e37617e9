/*
 * Lazily opens the SQLite file poem_zhujie.db read-only from the dict folder under
 * AppGlobals.rootDir through one shared instance, and answers note and row lookups from it. Every
 * query first calls openDatabase, which opens the file once and caches its version. close resets
 * that state, so the next query reopens the file. When the file is missing or fails to open,
 * queries return empty values instead of throwing.
 */
package com.kk.poem.annotation;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.poem.data.CorruptionHandler;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppGlobals;
import com.kk.poem.util.ErrorLogger;

import java.io.File;

public class ZhujieDatabase {
	public static final int VERSION_REQUIRED = 4;
	public static final int SCHEMA_TYPE = 2;
	private static ZhujieDatabase instance;
    private static final String DB_NAME = "poem_zhujie.db";
    private SQLiteDatabase database;
    private int version;
    private boolean isOpen;

	private ZhujieDatabase() {

	}

	/**
	 * The first call also creates the dict directory if it is absent.
	 */
	public static ZhujieDatabase getInstance() {
		if (instance == null) {
			instance = new ZhujieDatabase();
			String dir = AppGlobals.rootDir + "dict/";
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}

		}

		return instance;
	}

    public String getDictDir() {
        return AppGlobals.rootDir + "dict/";
    }

    public String getDbName() {
		return DB_NAME;
	}

	public boolean isDbExists() {
		String dbFile = getDictDir() + DB_NAME;
		File file = new File(dbFile);
		return file.exists();
	}

	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}

		isOpen = false;
	}

    /**
	 * @return 数据库版本号，数据库打不开时返回 0
	 */
	public int getVersion() {
        return !openDatabase() ? 0 : version;
	}

    /**
	 * 判断数据库版本是否低于程序所需的版本
	 * 
	 * @return 数据库存在且需要更新时返回 true
	 */
	public boolean isUpdateNeeded() {
		boolean result = false;

		// 首先判断本地数据库文件是否存在
		if (!isDbExists()) {
            ErrorLogger.log("ZhujieDatabase is not Exist");
			return result;
		}

        // 数据库版本低于所需版本时，需要进行数据更新
		if (getInstance().getVersion() < VERSION_REQUIRED)
			result = true;

		return result;
	}

    /**
	 * 获取诗的批注，数据库打不开时返回空字符串
	 */
	public String queryNote(int poemId) {
        return !openDatabase() ? "" : NoteQuery.queryNote(database, poemId);
	}

	/**
	 * 根据ID 查找一条记录
	 */
	public ZhujieTable.ZhujieRow queryEntry(int id, long fields) {
        // On failure the row is blank: id 0 and text null.
        return !openDatabase() ? new ZhujieTable.ZhujieRow() : ZhujieTable.queryById(database, id, fields);
	}

	private boolean openDatabase() {
		if (isOpen) return true;

		String dbPath = getDictDir() + DB_NAME;
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) return false;

        try {
            // API 10 and below lack the openDatabase overload that takes a DatabaseErrorHandler,
            // so CorruptionHandler is attached only from API 11 on.
            if (Build.VERSION.SDK_INT <= 10) {
                database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY, new CorruptionHandler());
            }
            version = database.getVersion();
        } catch (Exception e) {
            // The first frame of a fresh Throwable is this method, so the report names this file
            // and line.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
            // A handle opened before the failure is closed, so the next call does not open another.
            close();
            return false;
        }

        isOpen = true;

        return true;
	}

}
