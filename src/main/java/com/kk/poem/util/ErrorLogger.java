/*
 * Writes diagnostic lines to the Android log under one tag, each prefixed with the source file,
 * line and method of the code that called the public method. The log, logError and logUnexpected
 * variants write at WARN, and the report variants at ERROR. All of them route through write, which
 * reads the caller from a fresh stack trace.
 */
package com.kk.poem.util;

import android.util.Log;

import com.kk.poem.sc300.AppBuildConfig;

/**
 * 记录意外情况：每条日志带上调用处的文件名和行号
 */
public class ErrorLogger {
	private static final String TAG = "kkpoem";

	public static boolean isDebugMode() {
		return AppBuildConfig.DEBUG_MODE;
	}

	/**
	 * 启动时是否删除已有的诗词库，以便从assets重新复制；只在调试版本中这样做
	 */
	public static boolean shouldResetDatabase() {
		// Tied to the debug flag, so a release build never resets its database this way.
		return isDebugMode();
	}

	public static void log(int value) {
		write(Log.WARN, "value " + value);
	}

	public static void log(String message) {
		write(Log.WARN, message);
	}

	public static void logError() {
		write(Log.WARN, "error");
	}

	public static void logError(int value) {
		write(Log.WARN, "error " + value);
	}

	public static void logUnexpected(int value) {
		write(Log.WARN, "unexpected value " + value);
	}

	public static void logUnexpected(String name) {
		write(Log.WARN, "unexpected " + name);
	}

	public static void logUnexpectedBranch() {
		write(Log.WARN, "unexpected branch");
	}

	public static void logUnexpectedName(String name) {
		write(Log.WARN, "unexpected name " + name);
	}

	public static void logUnexpectedValue(int value) {
		write(Log.WARN, "unexpected value " + value);
	}

	public static void report() {
		write(Log.ERROR, "reported");
	}

	public static void reportUnexpected(int value) {
		write(Log.ERROR, "unexpected value " + value);
	}

	public static void reportUnknownValue(int value) {
		write(Log.ERROR, "unknown value " + value);
	}

	public static void reportUnreachable() {
		write(Log.ERROR, "unreachable code reached");
	}

	/**
	 * Must be called directly from the public methods above: stack element 2 is their caller.
	 */
	private static void write(int priority, String message) {
		// For a call ErrorLogger.log("x") made from a method onCreate, element 0 is write, 1 is
		// log and 2 is onCreate, giving a line such as "MainActivity.java:57 onCreate: x".
		StackTraceElement st = new Throwable().getStackTrace()[2];
		Log.println(priority, TAG, st.getFileName() + ":" + st.getLineNumber() + " "
				+ st.getMethodName() + ": " + message);
	}
}
