/*
 * Unit checks of the physics2d engine: box-box overlap, a swept separating-axis test, the sphere
 * collision response, a ray cast and an opaque shape, and Fraction and Vector2D arithmetic. Box
 * sizes are shifted left by Engine.SHIFT, while positions are passed as plain values. Most tests
 * share the box-sphere engine.
 */
package com.lannolor.physics2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import org.junit.Test;

public class CollisionTest {

	/**
	 * Shared box-sphere engine, used by every test except the first.
	 */
	private static final Engine SPHERES = Engine.getInstance(Engine.COLLISION_OOBB_SPHERE);

	/**
	 * Builds a box at x,y turned by angle, with sides 20 and 40 shifted by Engine.SHIFT.
	 */
	private static OOBB box(int x, int y, int angle) {
		return SimpleOOBB.createNew(new Point2D((long) x, (long) y),
				new Vector2D(20L << Engine.SHIFT, 40L << Engine.SHIFT), angle);
	}

	/**
	 * Four corners, in order round, of an axis-aligned square of half side h centred on x,y.
	 */
	private static Point2D[] square(long x, long y, long h) {
		return new Point2D[] { new Point2D(x - h, y - h), new Point2D(x + h, y - h),
				new Point2D(x + h, y + h), new Point2D(x - h, y + h) };
	}

	@Test
	public void boxesCollideOnlyWhenTheyOverlap() {
		// The mode taken from two boxes selects the box-box engine.
		Engine engine = Engine.getInstance(Engine.getMode(box(0, 0, 0), box(0, 0, 0)));
		// With sides 20 and 40, centres 15 apart overlap and centres 100 apart do not.
		assertTrue(engine.tsCollides(box(100, 100, 0), box(115, 100, 45)));
		assertFalse(engine.tsCollides(box(100, 100, 0), box(200, 100, 45)));
	}

	@Test
	public void sweptBoxLeavesOneRangeBeforeEnteringTheOther() {
		Vector2D[] axes = { new Vector2D(1L, 0L), new Vector2D(0L, 1L) };
		// s is -1 and then 1, so the case is tested with its mirror image.
		for (int s = -1; s <= 1; s += 2) {
			// A square of half side 1 at ±10,±13, moving by ±640,∓640, must give null against both
			// the sphere of radius 10 and the square of half side 10 at the origin.
			Point2D[] box = square(s * 10, s * 13, 1);
			Vector2D v = new Vector2D(s * 640L, -s * 640L);
			Sphere sphere = SimpleSphere.create(new Point2D(0L, 0L), 10);
			assertNull(SPHERES.testSAT_PD(axes, box, sphere, v, new Point2D()));
			assertNull(SPHERES.testSAT_PD(axes, box, square(0, 0, 10), v, new Point2D()));
		}
	}

	@Test
	public void boxHittingASphereIsPushedAwayFromIt() {
		OOBB simple = box(0, 0, 0);
		// The proxy passes every OOBB call to the plain box except getDirection, which returns
		// 64,0, so the direction is set without changing the box.
		OOBB box = (OOBB) Proxy.newProxyInstance(OOBB.class.getClassLoader(), new Class<?>[] { OOBB.class },
				(p, m, a) -> m.getName().equals("getDirection") ? new Vector2D(64L, 0L) : m.invoke(simple, a));
		CollisionInfo ci = new CollisionInfo();
		ci.s1 = box;
		// A sphere of radius 5 at 0,20. cp, cline and the response are computed in order, each
		// reading the fields set before it.
		ci.s2 = SimpleSphere.create(new Point2D(0L, 20L), 5);
		ci.cp = SPHERES.findCollisionPoint(ci);
		ci.cline = SPHERES.findCollisionLine(ci);
		Vector2D offset = SPHERES.responseCollision(ci)[0];
		assertEquals(0L, offset.x);
		// The push is straight along y, away from the sphere, with no x part.
		assertEquals(-192L, offset.y);
	}

	@Test
	public void circleOnTheAiHorizonSpansBothSidesAndTheBoxsLargerSide() {
		Sphere sphere = SimpleSphere.create(new Point2D(50L, 0L), 10);
		// The ray runs from 0,0 to 100,0, straight through the sphere's centre at 50,0.
		long[] cast = SPHERES.rayCollides(sphere, new Point2D(0L, 0L), new Point2D(100L, 0L), null);
		assertArrayEquals(new long[] { -1280L, 1280L }, cast);
		OOBB wide = SimpleOOBB.createNew(new Point2D(0L, 0L), new Vector2D(40L << Engine.SHIFT, 20L << Engine.SHIFT), 0);
		// For the box of sides 40 and 20, the opaque sphere has radius 50.
		assertEquals(50, ((Sphere) SPHERES.opaque(wide, sphere)).getRadius());
	}

	@Test
	public void copiesAndRotationsKeepSignAndLength() {
		Fraction f = new Fraction();
		// setFraction copies -1/2, and lesser than 0 shows the sign was kept.
		f.setFraction(new Fraction(-1L, 2L));
		assertTrue(f.lesser(new Fraction(0L)));
		Vector2D v = new Vector2D(640L, 0L);
		// After base(), mul_T(2) doubles the length from 640 to 1280, and a 90-degree rotate_T
		// keeps 640.
		v.base();
		assertEquals(1280L, v.mul_T(2L).len());
		assertEquals(640L, v.rotate_T(90).len());
	}
}
