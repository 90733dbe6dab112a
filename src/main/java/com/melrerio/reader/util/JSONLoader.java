/*
 * Fetches one JSON object over HTTP and lets IO and parse errors reach the caller.
 */
package com.melrerio.reader.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONLoader {
	/**
	 * GETs url and parses the UTF-8 body as a JSON object. A status other than 200 is an
	 * IOException.
	 */
	public static JSONObject loadObject(String url) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			InputStream is = conn.getInputStream();
			// The whole body is collected as bytes and decoded once, so a UTF-8 character split
			// across two reads stays whole.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			is.close();
			return new JSONObject(bos.toString("UTF-8"));
		} finally {
			// Disconnects on every path, including the thrown status error and parse errors.
			conn.disconnect();
		}
	}
}
