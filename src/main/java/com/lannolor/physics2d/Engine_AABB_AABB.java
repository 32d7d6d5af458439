/*
 * Answers collision queries for two axis-aligned boxes, and only tsCollides computes a result: it
 * casts both shapes to AABB, rejects moving boxes, then checks that the x and y extents overlap.
 * areCloseA, areCloseL and rayTIntersection return false, several methods return null, and the
 * other queries throw IllegalStateException.
 */
package com.lannolor.physics2d;

/**
 * Engine for AABB shapes.
 */
public class Engine_AABB_AABB extends Engine
{
	@Override
	public boolean areCloseA(Shape s1, Shape s2)
	{
		//TODO not implementable as yet
		return false;
	}
	
	@Override
	public boolean areCloseL(Shape s1, Shape s2)
	{
		//TODO not implementable as yet
		return false;
	}
	
	@Override
	public boolean tsCollides(Shape s1, Shape s2)
	{
		// Both arguments must be AABB instances; any other Shape makes these casts throw
		// ClassCastException.
		AABB box1 = (AABB)s1;
		AABB box2 = (AABB)s2;
		
		// If either box has nonzero velocity, the call throws instead of returning false.
		if(!isStaticCollision(box1, box2))
			throw new IllegalStateException("Dynamic collision for AABB-AABB is not supported");
		
		return testIntersection_ST(box1, box2);
	}

	@Override
	public boolean tdCollides(Shape s1, Shape s2)
	{
		throw new IllegalStateException("psCollides yet not supported");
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
		return false;
	}
	
	@Override
	public long[] rayCollides(Shape s1, Point2D pray, Point2D target, Vector2D plane)
	{
		return null;
	}
	
	@Override
	public Shape opaque(Shape s1, Shape s2)
	{
		return null;
	}
	
	private boolean isStaticCollision(AABB box1, AABB box2)
	{
		return box1.getVelocity().isZero() && box2.getVelocity().isZero();
	}
	
	private boolean testIntersection_ST(AABB s1, AABB s2)
	{	
		long s1x1 = s1.min(AABB.DIMENSION_X);
		long s1x2 = s1.max(AABB.DIMENSION_X);
		long s1y1 = s1.min(AABB.DIMENSION_Y);
		long s1y2 = s1.max(AABB.DIMENSION_Y);
		
		long s2x1 = s2.min(AABB.DIMENSION_X);
		long s2x2 = s2.max(AABB.DIMENSION_X);
		long s2y1 = s2.min(AABB.DIMENSION_Y);
		long s2y2 = s2.max(AABB.DIMENSION_Y);
		
		// The boxes are apart only if one's minimum exceeds the other's maximum on some axis, so
		// shared edges count as overlap: x ranges [0,10] and [10,20] give 0>20 false and 10>10
		// false.
		boolean noOverlap = (s1x1 > s2x2) || (s2x1 > s1x2) || (s1y1 > s2y2) || (s2y1 > s1y2);
		
		return !noOverlap;
	}

}
