/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.util.UtilDate): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as text: "yyyy/MM/dd" and "yyyy/MM/dd HH:mm:ss" in the default time zone.
 */
public class UtilDate {

	private static final String DATE = "yyyy/MM/dd";

	private static final String TIME = "yyyy/MM/dd HH:mm:ss";

	/** The forms parse accepts, the longest first. */
	private static final String[] PARSE_FORMS = { TIME, "yyyy/MM/dd HH:mm", DATE };

	/**
	 * @return the date as "yyyy/MM/dd", e.g. "2012/03/04".
	 */
	public static String formatDate(Date date) {
		return new SimpleDateFormat(DATE).format(date);
	}

	/**
	 * @return the date as "yyyy/MM/dd HH:mm:ss", e.g. "2012/03/04 05:06:07".
	 */
	public static String formatTime(Date date) {
		return new SimpleDateFormat(TIME).format(date);
	}

	/**
	 * Reads "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm" or "yyyy/MM/dd" (surrounding blanks ignored).
	 *
	 * @throws IllegalArgumentException when the text is null or in none of these forms
	 */
	public static Date parse(String text) {
		if (text == null) {
			throw new IllegalArgumentException("no date: null");
		}
		String s = text.trim();
		for (String form : PARSE_FORMS) {
			SimpleDateFormat format = new SimpleDateFormat(form);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(s, pos);
			if (date != null && pos.getIndex() == s.length()) {
				return date;
			}
		}
		throw new IllegalArgumentException("not a date: " + text);
	}
}
