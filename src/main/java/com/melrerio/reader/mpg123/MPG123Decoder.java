/*
 * Java side of a native decoder from the mpg123 library, which the static block loads before any
 * call. The one instance calls the native init once, when first requested, and the int constants
 * are status codes to compare with native results.
 */
package com.melrerio.reader.mpg123;

import java.nio.ByteBuffer;

public class MPG123Decoder {

	private native int init();

	public native int decode(byte[] encodedData, int size,
			ByteBuffer outBuffer);

	public native long getRate();

	public native int getEncoding();

	public native int getChannels();

	public static final int MPG123_OK = 0;
	public static final int MPG123_ERR = -1;
	public static final int MPG123_NEED_MORE = -10;
	public static final int MPG123_NEW_FORMAT = -11;
	public static final int MPG123_DONE = -12;

	static {
		System.loadLibrary("mpg123");
	}

	private MPG123Decoder() {
		init();
	}

	public static MPG123Decoder getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		public static MPG123Decoder instance = new MPG123Decoder();
	}

}
