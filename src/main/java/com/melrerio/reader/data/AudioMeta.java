/*
 * Holds one audio lecture's details, builds it from a JSON object plus a base URL, and turns it
 * into ContentValues for MyAudioDB. The KEY_ constants serve as the JSON field names, the
 * ContentValues keys and MyAudioDB's column names, so renaming one changes all three.
 */
package com.melrerio.reader.data;

import android.content.ContentValues;

import com.melrerio.reader.util.TimeFormatter;
import com.melrerio.reader.util.Zlog;

import org.json.JSONObject;

public class AudioMeta {
	public int id;
	public String title;
	public String lecturer;
	public String module;
	public int duration;
	public int size;
	public String baseurl;
	public String name;
	
	public static final String KEY_ID = "id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_LECTURER = "lecturer";
	public static final String KEY_MODULE = "module";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_SIZE = "size";
	public static final String KEY_BASEURL = "baseurl";
	public static final String KEY_NAME = "name";
	
	public AudioMeta() {
		
	}
	
	public AudioMeta(int id, String title, String lecturer, String module,
			int duration, int size, String baseurl, String name) {
		super();
		this.id = id;
		this.title = title;
		this.lecturer = lecturer;
		this.module = module;
		this.duration = duration;
		this.size = size;
		this.baseurl = baseurl;
		this.name = name;
	}
	

	/**
	 * Joins the two strings directly with no separator, so baseurl must already end where name
	 * begins.
	 */
	public String getUrl() {
		return baseurl + name;
	}
	
	public String readableDuration() {
		return TimeFormatter.getReadableDuration(duration);
	}

	public ContentValues getContentValues() {
		ContentValues ret = new ContentValues();
		ret.put(KEY_ID, id);
		ret.put(KEY_TITLE, title);
		ret.put(KEY_LECTURER, lecturer);
		ret.put(KEY_MODULE, module);
		ret.put(KEY_DURATION, duration);
		ret.put(KEY_SIZE, size);
		ret.put(KEY_BASEURL, baseurl);
		ret.put(KEY_NAME, name);
		return ret;
	}
	
	/**
	 * Reads each field in turn inside one try. If a key is missing or malformed, the error is
	 * logged and the half-filled object is still returned. Fields set before the failure keep
	 * their values and later ones keep their defaults.
	 */
	public static AudioMeta parseFromJson(String baseurl, JSONObject json) {
		AudioMeta ret = new AudioMeta();
		try {
			ret.id = json.getInt(KEY_ID);
			ret.title = json.getString(KEY_TITLE);
			ret.lecturer = json.getString(KEY_LECTURER);
			ret.module = json.getString(KEY_MODULE);
			ret.baseurl = baseurl;
			ret.name = json.getString(KEY_NAME);
			ret.size = json.getInt(KEY_SIZE);
			// Duration is taken as a string and parsed, so "125" becomes 125.
			ret.duration = Integer.valueOf(json.getString(KEY_DURATION));
		} catch (Exception e) {
			Zlog.e(e);
		}
		
		return ret;
	}
}
