/*
 * Keeps the running Application in a static field so appInstance() can return it; it is null until
 * onCreate runs.
 */
package com.melrerio.reader;

import android.app.Application;

/**
 * The application object, reachable from code that has no Context of its own.
 */
public class App extends Application {
	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static App appInstance() {
		return instance;
	}
}
