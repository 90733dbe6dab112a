/*
 * All four methods format their varargs the same way and log under one fixed tag; they differ only
 * in level.
 */
package com.melrerio.reader.util;

import android.util.Log;

/**
 * Varargs logging over android.util.Log: the parts are joined with ", ", and a Throwable among
 * them is logged with its stack trace.
 */
public class Zlog {
	private static final String TAG = "reader";

	public static void d(Object... parts) {
		Log.d(TAG, join(parts), cause(parts));
	}

	public static void i(Object... parts) {
		Log.i(TAG, join(parts), cause(parts));
	}

	public static void w(Object... parts) {
		Log.w(TAG, join(parts), cause(parts));
	}

	public static void e(Object... parts) {
		Log.e(TAG, join(parts), cause(parts));
	}

	private static String join(Object[] parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; parts != null && i < parts.length; i++) {
			if (i > 0)
				sb.append(", ");
			// append(Object) writes "null" for a null part, and a Throwable part also appears here
			// through its toString.
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	private static Throwable cause(Object[] parts) {
		// Only the first Throwable gets its stack trace logged; a null parts array gives an empty
		// message and no trace.
		for (int i = 0; parts != null && i < parts.length; i++) {
			if (parts[i] instanceof Throwable)
				return (Throwable) parts[i];
		}
		return null;
	}
}
