package com.kk.poem.util;

import android.content.Context;

/**
 * 进程内共享的全局变量，由Application在启动时赋值
 */
public class AppGlobals {
	/**
	 * Null until PoemApplication.onCreate sets it to the Application object.
	 */
	public static Context appContext;

	/** App version name (AppBuildConfig.VERSION_NAME). */
	public static String versionName;

	/** App version code (AppBuildConfig.VERSION_CODE). */
	public static int versionCode;

	/** Storage root + AppConstants.tsDirPath; always ends with '/'. */
	public static String rootDir;
}
