/*
 * Picks directories for app files. External storage is chosen only when it is mounted and
 * WRITE_EXTERNAL_STORAGE is granted. Otherwise each method either falls back to internal storage
 * or returns null.
 */
package com.evnotec.yqbsdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * Provides application storage paths
 */
public final class StorageUtils {

	private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

	private StorageUtils() {
	}

	/**
	 * Returns application cache directory. Cache directory will be created on
	 * SD card <i>("/Android/data/[app_package_name]/cache")</i> (if card is
	 * mounted and app has appropriate permission) or
	 * on device's file system depending incoming parameters.
	 * 
	 * @param context
	 *            Application context
	 * @return Cache {@link File directory}
	 */
	public static File getCacheDir(Context context) {
		return getCacheDir(context, true);
	}

	/**
	 * Falls back in this order: the external cache dir (only when preferExternal is set and
	 * storage is usable), the context cache dir, a package-named cache folder under the files dir,
	 * then a path under /data/data. Example: package "a.b" with no cache dir but with a files dir
	 * gives files/a.b/cache/. The last two fallbacks are returned as paths and are not created
	 * here.
	 */
	public static File getCacheDir(Context context, boolean preferExternal) {
		File appCacheDir = null;
		if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& hasExternalStoragePermission(context)) {
			appCacheDir = context.getExternalCacheDir();
		}
		if (appCacheDir == null) {
			appCacheDir = context.getCacheDir();
		}
		if (appCacheDir == null) {
			File fileDir = context.getFilesDir();
			if (fileDir != null) {
				String cacheDirPath = context.getPackageName()+"/cache/";
				appCacheDir = new File(fileDir, cacheDirPath);
				LogUtils.w("Can't define system cache directory! '%s' will be used.", appCacheDir.getPath());
			}
		}
		if(appCacheDir == null){
			String cacheDirPath = context.getPackageName() + "/cache/";
			appCacheDir = new File("/data/data", cacheDirPath);
			LogUtils.w("Can't define system file directory! '%s' will be used.", appCacheDir.getPath());
		}
		return appCacheDir;
	}

	/**
	 * Returns a named folder at the external storage root, creating it if needed; returns null
	 * when storage is unusable or the folder cannot be made.
	 */
	public static File getOwnDir(Context context, String cacheDir) {
		File appCacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& hasExternalStoragePermission(context)) {
			appCacheDir = new File(Environment.getExternalStorageDirectory(), cacheDir);
		}
		if (appCacheDir != null && !appCacheDir.exists() && !appCacheDir.mkdirs()) {
			appCacheDir = null;
		}
		return appCacheDir;
	}

	/**
	 * Follows the same rules as getOwnDir, but for the app's external files dir of the given type,
	 * such as Environment.DIRECTORY_PICTURES.
	 */
	public static File getExternalDir(Context context, String type) {
		File appCacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& hasExternalStoragePermission(context)) {
			appCacheDir = context.getExternalFilesDir(type);
		}
		if (appCacheDir != null && !appCacheDir.exists() && !appCacheDir.mkdirs()) {
			LogUtils.w("Unable to create external cache directory");
			appCacheDir = null;
		}
		return appCacheDir;
	}

	/**
	 * Like getExternalDir, but for the external cache dir, and with no internal fallback.
	 */
	public static File getExternalCacheDir(Context context) {
		File appCacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& hasExternalStoragePermission(context)) {
			appCacheDir = context.getExternalCacheDir();

		}
		if (appCacheDir != null && !appCacheDir.exists() && !appCacheDir.mkdirs()) {
			LogUtils.w("Unable to create external cache directory");
			appCacheDir = null;
		}
		return appCacheDir;
	}

	private static boolean hasExternalStoragePermission(Context context) {
		// checkCallingOrSelfPermission also passes when the process calling in over IPC holds the
		// permission.
		int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
		return perm == PackageManager.PERMISSION_GRANTED;
	}
}
