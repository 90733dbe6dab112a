package com.melrerio.reader.data;

import com.melrerio.reader.util.Zlog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.LinkedList;

/**
 * Keeps a sorted list of downloaded byte spans, saved one "left,right" line per span in indexFile.
 */
public class DownloadIndex {
	private long totalSize;
	private File indexFile;
	private LinkedList<Range> index = new LinkedList<Range>();
	private static final String INDEX_SEPARATOR = ",";
	private final static int DOWNLOAD_THRESHOLD = 10*1024; // 10KB
	
	/**
	 * Lines with fewer than two fields or non-integer values are skipped. A missing file is
	 * created empty.
	 */
	public DownloadIndex (File file, long total) {
		indexFile = file;
		totalSize = total;
		try {
			if (indexFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String buf;
				while ((buf = br.readLine()) != null) {
					String[] pair = buf.split(INDEX_SEPARATOR);
					if (pair.length < 2) {
						Zlog.e("wrong line in index file: " + buf);
						continue;
					}
					try {
						int l = Integer.parseInt(pair[0]);
						int r = Integer.parseInt(pair[1]);
						index.add(new Range(l, r));
					} catch (Exception e) {
						Zlog.e(e);
					}
				}
				br.close();
			} else {
				indexFile.createNewFile();
			}
		} catch (Exception e) {
            Zlog.e(e);
        }
    }
	
	public long downloaded() {
		long ret = 0L;
		for (Range cur : index) {
			if (cur.range() > 0)
				ret += cur.range();
			else {
				Zlog.w("minus range, left = " + cur.left() + ", right = " + cur.right());
			}
		}
		return ret;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Range r : index) {
			sb.append(r.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
	
	public void writeToFile() {
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(indexFile));
			for (Range r : index) {
				pw.print(r.left());
				pw.print(INDEX_SEPARATOR);
				pw.print(r.right());
				pw.println();
			}
			pw.flush();
			pw.close();
		} catch (Exception e) {
            Zlog.e(e);
        }
	}
	
	/**
	 * Mutates other: it is trimmed by each stored span it meets. It is then merged into a
	 * neighbour it touches, or inserted to keep the list sorted.
	 */
	public void add (Range other) {
		int i = 0;
		Range last = null;
		for (Range cur : index) {
			other.minus(cur);
			if (other.empty())
				return;
			long rel = other.relative(cur);
			if (rel != -1) {
				last = cur;
				++i;
				continue;
			}
			// if two ranges are next to each other, merge then together
			if (other.right() + 1 == cur.left()) {
				cur.setLeft(other.left());
				// try to merge with the previous range
				if (last != null && last.canMergeWith(cur)) {
					last.setRight(cur.right());
					// Removing while iterating is only allowed because the method returns right
					// after.
					index.remove(cur);
				}
			}
			else {
				if (last != null) {
					if (last.right() + 1 == other.left()) {
						last.setRight(other.right());
					}
					else {
						index.add(i, other);
					}
				}
				else {
					index.add(i, other);
				}
			}
			return;
		}
		if (last != null && last.right() + 1 >= other.left()) {
			last.setRight(other.right());
		}
		else {
			index.add(i, other);
		}
	}
	
	public void add (long l, long r) {
		add(new Range(l, r));
	}
	
	/**
	 * Starts at the right end of the first span, the first byte the writers have not marked
	 * (a chunk of m bytes at offset is added as [offset, offset + m]), and ends before the last
	 * later span longer than DOWNLOAD_THRESHOLD. With [0,99] and [500,20000] of 30000 bytes, the
	 * result is [99,499]. With no spans it is the whole file.
	 */
	public Range getFirstGap() {
		Range ret;
		if (index.size() == 0)
			ret = new Range(0L, totalSize - 1);
		else {
			ret = new Range(index.getFirst().right(), totalSize - 1);
			int i = 0;
			for (Range cur : index) {
				if (i > 0 && cur.range() > DOWNLOAD_THRESHOLD) {
					ret.setRight(cur.left() - 1);
				}
				++i;
			}
		}
		return ret;
	}
	
	/**
	 * If pos lies in a span, the gap starts at its right end. Only spans over DOWNLOAD_THRESHOLD that
	 * begin after pos can end the gap, so smaller spans inside it are fetched again.
	 */
	public Range getGapSince (long pos) {
		Range ret = new Range(pos, totalSize - 1);
		if (index.size() == 0)
			return ret;
		for (Range cur : index) {
			if (cur.contains(pos, pos))
				ret.setLeft(cur.right());
			if (cur.range() > DOWNLOAD_THRESHOLD) {
				if (cur.left() > pos && cur.left() - 1 < ret.right())
					ret.setRight(cur.left() - 1);
			}
		}
		return ret;
	}
	
	public boolean contains(long l, long r) {
		for (Range cur : index) {
			if (cur.contains(l, r))
				return true;
		}
		return false;
	}
	
	/**
	 * Trims range by every stored span it overlaps, stopping once nothing is left. A span's right
	 * end is the first byte not written, so it is not trimmed.
	 */
	public void optimize(Range range) {
		for (Range r : index) {
			if (r.intersect(range)) {
				range.minus(r.left(), r.right() - 1);
				if (range.range() <= 0)
					return;
			}
		}
	}
	
	public boolean needDownload() {
		// Finished only when exactly one span remains and its range() equals totalSize.
		if (index.size() == 1 && index.get(0).range() == totalSize)
			return false;
		return true;
	}

	public boolean deleteFile() {
		return indexFile.delete();
	}
}
