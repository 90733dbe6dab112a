/*
 * Both URLs are mutable statics, so every reader sees whichever value was assigned last.
 */
package com.melrerio.reader.util;

/**
 * Server addresses. GET_POST_URL is replaced by the one the forum index names; its value always
 * ends where the thread id goes.
 */
public class Config {
	public static String GET_POST_URL = "http://www.reader-app.example/apps/mobile/thread.php?tid=";
	public static String GET_VERSION_URL = "http://www.reader-app.example/apps/mobile/version.php";
}
