/*
 * Unit test of how HRRevision filters beat intervals in milliseconds. After reset, the first ten
 * intervals come back unchanged. Then one interval inside the band around the recent intervals is
 * kept, and two outside it, one on each side, are replaced by a smoothed value.
 */
package com.elbemex.pro.cam;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HRRevisionTest {

	@Test
	public void keepsTheFirstTenAndIntervalsNearTheLastFiveAndReplacesOutliers() {
		HRRevision revision = new HRRevision();
		revision.reset();
		assertEquals(400, revision.revision(400));
		for (int i = 0; i < 9; i++)
			assertEquals(800, revision.revision(800));

		// The last five are 75 bpm; 790 ms is 75.9 bpm, inside avg5 +- 2 stdev.
		assertEquals(790, revision.revision(790));
		// 600 ms is 100 bpm, above the band: the Kalman value, between the estimate and 600, stands in.
		long fast = revision.revision(600);
		assertTrue("fast " + fast, fast > 600 && fast < 790);
		// 1000 ms is 60 bpm, below the band.
		long slow = revision.revision(1000);
		assertTrue("slow " + slow, slow > 600 && slow < 1000);
	}
}
