/*
 * Scores an interval min..max with an int value that scale and update raise or lower; compare
 * orders sections and join merges them.
 */
package com.lannolor.deathrace.ai;

import com.lannolor.physics2d.Engine;

public class Section {

	public static final int MAX = Integer.MAX_VALUE;

	private long min;
	private long max;
	private int value;
	/**
	 * Inward shift used by getClosest, which stays 0 unless calcOffset sets it.
	 */
	private long offset;

	public Section() {
		min = 0;
		max = 0;
		value = 0;
		offset = 0;
	}

	public Section(long min, long max, int value) {
		this.min = min;
		this.max = max;
		this.value = value;
	}

	public void setSection(long min, long max, int value) {
		this.min = min;
		this.max = max;
		this.value = value;
	}

	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns 0 if the interval straddles zero; otherwise returns the nearer bound moved inward by
	 * offset.
	 */
	public long getClosest(long number) {
		long closest;
		if (Engine.sgn(min) * Engine.sgn(max) < 0) {
			closest = 0;
		} else {
			long dmin = Engine.abs(number - min);
			long dmax = Engine.abs(number - max);
			closest = ( dmin < dmax ) ? min + offset : max - offset;
		}
		return closest;
	}

	public long getMiddle() {
		return (min + max) / 2;
	}

	public void calcOffset() {
		if (getValue() > 0) {
			// Half the width, so getClosest yields the middle: min 10 and max 30 give 20.
			offset = Engine.abs(min - max) / 2;
		} else {
			offset = 0;
		}
	}

	/**
	 * Adds cff when center lies strictly inside; otherwise adds a share that falls linearly with
	 * distance, so hmax 100, d 25 and cff 8 add 6.
	 */
	public void scale(long center, long hmax, int cff) {
		if (min < center && max > center) {
			value = value + cff;
		} else {
			long closest = getClosest(center);
			long d = Engine.abs(center - closest);
			value = (int) (value + (hmax - d) * cff / hmax);
		}
	}

	public int compare(Section section) {
		// Touching bounds count as ordered, not overlapping.
		if (max <= section.min) {
			return -1;
		}
		if (min >= section.max) {
			return 1;
		}
		return 0;
	}

	public void join(Section section) {
		long min = Math.min(this.min, section.min);
		long max = Math.max(this.max, section.max);
		this.min = min;
		this.max = max;
	}

	public void update(int v) {
		value = value + v;
	}

	public String toString() {
		return "min=" + min + " , max=" + max + " , value=" + value;
	}

}
