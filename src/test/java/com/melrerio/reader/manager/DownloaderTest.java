package com.melrerio.reader.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.melrerio.reader.ReaderTestCase;
import com.melrerio.reader.data.DownloadIndex;
import com.melrerio.reader.data.DownloadTask;
import com.melrerio.reader.data.Range;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class DownloaderTest extends ReaderTestCase {
	@Test
	public void fetchesTheTasksRangeIntoItsFileAndMarksIt() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "l3.mp3");
		DownloadIndex index = new DownloadIndex(new File(file.getPath() + ".idx"), 32599);
		try (RandomAccessFile access = new RandomAccessFile(file, "rw")) {
			Downloader.getInstance().addTask(new DownloadTask(
					"http://www.apps-portal.example/audio/grammar/l3.mp3", access, new Range(1000, 4999), index));
			waitUntil(() -> index.contains(1000, 4999));
		}
		assertEquals("[/audio/grammar/l3.mp3 bytes=1000-4999]", server.fileRequests.toString());
		byte[] served = Files.readAllBytes(Paths.get("stubs/data/portal/audio/grammar/l3.mp3"));
		byte[] written = Files.readAllBytes(file.toPath());
		assertArrayEquals(Arrays.copyOfRange(served, 1000, 5000), Arrays.copyOfRange(written, 1000, 5000));
	}
}
