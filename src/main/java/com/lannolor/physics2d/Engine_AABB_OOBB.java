/*
 * Tests an oriented box against an axis-aligned box with the separating-axis method, for the
 * moving case only: tdCollides gathers both boxes' axes and vertices, their relative velocity and
 * a shared reference point, then passes them to testSAT_TD. The closeness queries and opaque give
 * false or null, the collision point, line and response methods return null, and the other queries
 * throw IllegalStateException.
 */
package com.lannolor.physics2d;

public class Engine_AABB_OOBB extends Engine
{

	/**
	 * Every getReferencePoint call returns this same instance, so each call overwrites the point
	 * an earlier caller received.
	 */
	private final Point2D _ruRefPoint = new Point2D();
	
	@Override
	public boolean areCloseA(Shape s1, Shape s2)
	{
		return false; //TODO  not implementable as yet
	}
	
	@Override
	public boolean areCloseL(Shape s1, Shape s2)
	{
		return false; //TODO  not implementable as yet
	}
	
	@Override
	public boolean tsCollides(Shape s1, Shape s2)
	{
		throw new IllegalStateException("tsCollides yet not supported");
	}

	@Override
	public boolean tdCollides(Shape s1, Shape s2)
	{
		// Argument order matters: s1 must be the OOBB and s2 the AABB, or a cast fails.
		OOBB box1 = (OOBB)s1;
		AABB box2 = (AABB)s2;
		
		Vector2D[] axes1 = getAxes(box1);
		Vector2D[] axes2 = getAxes(box2);
		Vector2D[] axes = copyAxisArray(axes1, axes2);
		
		Point2D[] vertices1 = box1.getVertices(true);
		Point2D[] vertices2 = box2.getVertices();

		// Subtracting box2's velocity lets the test treat box2 as fixed while box1 moves at the
		// difference.
		Vector2D vv = box1.getVelocity().sub(box2.getVelocity());
		
		Point2D ref = getReferencePoint(s1, s2);
		
		return testSAT_TD(axes, vertices1, vertices2, vv, ref);
	}
	
	@Override
	public CollisionInfo psCollides(Shape s1, Shape s2)
	{
		throw new IllegalStateException("psCollides yet not supported");
	}
	
	@Override
	public CollisionInfo pdCollides(Shape s1, Shape s2)
	{
		throw new IllegalStateException("psCollides yet not supported");
	}
	
	/**
	 * Get the vertex of minimum (x, y) coordinates of two shapes' frames
	 */
	public Point2D getReferencePoint(Shape s1, Shape s2)
	{
		Point2D[] f1 = s1.getFraming(true);
		Point2D[] f2 = s2.getFraming(true);
		
		// Componentwise minimum of the two frames' first vertices: (2,8) and (5,3) give (2,3).
		long refx = Math.min(f1[0].x, f2[0].x);
		long refy = Math.min(f1[0].y, f2[0].y);
		
		_ruRefPoint.setPoint(refx, refy);
		
		return _ruRefPoint;
	}
	
	@Override
	public Point2D findCollisionPoint(CollisionInfo ci)
	{
		return null;
	}
	
	@Override
	public Vector2D findCollisionLine(CollisionInfo ci)
	{
		return null;
	}
	
	@Override
	public Vector2D[] responseCollision(CollisionInfo ci)
	{
		return null;
	}
	
	@Override
	public Point2D rayPIntersection(Shape shape, Point2D p, Vector2D ray)
	{
		throw new IllegalStateException("rayPIntersection yet not supported");
	}
	
	@Override
	public boolean rayTIntersection(Shape shape, Point2D p, Vector2D ray)
	{
		throw new IllegalStateException("rayTIntersection yet not supported");
	}
	
	@Override
	public long[] rayCollides(Shape s1, Point2D pray, Point2D target, Vector2D plane)
	{
		throw new IllegalStateException("rayCollides yet not supported");
	}
	
	@Override
	public Shape opaque(Shape s1, Shape s2)
	{
		return null;
	}

}
