package com.lannolor.deathrace.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lannolor.physics2d.Point2D;

import org.junit.Test;

public class AITest {

	/** An interval over three sections raises the inner one too, and next(min) ends at the last section. */
	@Test(timeout = 10000)
	public void horizonSectionsTakeTheWholeInterval() {
		Horizon.prepareSectionPool();
		Horizon horizon = new Horizon();
		horizon.init(0, 100, 0);
		horizon.addSection(40, 60, 1);
		horizon.addSection(20, 80, 2);
		// [40,60] lies inside [20,80], so its value is 1 + 2 = 3, the highest, and it starts at
		// 40.
		Section winner = horizon.findWinner();
		assertEquals(40, winner.getMin());
		assertEquals(3, winner.getValue());
		// reset rewinds next(), so iteration restarts at the winner.
		horizon.reset();
		assertSame(winner, horizon.next(2));
		assertEquals(0, horizon.next(2).getValue());
		assertNull(horizon.next(2));
	}

	/** A point is projected onto the nearest of the path's segments. */
	@Test
	public void pathProjectsOntoTheNearestSegment() {
		Point2D[] corners = { new Point2D(0L, 0L), new Point2D(100L, 0L), new Point2D(100L, 100L), new Point2D(0L, 100L) };
		PathSegment[] segments = new PathSegment[4];
		for (int i = 0; i < 4; i++) {
			segments[i] = new PathSegment(corners[i], corners[(i + 1) % 4], null);
		}
		Point2D projected = new Path(0, segments).project(new Point2D(90L, 40L), segments);
		// (90,40) is 10 from the edge x = 100 and 40 from y = 0, so it is projected onto (100,40).
		assertEquals(100, projected.getX());
		assertEquals(40, projected.getY());
	}
}
