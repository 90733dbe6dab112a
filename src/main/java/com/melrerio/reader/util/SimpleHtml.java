/*
 * Turns an HTML fragment into trimmed plain text.
 */
package com.melrerio.reader.util;

public class SimpleHtml {
	/**
	 * Drops tags and decodes the common entities: "<b>a &amp; b</b>" gives "a & b".
	 */
	public static String getPlainText(String html) {
		if (html == null)
			return "";
		// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and is not decoded a second time
		// into "<".
		return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&").trim();
	}
}
