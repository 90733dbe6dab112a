/*
 * Holds the Weibo tab's account list in a lazily built singleton and the Weibo settings as
 * statics. The two folder paths come from FS once, when the class is first initialized, so they
 * keep that FS's location unless reassigned.
 */
package com.melrerio.reader.weibo;

import com.melrerio.reader.manager.FS;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Weibo accounts the Weibo tab lists, the app's client credentials and the page and cache
 * sizes. The accounts keep a fixed order: the order the tab shows them in.
 */
public class WeiboConfig {
	/** The app's client id and secret (weibo4j.oauth.consumerKey / consumerSecret). */
	public static final String CONSUMER_KEY = "3627104385";
	public static final String CONSUMER_SECRET = "5f5dd970d382a7e738352c31cc61768c";

	/** Items fetched by a refresh. */
	public static int showWeiboNum = 20;
	/** Items written to an account's cache file. */
	public static int saveWeiboNum = 20;

	/** Folder of the per-account cache files, under the app's folder on the SD card. */
	public static String weiboJsonDir = appDir("weibo/json");
	/** Folder of avatars and thumbnails. */
	public static String weiboImageDir = appDir("weibo/images");

	/**
	 * A LinkedHashMap keeps insertion order, which is the order getWeiboNames returns; each screen
	 * name maps to its uid.
	 */
	private final Map<String, String> accounts = new LinkedHashMap<String, String>();

	private WeiboConfig() {
		accounts.put("山城学苑", "2718281828");
		accounts.put("青柳读书会", "3141592653");
		accounts.put("晨钟广播站", "1618033988");
	}

	public static WeiboConfig getInstance() {
		return Holder.INSTANCE;
	}

	/** The account screen names, in the tab's order. */
	public List<String> getWeiboNames() {
		// A fresh list on each call, so callers may change it without touching the accounts.
		return new ArrayList<String>(accounts.keySet());
	}

	/** The uid of a listed account, or null for a name that is not listed. */
	public String getUserIdByName(String name) {
		return accounts.get(name);
	}

	/** The absolute path of a folder under the app's folder on the SD card. */
	private static String appDir(String relative) {
		return FS.getInstance().getFile(relative).getAbsolutePath();
	}

	/**
	 * The holder class is initialized only on the first getInstance call, and JVM class
	 * initialization makes that creation happen once, even across threads.
	 */
	private static class Holder {
		static final WeiboConfig INSTANCE = new WeiboConfig();
	}
}
