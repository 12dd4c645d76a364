/*
 * Deletes files and whole folder trees depth-first, removing children before their folder.
 */
package com.norratro.utils;

import java.io.File;

/**
 * ファイル操作ユーティリティ
 */
public class FileUtil {

	/**
	 * Deletes the file, or the folder with everything under it. Returns false when something
	 * could not be deleted; a missing path counts as deleted.
	 */
	public static boolean deleteRecursive(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		boolean ok = true;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// &= lets the loop continue past a failed child, so as much as possible is
				// removed, while still remembering the failure.
				ok &= deleteRecursive(child);
			}
		}
		// delete runs even after a child failed; a folder that still holds files then fails as
		// well.
		return file.delete() && ok;
	}

	public static boolean deleteDir(File dir) {
		return deleteRecursive(dir);
	}

	public static boolean deleteDirectory(File dir) {
		return deleteRecursive(dir);
	}
}
