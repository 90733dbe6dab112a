package com.melrerio.reader.data;

import com.melrerio.reader.util.Zlog;

/**
 * A changeable span of offsets that DownloadIndex uses to record and trim byte spans. range() is
 * right minus left, so [0,99] gives 99.
 */
public class Range {
	private long left;
	private long right;
	
	public Range() {
		this(0, 0);
	}
	
	public Range (long l, long r) {
		left = l;
		right = r;
		if (right < left)
			Zlog.w("right less than left, minus range");
	}
	
	public long range() {
		return right - left;
	}
	
	public boolean empty() {
		return left == right;
	}
	
	public void setRight(long r) {
		right = r;
	}

	public void setLeft(long l) {
		left = l;
	}
	
	public long left() {
		return left;
	}
	
	public long right() {
		return right;
	}
	
	public boolean canMergeWith(Range r) {
		return intersect(r) || right + 1 == r.left || r.right + 1 == left;
	}
	
	public long relative (Range r) {
		return relative(r.left, r.right);
	}
	
	/**
	 * Returns -1 if this span ends before l, 1 if it starts after r, and 0 if they overlap.
	 */
	public long relative(long l, long r) {
		if (right < l)
			return -1L;
		else if (left > r)
			return 1L;
		return 0L;
	}
	
	public boolean contains(long l, long r) {
		return left <= l && right >= r;
	}
	
	public boolean intersect(long l, long r) {
		return left <= r && right >= l;
	}
	
	public boolean intersect(Range other) {
		return intersect(other.left, other.right);
	}
	
	public void minus(Range other) {
		minus(other.left, other.right);
	}
	
	/**
	 * Trims only from one end. [10,20] minus [15,25] gives [10,14], and minus [5,12] gives
	 * [13,20]. A cut strictly inside, such as [12,15], changes nothing.
	 */
	public void minus(long l, long r) {
		if (l <= right && r >= right)
			right = l - 1;
		else if (r >= left && l <= left)
			left = r + 1;
		// A fully removed span collapses to [0,0], which empty() reports.
		if (left > right) {
			right = 0;
			left = 0;
		}
	}
	
	public String toString() {
        return "[" + left + ", " + right + "]";
    }
}
