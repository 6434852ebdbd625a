/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.io.UtilFile): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Files and folders.
 */
public class UtilFile {

	/**
	 * Creates the folder and its missing parents; an existing folder is left as it is.
	 *
	 * @throws IOException when it cannot be created (e.g. a file of that name exists)
	 */
	public static void createDirectory(String dir) throws IOException {
		createDirectory(new File(dir));
	}

	/**
	 * Creates the folder and its missing parents; an existing folder is left as it is.
	 *
	 * @throws IOException when it cannot be created (e.g. a file of that name exists)
	 */
	public static void createDirectory(File dir) throws IOException {
		Files.createDirectories(dir.toPath());
	}

	/**
	 * Deletes the file, or the folder with all it holds (symbolic links are removed, not followed).
	 *
	 * @return true if it was deleted; false if it did not exist or something in it stayed.
	 */
	public static boolean delete(File f) {
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					delete(c);
				}
			}
		}
		return f.delete();
	}

	/**
	 * @return the root of the file system (the drive on Windows) that holds the file.
	 */
	public static File getRoot(File f) {
		return f.getAbsoluteFile().toPath().getRoot().toFile();
	}

	/**
	 * Deletes every file under the folder (at any depth) last modified timeMargin milliseconds
	 * ago or earlier (0: every file); the folders stay. A missing folder is left alone.
	 */
	public static void sweep(File dir, long timeMargin) {
		sweepBefore(dir, System.currentTimeMillis() - timeMargin);
	}

	private static void sweepBefore(File dir, long limit) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File c : children) {
			if (c.isDirectory()) {
				sweepBefore(c, limit);
			} else if (c.lastModified() <= limit) {
				c.delete();
			}
		}
	}
}
