/*
 * Shortens titles to fit the title bar.
 */
package com.melrerio.reader.util;

public class TitleFormatter {
	private static final int MAX_LENGTH = 10;

	/**
	 * Fits a title into the title bar: longer than MAX_LENGTH characters, it is cut and ends in
	 * "...".
	 */
	public static String getProperTitle(String title) {
		if (title == null)
			return "";
		if (title.length() <= MAX_LENGTH)
			return title;
		// An 11-character title keeps its first 9 characters plus "...", 12 characters in all.
		return title.substring(0, MAX_LENGTH - 1) + "...";
	}
}
