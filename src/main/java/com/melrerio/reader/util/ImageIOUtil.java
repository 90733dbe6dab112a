/*
 * Saves a Bitmap to a file as PNG and reports success as a boolean.
 */
package com.melrerio.reader.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class ImageIOUtil {
	/**
	 * Writes bm as PNG to file. A null bitmap writes nothing, and an existing file is kept unless
	 * overwrite is set. Returns whether the file now holds the image.
	 */
	public static boolean saveImageToFile(File file, Bitmap bm, boolean overwrite) {
		// These checks run before the stream opens, because opening a FileOutputStream empties an
		// existing file.
		if (bm == null || (file.exists() && !overwrite))
			return false;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect; ok is false when the bitmap
			// could not be encoded.
			boolean ok = bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return ok;
		} catch (Exception e) {
			Zlog.e("cannot save image to " + file, e);
			return false;
		}
	}
}
