/*
 * One download job: its source url, the random-access file it writes to, the byte range to fetch,
 * and the index that records progress.
 */
package com.melrerio.reader.data;

import java.io.RandomAccessFile;

public class DownloadTask {
	public String url;
	public RandomAccessFile access;
	public Range range;
	public DownloadIndex index;
	
	public DownloadTask(String url, RandomAccessFile access, Range range,
			DownloadIndex index) {
		super();
		this.url = url;
		this.access = access;
		this.range = range;
		this.index = index;
	}
	
	
}
