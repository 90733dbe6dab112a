/*
 * Drives the Downloader singleton with tasks for lecture files the StubServer serves.
 * server.fileRequests shows which byte ranges were requested, and the bytes written on the SD card
 * are compared with the served ones. Each file has a DownloadIndex that records what arrived, and
 * the tests wait on it with waitUntil.
 */
package com.melrerio.reader.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.melrerio.reader.ReaderTestCase;
import com.melrerio.reader.data.DownloadIndex;
import com.melrerio.reader.data.DownloadTask;
import com.melrerio.reader.data.Range;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class DownloaderTest extends ReaderTestCase {
	private static byte[] served(String name) throws IOException {
		// The expected bytes of a lecture, read from the stubs folder.
		return Files.readAllBytes(Paths.get("stubs/data/portal/audio/grammar", name));
	}

	private static File file(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	private static DownloadIndex index(String name) throws IOException {
		// The index file sits beside the data file, and its total is the served length.
		return new DownloadIndex(new File(file(name).getPath() + ".idx"), served(name).length);
	}

	/** Adds the task for bytes l to r of the served lecture name, into its file on the SD card. */
	private static void add(String name, long l, long r, DownloadIndex index) throws IOException {
		Downloader.getInstance().addTask(new DownloadTask("http://www.apps-portal.example/audio/grammar/" + name,
				new RandomAccessFile(file(name), "rw"), new Range(l, r), index));
	}

	private static void assertWritten(String name, int l, int r) throws IOException {
		// Ranges are inclusive, so r + 1 is the exclusive end that copyOfRange takes.
		assertArrayEquals(Arrays.copyOfRange(served(name), l, r + 1),
				Arrays.copyOfRange(Files.readAllBytes(file(name).toPath()), l, r + 1));
	}

	@Test
	public void fetchesEachTasksRangeOnceIntoItsFile() throws Exception {
		// At 20 ms per KB a transfer takes long enough for the waits to observe it.
		server.msPerKb = 20;
		DownloadIndex l3 = index("l3.mp3"), l2 = index("l2.mp3");
		add("l3.mp3", 1000, 4999, l3);
		waitUntil(() -> l3.contains(1000, 4999));
		add("l2.mp3", 0, 18575, l2);
		waitUntil(() -> l2.contains(0, 18575));
		// Each task produced exactly one request for exactly its range, in the order the tasks
		// were added.
		assertEquals("[/audio/grammar/l3.mp3 bytes=1000-4999, /audio/grammar/l2.mp3 bytes=0-18575]",
				server.fileRequests.toString());
		assertWritten("l3.mp3", 1000, 4999);
		assertWritten("l2.mp3", 0, 18575);
	}

	@Test
	public void fetchesOnlyTheBytesTheIndexLacks() throws Exception {
		// The saved index already holds 2048-10000, so of the task's 5000-15000 only 10000-15000
		// is requested.
		Files.write(Paths.get(file("l3.mp3").getPath() + ".idx"), "2048,10000\n".getBytes());
		DownloadIndex l3 = index("l3.mp3");
		add("l3.mp3", 5000, 15000, l3);
		waitUntil(() -> l3.contains(5000, 15000));
		assertEquals("[/audio/grammar/l3.mp3 bytes=10000-15000]", server.fileRequests.toString());
		assertWritten("l3.mp3", 10000, 15000);
	}

	@Test
	public void finishesAnInterruptedTaskAfterTheNewest() throws Exception {
		server.msPerKb = 20;
		DownloadIndex l3 = index("l3.mp3"), l2 = index("l2.mp3");
		add("l3.mp3", 0, 32598, l3);
		// Waiting for the first bytes ensures the l3 task is under way when l2 is added.
		waitUntil(() -> l3.downloaded() > 0);
		add("l2.mp3", 0, 18575, l2);
		waitUntil(() -> l3.contains(0, 32598) && l2.contains(0, 18575));
		// The second request is the whole l2 range, so the newest task ran next, and l3 still
		// finished afterwards.
		assertEquals("/audio/grammar/l2.mp3 bytes=0-18575", server.fileRequests.get(1));
		assertWritten("l3.mp3", 0, 32598);
		assertWritten("l2.mp3", 0, 18575);
	}

	@Test
	public void finishesATaskCutShortAfterATaskAboveItFailed() throws Exception {
		server.msPerKb = 20;
		// Responses stop after 8 KB, which cuts the l3 task short, while the task for none.mp3
		// added above it is expected to fail.
		server.cutAfterKb = 8;
		DownloadIndex l3 = index("l3.mp3");
		add("l3.mp3", 0, 32598, l3);
		waitUntil(() -> l3.downloaded() > 0);
		add("none.mp3", 0, 99, new DownloadIndex(new File(file("none.mp3").getPath() + ".idx"), 100));
		waitUntil(() -> l3.contains(0, 32598));
		assertWritten("l3.mp3", 0, 32598);
	}
}
