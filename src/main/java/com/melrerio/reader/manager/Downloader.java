package com.melrerio.reader.manager;

import com.melrerio.reader.data.DownloadTask;
import com.melrerio.reader.data.Range;
import com.melrerio.reader.util.Zlog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;

/**
 * Singleton that fetches byte ranges over HTTP on one worker thread and writes each into its
 * task's file. Tasks sit on a stack, so the newest one added is served first.
 */
public class Downloader {
	private Stack<DownloadTask> tasks = new Stack<DownloadTask>();
	private Thread thread;

	private boolean running = false;

	private Downloader() {

	}

	public void stop() {
		running = false;
		synchronized (tasks) {
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		}
		Zlog.d("downloader stopped");
	}

	public void addTask(DownloadTask task) {

		synchronized (tasks) {
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		}
		tasks.add(task);

		// A fresh worker is started on each add, after the old one was interrupted above.
		thread = new Thread() {
			public void run() {
				download();
			}
		};
		thread.start();
	}

	private void removeTopTask() {
		synchronized (tasks) {
			// An interrupted worker leaves its task to the fresh one, which may already have a
			// newer task above it.
			if (!Thread.currentThread().isInterrupted())
				tasks.pop();
		}
	}

	private void download() {
		running = true;
		// One 100 KB (102400 byte) buffer per worker is reused for every read: an interrupted
		// worker may still be inside a read while the fresh one starts.
		byte[] buffer = new byte[100 * 1024];
		DownloadTask task;
		while (running && !Thread.currentThread().isInterrupted()) {
			if (tasks.isEmpty()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return; // a fresh worker has taken over
				}
				continue;
			}
			task = tasks.peek();
			if (task == null) {
				removeTopTask();
				continue;
			}
			HttpURLConnection conn = null;
			try {
				Range range = task.range;
				task.index.optimize(range);
				// After optimize, a range of zero or less means nothing is left to fetch, so the
				// task is dropped without connecting.
				if (range.range() <= 0) {
					removeTopTask();
					continue;
				}
				conn = (HttpURLConnection) new URL(task.url)
						.openConnection();
				Zlog.i("downloading " + task.url, "range :" + task.range.left(),
						task.range.right());
				// Both ends of an HTTP byte range are inclusive: left 0, right 99 asks for 100
				// bytes.
				conn.addRequestProperty("Range", String.format("bytes=%d-%d",
						task.range.left(), task.range.right()));
				InputStream is = conn.getInputStream();
				long offset = task.range.left();
				int read;
				// Chunks are written from the requested start onward. Each one is then marked in
				// range and index. The loop ends at end of stream, when stop() clears running, or
				// when addTask interrupts this worker.
				while ((read = is.read(buffer)) > 0 && running && !Thread.currentThread().isInterrupted()) {
					// Locking access keeps each seek paired with its write.
					synchronized (task.access) {
						task.access.seek(offset);
						task.access.write(buffer, 0, read);
					}
					task.range.minus(offset, offset + read - 1);
					task.index.add(offset, offset + read);
					offset += read;
				}
				// A stream that ended early leaves its task, whose rest the next pass fetches.
				if (task.range.range() <= 0)
					removeTopTask();
				conn.disconnect();
			} catch (Exception e) {
				// A failed task is dropped, so the tasks below it are still fetched.
				Zlog.e(e);
				removeTopTask();
				if (conn != null)
					conn.disconnect();
			}

		}

	}

	public static Downloader getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		public static Downloader instance = new Downloader();
	}
}
