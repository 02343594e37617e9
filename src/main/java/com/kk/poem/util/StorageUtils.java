/*
 * Builds a list of storage roots with their writability and space. The primary external storage
 * comes first when it is mounted, followed by the roots of further volumes derived from the app's
 * external files folders.
 */
package com.kk.poem.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 列出可以存放数据包的存储卷
 */
public class StorageUtils {

	/**
	 * 存储卷；path是卷的根目录(不以'/'结尾)
	 */
	public static class StorageVolume {
		public String path;
		public boolean writable;
		public long totalSpace;
		public long freeSpace;
	}

	/**
	 * 主外部存储(已挂载时)在前，API 19起再加上其他可用的外部存储卷
	 */
	public static List<StorageVolume> listStorageVolumes(Context context) {
		List<StorageVolume> volumes = new ArrayList<StorageVolume>();
		if (AppInfo.isSdCardAvailable()) {
			volumes.add(createVolume(Environment.getExternalStorageDirectory().getPath()));
		}
		if (Build.VERSION.SDK_INT >= 19) {
			File[] dirs = context.getExternalFilesDirs(null);
			// Entry 0 is the primary storage; the others are app folders on further volumes,
			// e.g. /storage/1234-5678/Android/data/<package>/files.
			for (int i = 1; i < dirs.length; i++) {
				// An entry is null when its volume is currently unavailable.
				if (dirs[i] == null) {
					continue;
				}
				String path = dirs[i].getPath();
				int end = path.indexOf("/Android/data/");
				if (end > 0) {
					// For the path in the comment above, the volume root kept is
					// /storage/1234-5678; end > 0 skips paths that lack the marker.
					volumes.add(createVolume(path.substring(0, end)));
				}
			}
		}
		return volumes;
	}

	private static StorageVolume createVolume(String path) {
		StorageVolume volume = new StorageVolume();
		volume.path = path;
		volume.writable = new File(path).canWrite();
		try {
			StatFs stat = new StatFs(path);
			// The cast comes before the multiplication: 1,000,000 blocks of 4096 bytes is
			// 4,096,000,000, which is beyond int range.
			volume.totalSpace = (long) stat.getBlockCount() * stat.getBlockSize();
			volume.freeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (IllegalArgumentException e) {
			// StatFs rejects a bad path with this exception; both sizes then stay 0.
			ErrorLogger.log(e.toString());
		}
		return volume;
	}
}
