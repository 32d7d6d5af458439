package com.lannolor.physics2d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionTest {

	private static OOBB box(int x, int y, int angle) {
		return SimpleOOBB.createNew(new Point2D((long) x, (long) y),
				new Vector2D(20L << Engine.SHIFT, 40L << Engine.SHIFT), angle);
	}

	@Test
	public void boxesCollideOnlyWhenTheyOverlap() {
		Engine engine = Engine.getInstance(Engine.getMode(box(0, 0, 0), box(0, 0, 0)));
		assertTrue(engine.tsCollides(box(100, 100, 0), box(115, 100, 45)));
		assertFalse(engine.tsCollides(box(100, 100, 0), box(200, 100, 45)));
	}
}
