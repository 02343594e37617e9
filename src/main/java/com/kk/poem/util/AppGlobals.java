package com.kk.poem.util;

import android.content.Context;

/**
 * 进程内共享的全局变量，由Application在启动时赋值
 */
public class AppGlobals {
	public static Context appContext;

	/** App version name (AppBuildConfig.VERSION_NAME), not the distribution channel. */
	public static String channelName;

	/** App version code (AppBuildConfig.VERSION_CODE). */
	public static int channelType;

	/** Storage root + AppConstants.tsDirPath; always ends with '/'. */
	public static String rootDir;
}
