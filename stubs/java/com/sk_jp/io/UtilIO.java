/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.io.UtilIO): written from its callers
 * in this project, only the members they call.
 */
package com.sk_jp.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole text files.
 */
public class UtilIO {

	/**
	 * @return the whole file as text in the given encoding.
	 */
	public static String load(File file, String encoding) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), Charset.forName(encoding));
	}

	/**
	 * Writes the text as UTF-8, replacing the file and creating its parent folders.
	 */
	public static void save(File file, String text) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			Files.createDirectories(parent.toPath());
		}
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
