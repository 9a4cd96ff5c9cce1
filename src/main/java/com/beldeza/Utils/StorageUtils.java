/*
 * Resolves the app's working paths under the external storage root. Each method only builds a File
 * from the path and creates nothing, so callers must create the folders before writing.
 */
package com.beldeza.Utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * The app's working folders on external storage: root "SlideShowCreator/.work" (shrunk images,
 * logos.dat) with "tasks" (the *.dat tasks UploadService picks up), "checked" (tasks already
 * handled) and "data" (archives and settings files being uploaded) inside it.
 */
public class StorageUtils {

	private static final String ROOT = "SlideShowCreator/.work";

	public static File getRootDirectory(Context context) {
		return new File(Environment.getExternalStorageDirectory(), ROOT);
	}

	public static String getRootDirectoryPath(Context context) {
		return getRootDirectory(context).getPath();
	}

	public static File getTaskDirectory(Context context) {
		return new File(getRootDirectory(context), "tasks");
	}

	public static File getTaskCheckerDirectory(Context context) {
		return new File(getRootDirectory(context), "checked");
	}

	public static File getTaskDataDirectory(Context context) {
		return new File(getRootDirectory(context), "data");
	}

	/**
	 * Free bytes of the external storage volume that holds the root folder.
	 */
	public static long getAvailableSize(Context context) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Each factor is cast to long before multiplying so the product cannot overflow int:
		// 4096-byte blocks times 1,000,000 free blocks is about 4.1e9, past the int limit.
		return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
	}
}
