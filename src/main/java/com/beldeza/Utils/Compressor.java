/*
 * Builds the upload archive from a list of file paths. zipFiles streams each file through one
 * shared 8 KB buffer into its own entry and closes every stream even when a read or write fails. A
 * failure stops the loop and leaves a partial archive at zipPath.
 */
package com.beldeza.Utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the given files into one archive, flat: each entry is named by the file's name alone. A
 * name already in the archive is written once. A missing file throws FileNotFoundException.
 */
public class Compressor {

	private final String zipPath;
	private final List<String> files;

	public Compressor(Context context, String zipPath, List<String> files) {
		this.zipPath = zipPath;
		this.files = files;
	}

	public void zipFiles() throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			Set<String> names = new HashSet<String>();
			byte[] buffer = new byte[8192];
			for (String path : files) {
				File file = new File(path);
				// The file is opened before the name check, so a missing file fails even when its
				// name repeats one already written.
				InputStream in = new FileInputStream(file);
				try {
					// Set.add returns false for a name seen before: for a/x.jpg followed by
					// b/x.jpg, only the first becomes entry x.jpg.
					if (names.add(file.getName())) {
						out.putNextEntry(new ZipEntry(file.getName()));
						int length;
						while ((length = in.read(buffer)) > 0) {
							out.write(buffer, 0, length);
						}
						out.closeEntry();
					}
				} finally {
					in.close();
				}
				Logger.i("zip: " + file.getName());
			}
		} finally {
			out.close();
		}
	}
}
