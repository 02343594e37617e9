/*
 * Static helpers with no state of their own. canDownload checks the package type, the storage
 * state and the free space on the root chosen in PreferenceHelper before a data package download
 * starts. getTypeKey, getDownloadProgress and getUnzipProgress map a package type to its record
 * key and to one progress row. The rest reports device and storage facts, formats sizes, and walks
 * files recursively to size, delete, copy or hash them.
 */
package com.kk.poem.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.kk.poem.provider.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

/**
 * 应用、设备、存储相关的工具方法
 */
public class AppInfo {
	/**
	 * 8 KiB buffer shared by copyStream and getFileMd5.
	 */
	private static final int BUFFER_SIZE = 8192;

	/** Space kept free besides the data, as the database copy and the package move keep. */
	private static final long RESERVED_SPACE = 64L * 1024 * 1024;

	/** Share of the row's percent given to the download; the unzip fills the rest. */
	private static final int DOWNLOAD_SHARE = 90;

	/**
	 * formatSize stops at the last unit, so sizes past 1024 TB still print in TB.
	 */
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * 外部存储是否已挂载可读写
	 */
	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 是否可以开始下载数据包：类型有效、存储可用且所选存储上有足够空间；否则提示原因
	 */
	public static boolean canDownload(Context context, int type) {
		// Checked in this order: an unknown type fails silently with a log, then a missing storage
		// or too little space fails with a toast.
		if (getTypeKey(type) == null) {
			ErrorLogger.logUnexpectedValue(type);
			return false;
		}
		if (!isSdCardAvailable()) {
			Toast.makeText(context, context.getResources().getIdentifier("splash_sdcard_notfound",
					"string", context.getPackageName()), Toast.LENGTH_SHORT).show();
			return false;
		}
		// The partition of the chosen root needs at least 64 MiB (67,108,864 bytes) free; an
		// invalid path gives 0, so it fails here too.
		if (getAvailableSize(PreferenceHelper.getRootDir(context)) < RESERVED_SPACE) {
			Toast.makeText(context, context.getResources().getIdentifier("splash_sdcard_full",
					"string", context.getPackageName()), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 数据包类型(1-7)对应的键，用作下载记录的key；未知类型返回null
	 */
	public static String getTypeKey(int type) {
		// These keys name the download records and the reported package states, so changing one
		// orphans the rows stored under the old key.
		switch (type) {
		case 1:
			return "zhujie";
		case 2:
			return "beijing";
		case 3:
			return "yiwen";
		case 4:
			return "shangxi";
		case 5:
			return "yingwen";
		case 6:
			return "gelv";
		case 7:
			return "cipai";
		default:
			return null;
		}
	}

	/**
	 * 下载进度(0-100)换算成整行的百分比：下载占前DOWNLOAD_SHARE，解压占其余部分。
	 * All package types share the same split.
	 */
	public static int getDownloadProgress(int type, int downloadPercent) {
		// Integer math truncates: 50% gives 50 * 90 / 100 = 45, and 100% gives 90, where the unzip
		// range begins.
		return downloadPercent * DOWNLOAD_SHARE / 100;
	}

	/**
	 * 解压进度(0-100)换算成整行的百分比，接在下载进度之后
	 */
	public static int getUnzipProgress(int type, int unzipPercent) {
		// Picks up at 90: 0% gives 90, 50% gives 90 + 50 * 10 / 100 = 95, and 100% gives 100.
		return DOWNLOAD_SHARE + unzipPercent * (100 - DOWNLOAD_SHARE) / 100;
	}

	/**
	 * 搜索索引表的行号：取字符串首字符的Unicode码点 (e.g. "春" -> 0x6625 = 26149); null或空串返回0
	 */
	public static int getInitialIndex(String text) {
		if (text == null || text.length() == 0) {
			return 0;
		}
		// codePointAt joins a surrogate pair, so a character outside the basic plane gives a value
		// above 0xFFFF.
		return text.codePointAt(0);
	}

	/**
	 * 清单文件中meta-data UMENG_CHANNEL的值；读不到时返回空串
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// metaData.get returns an Object, so a numeric channel in the manifest comes back as
			// its string form.
			if (metaData != null && metaData.get("UMENG_CHANNEL") != null) {
				return String.valueOf(metaData.get("UMENG_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			ErrorLogger.log(e.toString());
		}
		return "";
	}

	/**
	 * 打开应用市场的本应用页面
	 */
	public static void encourage(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + context.getPackageName()));
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Without an app that handles market links, nothing opens and the error is only
			// logged.
			ErrorLogger.log(e.toString());
		}
	}

	/**
	 * 本应用的进程是否在前台
	 */
	public static boolean isInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named exactly after the package decides; other processes of the app
			// have names with a ":" suffix and do not match.
			if (context.getPackageName().equals(process.processName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	public static float getDensity(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}

	public static float dpToPx(Context context, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * 可读的大小，如 formatSize(1536, 1) = "1.5KB"；decimals为小数位数
	 */
	public static String formatSize(long size, int decimals) {
		double value = size;
		int unit = 0;
		// With 1048576 bytes and decimals 2, two divisions reach 1.0 with unit MB, giving
		// "1.00MB".
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		if (unit == 0) {
			// Below 1024 the raw byte count is printed without decimals, e.g. "900B".
			return size + SIZE_UNITS[0];
		}
		// decimals builds a pattern such as "%.2f%s"; Locale.US keeps '.' as the decimal point.
		return String.format(Locale.US, "%." + decimals + "f%s", value, SIZE_UNITS[unit]);
	}

	/**
	 * 路径所在分区的可用字节数；路径无效时返回0
	 */
	public static long getAvailableSize(String path) {
		try {
			StatFs stat = new StatFs(path);
			// The cast comes before the multiply: 1,000,000 blocks of 4096 bytes is 4,096,000,000,
			// which would overflow an int.
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	private static long getTotalSize(String path) {
		try {
			StatFs stat = new StatFs(path);
			return (long) stat.getBlockCount() * stat.getBlockSize();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public static long getInnerAvailableSize() {
		return getAvailableSize(Environment.getDataDirectory().getPath());
	}

	public static long getInnerTotalSize() {
		return getTotalSize(Environment.getDataDirectory().getPath());
	}

	/** 外部存储未挂载时返回0 */
	public static long getExternalAvailableSize() {
		// Unmounted external storage counts as 0 instead of being queried.
		if (!isSdCardAvailable()) {
			return 0;
		}
		return getAvailableSize(Environment.getExternalStorageDirectory().getPath());
	}

	public static long getExternalTotalSize() {
		if (!isSdCardAvailable()) {
			return 0;
		}
		return getTotalSize(Environment.getExternalStorageDirectory().getPath());
	}

	/**
	 * 文件或目录(递归)的总字节数
	 */
	public static long getDirSize(File file) {
		if (!file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		// listFiles returns null for an unreadable directory, which then counts as 0.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getDirSize(child);
			}
		}
		return size;
	}

	/**
	 * 递归删除文件或目录；返回删除后它是否已不存在
	 */
	public static boolean deleteFile(File file) {
		// Children go first because File.delete fails on a non-empty directory; failures below are
		// ignored, and only the top item's existence is reported.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
		return !file.exists();
	}

	/**
	 * 递归复制目录；任何一个文件失败即返回false
	 */
	public static boolean copyDir(String srcPath, String targetPath) {
		File src = new File(srcPath);
		File target = new File(targetPath);
		// A single file is copied straight to target, whose parent directory must already exist.
		if (src.isFile()) {
			return copyFile(src, target);
		}
		// An existing target directory is reused, and files in it with the same names are
		// overwritten.
		if (!target.exists() && !target.mkdirs()) {
			return false;
		}
		File[] children = src.listFiles();
		if (children == null) {
			// A missing source reaches this point, since it is not a file, and listFiles gives
			// null, so it fails after target was created.
			return false;
		}
		for (File child : children) {
			// Stops at the first failure; what was copied before it stays in place.
			if (!copyDir(child.getPath(), new File(target, child.getName()).getPath())) {
				return false;
			}
		}
		return true;
	}

	private static boolean copyFile(File src, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(target);
			copyStream(in, out);
			return true;
		} catch (IOException e) {
			ErrorLogger.log(e.toString());
			return false;
		} finally {
			// Both streams close whichever way the copy ends.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * 把输入流全部写到输出流；两个流都不关闭
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// Flushed but not closed: the caller owns both streams.
		out.flush();
	}

	/**
	 * 文件的MD5(小写十六进制)；读取失败返回空串
	 */
	public static String getFileMd5(String path) {
		InputStream in = null;
		try {
			// The broad catch also covers an unavailable algorithm and a missing file, both giving
			// "".
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// b & 0xff turns the signed byte into 0-255, so -1 prints "ff"; %02x pads each
				// byte, giving 32 characters in all.
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			ErrorLogger.log(e.toString());
			return "";
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Exceptions from close are dropped, since the callers have already produced their result.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
