/*
 * Stand-in for the outside library com.roxes.win32 (class com.roxes.win32.Registry, the Windows
 * registry): written from its callers in this project, only the members they call.
 *
 * The registry is kept as folders under a root folder, named by the system property
 * "registry.root" (default: "registry" in the working directory). A key is the folder
 * <root>/<HKLM|HKCU>/<key path with \ as />, e.g.
 * registry/HKCU/SOFTWARE/Microsoft/Windows/CurrentVersion/Run; its values are the file
 * values.properties in that folder, a properties file in UTF-8 (name=value). Names of keys are
 * matched without regard to case, as Windows does. To seed a key by hand: mkdir the folder and
 * write values.properties.
 */
package com.roxes.win32;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A registry key. A key that does not exist reads as empty (no values, no subkeys); setValue
 * creates it.
 */
public class Registry implements Iterable<Registry> {

	public static final int HKEY_CURRENT_USER = -2147483647;

	public static final int HKEY_LOCAL_MACHINE = -2147483646;

	private static final String VALUES = "values.properties";

	/** The key's folder (it may not exist). */
	private final File folder;

	private final String subKey;

	/**
	 * @param hive HKEY_LOCAL_MACHINE or HKEY_CURRENT_USER
	 * @param path key path below the hive, parts separated by \
	 */
	public Registry(int hive, String path) {
		String hiveName;
		if (hive == HKEY_LOCAL_MACHINE) {
			hiveName = "HKLM";
		} else if (hive == HKEY_CURRENT_USER) {
			hiveName = "HKCU";
		} else {
			throw new IllegalArgumentException("unknown hive: " + hive);
		}
		File f = new File(System.getProperty("registry.root", "registry"), hiveName);
		String last = "";
		for (String part : path.split("\\\\")) {
			if (!part.isEmpty()) {
				f = child(f, part);
				last = part;
			}
		}
		this.folder = f;
		this.subKey = last;
	}

	private Registry(File folder) {
		this.folder = folder;
		this.subKey = folder.getName();
	}

	/** @return the existing sub folder of that name in any case, else the name as given. */
	private static File child(File parent, String name) {
		String[] names = parent.list();
		if (names != null) {
			for (String n : names) {
				if (n.equalsIgnoreCase(name) && new File(parent, n).isDirectory()) {
					return new File(parent, n);
				}
			}
		}
		return new File(parent, name);
	}

	/**
	 * Iterates over the subkeys, sorted by name.
	 */
	@Override
	public Iterator<Registry> iterator() {
		List<Registry> keys = new ArrayList<Registry>();
		File[] children = folder.listFiles(File::isDirectory);
		if (children != null) {
			Arrays.sort(children);
			for (File c : children) {
				keys.add(new Registry(c));
			}
		}
		return keys.iterator();
	}

	/** @return the key's own name (the last part of its path). */
	public String getSubKey() {
		return subKey;
	}

	public boolean hasValue(String name) {
		return load().containsKey(name);
	}

	/** @return the value, or null when there is none. */
	public String getStringValue(String name) {
		return load().getProperty(name);
	}

	/** @return true when the value is "1" or "true" (any case); a missing value is false. */
	public boolean getBooleanValue(String name) {
		String v = load().getProperty(name);
		return v != null && ("1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()));
	}

	/** Sets the value, creating the key when needed. */
	public void setValue(String name, String value) {
		Properties p = load();
		p.setProperty(name, value);
		save(p);
	}

	/** Removes the value; nothing happens when there is none. */
	public void deleteValue(String name) {
		Properties p = load();
		if (p.remove(name) != null) {
			save(p);
		}
	}

	private Properties load() {
		Properties p = new Properties();
		File f = new File(folder, VALUES);
		if (f.isFile()) {
			try (Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
				p.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException("cannot read " + f, e);
			}
		}
		return p;
	}

	private void save(Properties p) {
		File f = new File(folder, VALUES);
		try {
			Files.createDirectories(folder.toPath());
			try (Writer out = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
				p.store(out, null);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot write " + f, e);
		}
	}
}
