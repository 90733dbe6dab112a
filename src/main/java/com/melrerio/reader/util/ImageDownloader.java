/*
 * Fetches an image over HTTP and decodes it to a Bitmap, logging any failure through Zlog and
 * returning null for it.
 */
package com.melrerio.reader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {
	/**
	 * Downloads and decodes the image at url; null on any failure.
	 */
	public static Bitmap getBitmapFromUrl(String url) {
		if (url == null || url.length() == 0)
			return null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status but 200, including a redirect that was not followed, gives null without
			// reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			// decodeStream gives null for bytes that are not an image, and that null is returned
			// as is.
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			return bm;
		} catch (Exception e) {
			Zlog.e("cannot download " + url, e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
