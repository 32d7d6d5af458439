package com.lannolor.physics2d;

public class Engine_OOBB_OOBB extends Engine
{	
	private final Point2D _ruRefPoint = new Point2D();
	
	/**
	 * Two axes per box, joined into a four-slot total array.
	 */
	private final Vector2D[] _ruAxes1;
	private final Vector2D[] _ruAxes2;
	private final Vector2D[] _ruAxesTotal;
	private final Vector2D _tmpVector;
	
	public Engine_OOBB_OOBB()
	{
		_ruAxes1 = new Vector2D[2];
		_ruAxes1[0] = new Vector2D();
		_ruAxes1[1] = new Vector2D();
		
		_ruAxes2 = new Vector2D[2];
		_ruAxes2[0] = new Vector2D();
		_ruAxes2[1] = new Vector2D();
		
		_ruAxesTotal = new Vector2D[4];
		_tmpVector = new Vector2D();
	}
	
	/**
	 * Determines if two OOBB could collide in some future time.
	 */
	@Override
	public boolean areCloseL(Shape s1, Shape s2)
	{
		OOBB box1 = (OOBB)s1;
		OOBB box2 = (OOBB)s2;
		
		Point2D[] opaq1 = box1.getFraming(true);
		Point2D[] opaq2 = box2.getFraming(true);
		
		return testIntersection(opaq1, opaq2);
	}
	
	/**
	 * Determines if two OOBB could collide in some future time.
	 */
	@Override
	public boolean areCloseA(Shape s1, Shape s2)
	{
		OOBB box1 = (OOBB)s1;
		OOBB box2 = (OOBB)s2;

		// Close when the center distance on each axis is within both half diagonals plus both
		// speeds. Half diagonals 5 and 3 with speeds 2 and 1 give 11.
		long dc = box1.getHalfDiagonal() + box2.getHalfDiagonal();
		dc += box1.getSpeed() + box2.getSpeed();
		
		Point2D c1 = s1.getCenter();
		Point2D c2 = s2.getCenter();
		
		// Checks each axis on its own, a square region rather than a circle.
		long dx = abs(c1.x - c2.x);
		long dy = abs(c1.y - c2.y);
		
		return dx <= dc && dy <= dc;
	}
	
	@Override
	public boolean tsCollides(Shape s1, Shape s2)
	{
		OOBB box1 = (OOBB)s1;
		OOBB box2 = (OOBB)s2;
		
		getAxes(box1, _ruAxes1);
		getAxes(box2, _ruAxes2);
		completeAxes(_ruAxes1, _ruAxes2, _ruAxesTotal);
		
		Point2D[] vertices1 = box1.getVertices(true);
		Point2D[] vertices2 = box2.getVertices(true);
		
		Point2D ref = getReferencePoint(s1, s2);
		
		return testSAT_TS(_ruAxesTotal, vertices1, vertices2, ref);
	}

	@Override
	public boolean tdCollides(Shape s1, Shape s2)
	{
		OOBB box1 = (OOBB)s1;
		OOBB box2 = (OOBB)s2;
		
		//axes are already given by the shapes
		getAxes(box1, _ruAxes1);
		getAxes(box2, _ruAxes2);
		completeAxes(_ruAxes1, _ruAxes2, _ruAxesTotal);
		
		//shapes' vertices are already given by the shapes
		Point2D[] vertices1 = box1.getVertices(true);
		Point2D[] vertices2 = box2.getVertices(true);
		
		//resulting velocity is the difference of the shapes' velocities
		Vector2D vv = box1.getVelocity().sub(box2.getVelocity());
		
		//get the scalar point belonging to the origin (for max projection)
		Point2D ref = getReferencePoint(s1, s2);
		
		// Reports only whether they meet; pdCollides also returns the collision details.
		return testSAT_TD(_ruAxesTotal, vertices1, vertices2, vv, ref);
	}
	
	@Override
	public CollisionInfo psCollides(Shape s1, Shape s2)
	{
		throw new IllegalStateException("psCollides yet not supported");
	}
	
	@Override
	public CollisionInfo pdCollides(Shape s1, Shape s2)
	{
		OOBB box1 = (OOBB)s1;
		OOBB box2 = (OOBB)s2;
	
		//axes are already given by the shapes
		getAxes(box1, _ruAxes1);
		getAxes(box2, _ruAxes2);
		completeAxes(_ruAxes1, _ruAxes2, _ruAxesTotal);
		
		//shapes' vertices are already given by the shapes
		Point2D[] vertices1 = box1.getVertices(true);
		Point2D[] vertices2 = box2.getVertices(true);
		
		//resulting velocity is the difference of the shapes' velocities
		Vector2D vv = box1.getVelocity().sub(box2.getVelocity());
		
		//get the scalar point belonging to the origin (for max projection)
		Point2D ref = getReferencePoint(s1, s2);
		
		CollisionInfo ci = testSAT_PD(_ruAxesTotal, vertices1, vertices2, vv, ref);
		
		if(ci != null)
		{
			// s1 and s2 are filled here because testSAT_PD does not know the shapes.
			ci.s1 = box1;
			ci.s2 = box2;
		}
		
		return ci;
	}
	
	/**
	 * Get the vertex of minimum (x, y) coordinates of two shapes' frames
	 */
	private Point2D getReferencePoint(Shape box1, Shape box2)
	{
		Point2D[] f1 = box1.getFraming(true);
		Point2D[] f2 = box2.getFraming(true);
		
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
		total[3] = axes2[1];
	}
	
	@Override
	public Point2D findCollisionPoint(CollisionInfo ci)
	{
		// Needs s1 and s2 to be OOBBs with ind1 and ind2 set, as pdCollides leaves them.
		OOBB box1 = (OOBB)ci.s1;
		OOBB box2 = (OOBB)ci.s2;
		
		return findCollisionPoint(box1.getCenter(), box1.getVertices(true), box2.getVertices(true), ci.ind1, ci.ind2);
	}
	
	@Override
	public Vector2D findCollisionLine(CollisionInfo ci)
	{
		OOBB box1 = (OOBB)ci.s1;
		OOBB box2 = (OOBB)ci.s2;
		
		return findCollisionLine(box1.getVertices(true), box2.getVertices(true), ci.ind1, ci.ind2);
	}
	
	@Override
	public Vector2D[] responseCollision(CollisionInfo ci)
	{
		OOBB box1 = (OOBB)ci.s1;
		OOBB box2 = (OOBB)ci.s2;
		
		Vector2D cline = ci.cline;
		// Vector from the collision point to box1's center, used to orient the line.
		Vector2D vcp = new Vector2D(ci.cp, box1.getCenter());
		
		// Flipped so the line's normal points toward box1; cnline then pushes box1 away and
		// -cnline pushes box2.
		if(cline.normal().dot(vcp) < 0)
			cline = cline.mul(-1);
		
		Point2D cpoint = ci.cp;
		Vector2D cnline = cline.normal();
		
		boolean dynamic = false;
		
		int spin1 = inelasticSpin(box1.getCenter(), box1.getDirection(), box1.getInertia(), cpoint);
		// Stays 0 when box2 is the immovable kind.
		int spin2 = 0;
		//a mass of MASS_SOLID marks an immovable shape
		if(box2.getMass() != Shape.MASS_SOLID)
		{
			spin2 = inelasticSpin(box2.getCenter(), box2.getDirection(), box2.getInertia(), cpoint);
			dynamic = true;
		}
			
		Vector2D[] rv;
		int cr;
		if(dynamic)
		{
			// In a dynamic bounce only box1's elasticity is used and box2's is ignored.
			cr = box1.getElasticity(); //the elasticity of shape1 belongs to the collision
			rv = inelasticDynamicBounce(box1, box2, cr);
		}
		else
		{
			cr = box2.getElasticity(); //the bounce happens from the OOBB wall
			rv = inelasticStaticBounce(box1, cline, cr);
		}
		
		Vector2D offset1;
		// Stays zero when box2 is immovable, so it is never moved.
		Vector2D offset2 = new Vector2D();
		
		if(dynamic)
		{
			offset1 = response(box1, cnline, cpoint, rv[0], spin1);
			offset2 = response(box2, cnline.mul(-1), cpoint, rv[1], spin2);
		}
		else
		{
			offset1 = response(box1, cnline, cpoint, rv[0], spin1);
		}
		
		return new Vector2D[]{offset1, offset2};
	}
	
	@Override
	public boolean rayTIntersection(Shape shape, Point2D pray, Vector2D vray)
	{
		OOBB box1 = (OOBB)shape;
		
		Point2D[] vertices = box1.getVertices(true);
		int size = vertices.length;
		
		for(int i=0; i<size; i++)
		{			
			Point2D p1 = vertices[i];
			// The modulo closes the polygon by joining the last vertex back to the first.
			Point2D p2 = vertices[(i+1) % vertices.length];
			
			// _tmpVector is shared scratch, so this method must not run at the same time as
			// rayPIntersection on the same engine.
			_tmpVector.setVector(p1, p2);
			
			//only 1 point of intersection is expected
			if(intersectsT(pray, vray, p1, _tmpVector))
				return true;
		}
			
		return false;
	}
	
	@Override
	public Point2D rayPIntersection(Shape shape, Point2D pray, Vector2D vray)
	{
		OOBB box1 = (OOBB)shape;
		Point2D winner = null;
		// Keeps the hit closest to the ray origin by squared distance; null when no edge is hit.
		long min = Long.MAX_VALUE;
		
		Point2D[] vertices = box1.getVertices(true);
		int size = vertices.length;
		
		for(int i=0; i<size; i++)
		{			
			Point2D p1 = vertices[i];
			Point2D p2 = vertices[(i+1) % size];
			
			_tmpVector.setVector(p1, p2);
			
			Point2D p = intersectsP(pray, vray, p1, _tmpVector);
			if(p != null)
			{
				long dist = p.dist2(pray);
				if(dist < min)
				{
					min = dist;
					winner = p;
				}
			}
		}
			
		return winner;
	}
	
	@Override
	public long[] rayCollides(Shape shape, Point2D pray, Point2D target, Vector2D plane)
	{
		OOBB box1 = (OOBB)shape;
		return raycast(pray, box1.getVertices(true), target, plane);
	}
	
	@Override
	public Shape opaque(Shape s1, Shape s2)
	{
		OOBB box1 = (OOBB)s1;
		OOBB box2 = (OOBB)s2; //bounding box
		
		//create opaque of this OOBB
		Vector2D dim1 = box1.getDimension();
		Vector2D dim2 = box2.getDimension();
		
		// The opaque box keeps box2's center and angle and adds both sizes on each axis. Sizes
		// (4,2) and (6,3) give (10,5).
		Vector2D dim2mod = new Vector2D();
		dim2mod.x = dim1.x + dim2.x;
		dim2mod.y = dim1.y + dim2.y;
		
		OOBB box2mod = SimpleOOBB.create(box2.getCenter(), dim2mod, box2.getAngle());
		
		return box2mod;
	}

}
