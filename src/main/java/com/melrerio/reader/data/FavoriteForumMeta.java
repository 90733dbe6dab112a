/*
 * One favourite forum thread, with tid, title and author, turned into ContentValues by
 * getContentValues. The KEY_ constants double as MyFavoriteDB's insert keys and its column names.
 */
package com.melrerio.reader.data;

import android.content.ContentValues;

public class FavoriteForumMeta {
	public int tid;
	
	public String title;
	
	public String author;
	
	public FavoriteForumMeta() {
	}
	
	public FavoriteForumMeta(int tid, String title, String author) {
		this.tid = tid;
		this.title = title;
		this.author = author;
	}
	
	public ContentValues getContentValues() {
		ContentValues ret = new ContentValues();
		ret.put(KEY_TID, tid);
		ret.put(KEY_TITLE, title);
		ret.put(KEY_AUTHOR, author);
		return ret;
	}
	
	public static final String KEY_TID = "tid";
	public static final String KEY_TITLE = "title";
	public static final String KEY_AUTHOR = "author";
}
