package com.kk.poem.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 调用系统安装界面安装apk
 */
public class ApkInstaller {

	/**
	 * @return true when the installer was started; false when the file is missing or no
	 *         activity can install it
	 */
	public static boolean install(Context context, String apkPath) {
		File apkFile = new File(apkPath);
		// A missing file returns false before any intent is built.
		if (!apkFile.exists()) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because the context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ErrorLogger.log(e.toString());
			return false;
		}
		return true;
	}
}
