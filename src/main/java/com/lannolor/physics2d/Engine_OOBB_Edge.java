/*
 * Runs collision detection and response between an oriented box as s1 and a line edge as s2, where
 * only the box's velocity is used. Detection fills preallocated arrays with the box's two axes and
 * the edge's one axis, takes a reference point from the shapes' frames, and passes these to the
 * static, moving or parallel separating-axis tests; psCollides instead rotates the edge into the
 * box's frame. Response bounces the box off the edge using the edge's elasticity and returns a
 * zero offset for the edge.
 */
package com.lannolor.physics2d;

public class Engine_OOBB_Edge extends Engine
{
	/**
	 * Shared result of getReferencePoint; each call overwrites it.
	 */
	private final Point2D _ruRefPoint = new Point2D();
	
	/**
	 * Scratch arrays that each test refills, so their contents hold only until the next call; the
	 * total array stores references to their elements, not copies.
	 */
	private final Vector2D[] _ruAxes1;
	private final Vector2D[] _ruAxes2;
	private final Vector2D[] _ruAxesTotal;
	
	public Engine_OOBB_Edge()
	{
		_ruAxes1 = new Vector2D[2];
		_ruAxes1[0] = new Vector2D();
		_ruAxes1[1] = new Vector2D();
		
		_ruAxes2 = new Vector2D[1];
		_ruAxes2[0] = new Vector2D();
		
		_ruAxesTotal = new Vector2D[3];
	}
	
	/**
	 * Determines if an OOBB and an Edge could collide in some future time.
	 */
	@Override
	public boolean areCloseL(Shape s1, Shape s2)
	{
		OOBB box = (OOBB)s1;
		Line line = (Line)s2;
		
		Point2D[] opaq1 = box.getFraming(true);
		Point2D[] opaq2 = line.getFraming(true);
		
		return testIntersection(opaq1, opaq2);
	}
	
	/**
	 * Determines if an OOBB and an Edge could collide in some future time.
	 */
	@Override
	public boolean areCloseA(Shape s1, Shape s2)
	{
		OOBB box = (OOBB)s1;
		Line line = (Line)s2;
		
		// Compares squared distances to avoid a square root: with a half-diagonal of 5 the limit
		// is 25, so a closest point at distance 4 (16) counts as close.
		Point2D pc = getClosest(line, box.getCenter(), true);
		long dist2 = pc.dist2(box.getCenter());
		
		return dist2 <= Engine.square(box.getHalfDiagonal());
	}
	
	@Override
	public boolean tsCollides(Shape s1, Shape s2)
	{
		OOBB box = (OOBB)s1;
		Line line = (Line)s2;
		
		getAxes(box, _ruAxes1);
		getAxes(line.getVector(), _ruAxes2);
		// After this, indexes 0 and 1 hold the box axes and index 2 holds the edge axis.
		completeAxes(_ruAxes1, _ruAxes2, _ruAxesTotal);
		
		Point2D[] vertices1 = box.getVertices(true);
		Point2D[] vertices2 = line.getVertices();
		
		Point2D ref = getReferencePoint(s1, s2);
		
		return testSAT_TS(_ruAxesTotal, vertices1, vertices2, ref);
	}

	@Override
	public boolean tdCollides(Shape s1, Shape s2)
	{
		OOBB box = (OOBB)s1;
		Line line = (Line)s2;
		
		getAxes(box, _ruAxes1);
		getAxes(line.getVector(), _ruAxes2);
		completeAxes(_ruAxes1, _ruAxes2, _ruAxesTotal);
		
		Point2D[] vertices1 = box.getVertices(true);
		Point2D[] vertices2 = line.getVertices();
		
		// The edge's velocity is not subtracted, so the edge is treated as motionless.
		Vector2D vv = box.getVelocity();
		
		Point2D ref = getReferencePoint(s1, s2);
		
		return testSAT_TD(_ruAxesTotal, vertices1, vertices2, vv, ref);
	}
		
	@Override
	public CollisionInfo psCollides(Shape s1, Shape s2)
	{
		OOBB box = (OOBB)s1;
		Line line = (Line)s2;
		
		Point2D[] vertices = box.getVertices(false);
		Point2D[] points = line.getVertices();
		
		int angle = box.getAngle();
		Point2D center = box.getCenter();
		
		// Rotating the edge endpoints by -angle about the box center puts them in the same frame
		// as the box vertices fetched with false.
		Point2D p1 = points[0].rotate(center, -angle);
		Point2D p2 = points[1].rotate(center, -angle);
		Vector2D rotv = new Vector2D(p1, p2);
		
		CollisionInfo ci = findIntersection(vertices, p1, rotv);
		
		if(ci != null)
		{
			ci.s1 = s1;
			ci.s2 = s2;
			// Rotates the found point back by +angle into the edge's original frame.
			ci.cp = ci.cp.rotate(center, angle);
		}
		
		return ci;
	}
	
	@Override
	public CollisionInfo pdCollides(Shape s1, Shape s2)
	{
		OOBB box = (OOBB)s1;
		Line line = (Line)s2;
		
		getAxes(box, _ruAxes1);
		getAxes(line.getVector(), _ruAxes2);
		completeAxes(_ruAxes1, _ruAxes2, _ruAxesTotal);
		
		Point2D[] vertices1 = box.getVertices(true);
		Point2D[] vertices2 = line.getVertices();
		
		Vector2D vv = box.getVelocity();
		
		Point2D ref = getReferencePoint(s1, s2);
		
		CollisionInfo ci = testSAT_PD(_ruAxesTotal, vertices1, vertices2, vv, ref);
		
		// A null result means no collision, and then no shapes are attached.
		if(ci != null)
		{
			ci.s1 = box;
			ci.s2 = line;
		}
		
		return ci;
	}
	
	/**
	 * Get the vertex of minimum (x, y) coordinates of two shapes' frames
	 */
	private Point2D getReferencePoint(Shape s1, Shape s2)
	{
		Point2D[] f1 = s1.getFraming(true);
		Point2D[] f2 = s2.getFraming(true);
		
		long refx = Math.min(f1[0].x, f2[0].x);
		long refy = Math.min(f1[0].y, f2[0].y);
		
		_ruRefPoint.setPoint(refx, refy);
		
		return _ruRefPoint;
	}
	
	private void completeAxes(Vector2D[] axes1, Vector2D[] axes2, Vector2D[] total)
	{
		total[0] = axes1[0];
		total[1] = axes1[1];
		total[2] = axes2[0];
	}
	
	@Override
	public Point2D findCollisionPoint(CollisionInfo ci)
	{
		OOBB box = (OOBB)ci.s1;
		Line edge = (Line)ci.s2;
		
		// Relies on ind1 and ind2 that the detection step stored in ci.
		return findCollisionPoint(box.getCenter(), box.getVertices(true), edge.getVertices(), ci.ind1, ci.ind2);
	}
	
	@Override
	public Vector2D findCollisionLine(CollisionInfo ci)
	{
		Line edge = (Line)ci.s2;
		return edge.getVector();
	}
	
	//TODO refactor spin responses
	@Override
	public Vector2D[] responseCollision(CollisionInfo ci)
	{
		OOBB box = (OOBB)ci.s1;
		Line edge = (Line)ci.s2; //static shape
	
		// Only the edge's elasticity sets the bounce.
		int cr = edge.getElasticity(); //the OOBB elasticity is ignored
		
		Vector2D cline = ci.cline;
		Point2D cpoint = ci.cp;
		
		int spin1 = inelasticSpin(box.getCenter(), box.getDirection(), box.getInertia(), ci.cp);
		Vector2D[] rv = inelasticStaticBounce(box, cline, cr);
		
		Vector2D vpos = new Vector2D(edge.getCenter(), box.getCenter());
		Vector2D normal = cline.normal();
		// Flips the normal when needed so it points from the edge center toward the box center; a
		// negative dot product means it pointed away.
		if(normal.dot(vpos) < 0)
			normal = normal.mul(-1);

		Vector2D offset = response(box, normal, cpoint, rv[0], spin1);
		
		// The edge gets a zero offset because it is never moved.
		return new Vector2D[]{offset, new Vector2D()}; //[1] = offset2 (null line shape as the wall is fixed)
	}
	
	@Override
	public Point2D rayPIntersection(Shape shape, Point2D pray, Vector2D vray)
	{
		Line line = (Line)shape;
		
		// Treats the edge as the segment starting at its first vertex along its vector.
		return intersectsP(pray, vray, line.getVertices()[0], line.getVector());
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
}
