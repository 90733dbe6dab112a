/*
 * Two callbacks with no arguments, one for updates and one for finishing.
 */
package com.melrerio.reader.data;

public interface DownloadUpdater {
	public abstract void onUpdate();
	public abstract void onFinish();
}
