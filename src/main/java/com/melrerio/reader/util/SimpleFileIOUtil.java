/*
 * Reads a whole file into a String and writes a String to a file, both in the given charset.
 */
package com.melrerio.reader.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimpleFileIOUtil {
	public static String fileToString(File file, String charset) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int off = 0, n;
			// read may return fewer bytes than asked, so this loops until the buffer is full or
			// the stream ends; if the file shrank after length() was taken, only the off bytes
			// read are decoded.
			while (off < data.length && (n = fis.read(data, off, data.length - off)) > 0)
				off += n;
			return new String(data, 0, off, charset);
		} finally {
			fis.close();
		}
	}

	public static void stringToFile(String text, File file, String charset) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// The stream has already emptied any earlier content, so the file ends up holding only
			// text.
			fos.write(text.getBytes(charset));
		} finally {
			fos.close();
		}
	}
}
