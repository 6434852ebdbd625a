/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.util.Util): written from its callers
 * in this project, only the members they call.
 */
package com.sk_jp.util;

import java.util.Collection;
import java.util.Map;

/**
 * Small checks and conversions.
 */
public class Util {

	/**
	 * @return true for null, "" or text of white space only.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * @return true for null, an empty string, an empty collection or an empty map.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return false;
	}

	/**
	 * @return the number in the text, or def when the text is null or no number.
	 */
	public static double toDouble(String s, double def) {
		if (s == null) {
			return def;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * @return the integer in the text, or def when the text is null or no integer.
	 */
	public static int toInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * @return the integer in the text, or def when the text is null or no integer.
	 */
	public static long toLong(String s, long def) {
		if (s == null) {
			return def;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
