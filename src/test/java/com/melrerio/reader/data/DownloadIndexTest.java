/*
 * Checks DownloadIndex: how added spans merge, where gaps are found, and how a saved index file is
 * read back and written out.
 */
package com.melrerio.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrerio.reader.ReaderTestCase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadIndexTest extends ReaderTestCase {
	private static final int SIZE = 30000;

	/**
	 * One file in the temporary folder, rewritten by index() for each test.
	 */
	private final File saved = new File(System.getProperty("java.io.tmpdir"), "download-index-test.idx");

	private DownloadIndex index(String lines) throws Exception {
		Files.write(saved.toPath(), lines.getBytes());
		return new DownloadIndex(saved, SIZE);
	}

	/**
	 * Overlapping or touching spans merge: [0,150] and [200,300] joined by [150,200] become
	 * [0,300], which counts as 300 bytes.
	 */
	@Test
	public void chunksMergeIntoSortedSpans() throws Exception {
		DownloadIndex index = index("");
		index.add(200, 300);
		index.add(0, 100);
		assertEquals("[0, 100]\n[200, 300]\n", index.toString());
		index.add(50, 150);
		assertEquals("[0, 150]\n[200, 300]\n", index.toString());
		index.add(150, 200);
		assertEquals("[0, 300]\n", index.toString());
		assertEquals(300, index.downloaded());
	}

	/**
	 * With spans 0-100, 5000-6000 and 15000-30000, the gap from 100 runs past the small span up to
	 * 14999; from 5500 it starts at 6000, and from 20000, inside data, it is empty.
	 */
	@Test
	public void gapsStartWhereTheDataEndsAndStopAtLargeSpans() throws Exception {
		assertEquals("[0, 29999]", index("").getFirstGap().toString());
		DownloadIndex index = index("0,100\n5000,6000\n15000,30000\n");
		assertEquals("[100, 14999]", index.getFirstGap().toString());
		assertEquals("[100, 14999]", index.getGapSince(50).toString());
		assertEquals("[6000, 14999]", index.getGapSince(5500).toString());
		assertTrue(index.getGapSince(20000).range() < 0);
	}

	@Test
	public void resumesFromTheSavedIndex() throws Exception {
		// Lines that do not parse as two numbers are ignored, and after adding 1000-2000 the file
		// holds only the merged span.
		DownloadIndex index = index("0,1000\nbroken\n2000,x\n");
		assertEquals("[0, 1000]\n", index.toString());
		index.add(1000, 2000);
		index.writeToFile();
		assertEquals("0,2000\n", new String(Files.readAllBytes(saved.toPath())));

		DownloadIndex resumed = new DownloadIndex(saved, SIZE);
		assertEquals(2000, resumed.downloaded());
		assertEquals("[2000, 29999]", resumed.getGapSince(0).toString());
		assertTrue(resumed.needDownload());
		// A span reaching SIZE covers the last byte, 29999, so nothing is left to download.
		resumed.add(2000, SIZE);
		assertFalse(resumed.needDownload());
	}
}
