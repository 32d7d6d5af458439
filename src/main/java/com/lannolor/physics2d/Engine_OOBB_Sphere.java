/*
 * Collision handling between an oriented box, always passed first, and a sphere, passed second.
 * The areClose checks are quick per-axis filters. The collides methods fill two box axes and one
 * sphere axis, join them into one three-entry array, and pass it with the box vertices to the
 * Engine SAT tests. The axis arrays and the reference point are instance fields that each call
 * refills, so calls on one engine share these buffers.
 */
package com.lannolor.physics2d;

public class Engine_OOBB_Sphere extends Engine{
	
	/**
	 * getReferencePoint returns this same object on every call, so each call overwrites the
	 * previous result.
	 */
	private final Point2D _ruRefPoint=new Point2D();
	private final Vector2D[] _ruAxes1=new Vector2D[OOBB.AXES];
	private final Vector2D[] _ruAxes2=new Vector2D[Sphere.AXES];
	/**
	 * Holds the same vectors as _ruAxes1 and _ruAxes2, placed there by completeAxes, not copies of
	 * them.
	 */
	private final Vector2D[] _ruAxesTotal=new Vector2D[OOBB.AXES+Sphere.AXES];

	/**
	 * Only the per-shape axis arrays get vectors here; getAxes fills them in place, and
	 * _ruAxesTotal is filled by completeAxes.
	 */
	public Engine_OOBB_Sphere(){
		super();
		_ruAxes1[0]=new Vector2D();
		_ruAxes1[1]=new Vector2D();
		_ruAxes2[0]=new Vector2D();
	}

	@Override
	public boolean areCloseL(Shape s1, Shape s2){
		OOBB box=(OOBB)s1;
		Sphere s=(Sphere)s2;
		Vector2D vb=box.getVelocity();
		Point2D pb=box.getCenter();
		Point2D ps=s.getCenter();
		long d=box.getHalfDiagonal()+(s.getRadius()<<SHIFT);
		long cx=d+abs(vb.x);
		long cy=d+abs(vb.y);
		long dx=abs(pb.x-ps.x);
		long dy=abs(pb.y-ps.y);
		return dx<cx&&dy<cy;
	}

	@Override
	public boolean areCloseA(Shape s1, Shape s2){
		OOBB box=(OOBB)s1;
		Sphere s=(Sphere)s2;
		Point2D pb=box.getCenter();
		Point2D ps=s.getCenter();
		long d=box.getHalfDiagonal()+(s.getRadius()<<SHIFT);
		long cx=d;
		long cy=d;
		long dx=abs(pb.x-ps.x);
		long dy=abs(pb.y-ps.y);
		return dx<cx&&dy<cy;
	}

	@Override
	public boolean tsCollides(Shape s1, Shape s2){
		OOBB box=(OOBB)s1;
		Sphere s=(Sphere)s2;
		// Both axis sets must be computed before completeAxes, which only copies references to
		// them.
		getAxes(box,_ruAxes1);
		getAxes(s.getCenter(),box.getVertices(true),_ruAxes2);
		completeAxes(_ruAxes1,_ruAxes2,_ruAxesTotal);
		Point2D[] vertices1=box.getVertices(true);
		Point2D ref=getReferencePoint(s1,s2);
		return testSAT_TS(_ruAxesTotal,vertices1,s,ref);
	}
	
	@Override
	public boolean tdCollides(Shape s1, Shape s2){
		OOBB box=(OOBB)s1;
		Sphere s=(Sphere)s2;
		getAxes(box,_ruAxes1);
		getAxes(s.getCenter(),box.getVertices(true),_ruAxes2);
		completeAxes(_ruAxes1,_ruAxes2,_ruAxesTotal);
		Point2D[] vertices1=box.getVertices(true);
		// Relative velocity of the box against the sphere, used for the swept test.
		Vector2D vv=box.getVelocity().sub(s.getVelocity());
		Point2D ref=getReferencePoint(s1,s2);
		return testSAT_TD(_ruAxesTotal,vertices1,s,vv,ref);
	}

	@Override
	public CollisionInfo psCollides(Shape s1, Shape s2){
		throw new IllegalStateException("psCollides yet not supported");
	}
	
	@Override
	public CollisionInfo pdCollides(Shape s1, Shape s2){
		OOBB box=(OOBB)s1;
		Sphere s=(Sphere)s2;
		getAxes(box,_ruAxes1);
		getAxes(s.getCenter(),box.getVertices(true),_ruAxes2);
		completeAxes(_ruAxes1,_ruAxes2,_ruAxesTotal);
		Point2D[] vertices1=box.getVertices(true);
		Vector2D vv=box.getVelocity().sub(s.getVelocity());
		Point2D ref=getReferencePoint(s1,s2);
		// A null result means no collision; the shapes are attached only otherwise, so later
		// findCollisionPoint, findCollisionLine and responseCollision can cast ci.s1 and ci.s2.
		CollisionInfo ci=testSAT_PD(_ruAxesTotal,vertices1,s,vv,ref);
		if(ci!=null){
			ci.s1=s1;
			ci.s2=s2;
		}
		return ci;
	}

	private Point2D getReferencePoint(Shape s1, Shape s2){
		Point2D[] f1=s1.getFraming(true);
		Point2D[] f2=s2.getFraming(true);
		long refx=Math.min(f1[0].x,f2[0].x);
		long refy=Math.min(f1[0].y,f2[0].y);
		_ruRefPoint.setPoint(refx,refy);
		return _ruRefPoint;
	}

	/**
	 * Slots 0 and 1 take the box axes and slot 2 takes the sphere axis, which matches the size
	 * OOBB.AXES+Sphere.AXES.
	 */
	private void completeAxes(Vector2D[] axes1, Vector2D[] axes2,Vector2D[] total){
		total[0]=axes1[0];
		total[1]=axes1[1];
		total[2]=axes2[0];
	}

	@Override
	public Point2D findCollisionPoint(CollisionInfo ci){
		OOBB box=(OOBB)ci.s1;
		Sphere s=(Sphere)ci.s2;
		return findCollisionPoint(box.getVertices(true),s);
	}

	@Override
	public Vector2D findCollisionLine(CollisionInfo ci){
		OOBB s1=(OOBB)ci.s1;
		Sphere s=(Sphere)ci.s2;
		// Uses ci.cp, so the collision point must already be stored in ci.
		return new Vector2D(s.getCenter(),ci.cp).normal();
	}

	@Override
	public Vector2D[] responseCollision(CollisionInfo ci){
		OOBB box=(OOBB)ci.s1;
		Sphere s=(Sphere)ci.s2;
		Vector2D cline=ci.cline;
		int spin1=inelasticSpin(box.getCenter(),box.getDirection(),box.getInertia(),ci.cp);
		int cr=s.getElasticity();
		Vector2D[] rv=inelasticStaticBounce(box,cline,cr);
		// The line's normal, flipped to point from the sphere toward the box, pushes the box away.
		Vector2D normal=cline.normal();
		if(normal.dot(new Vector2D(s.getCenter(),box.getCenter()))<0)
			normal=normal.mul(-1);
		Vector2D offset=response(box,normal,ci.cp,rv[0],spin1);
		return new Vector2D[]{offset,new Vector2D()};
	}

	@Override
	public Point2D rayPIntersection(Shape shape, Point2D pray, Vector2D vray){
		return intersectsP(pray,vray,(Sphere)shape);
	}

	@Override
	public boolean rayTIntersection(Shape shape, Point2D p, Vector2D ray){
		return intersectsT(p,ray,(Sphere)shape);
	}

	@Override
	public long[] rayCollides(Shape shape, Point2D pray,Point2D target,Vector2D plane){
		Sphere sphere=(Sphere)shape;
		return raycast(pray,sphere.getCenter(),sphere.getRadius(),target,plane);
	}
	
	/**
	 * Builds a sphere at the given sphere's center that is widened by a box extent lying between
	 * the short and long side. The result comes from SimpleSphere.create, so it is the shared
	 * instance that the next create call overwrites.
	 */
	public Shape opaque(Shape s1, Shape s2){
		OOBB box=(OOBB)s1;
		Sphere s=(Sphere)s2;
		Vector2D dim1=box.getDimension();
		// Example with sides 4 and 10: diff is 6, so a cosine of one in fixed point gives r1=4,
		// and a cosine of zero gives r1=10.
		long max=Math.max(dim1.x,dim1.y);
		long min=Math.min(dim1.x,dim1.y);
		long diff=abs(max-min);
		long cos=1;
		if(!box.getVelocity().isZero()){
			cos=box.getVelocity().cos(box.getDirection());
		}
		// cos is in 16.16 fixed point, so (cos*diff)>>SHIFT_ANGLE scales diff by the cosine; with a zero
		// velocity cos stays 1, which leaves r1 at about max.
		long r1=min+diff-((cos*diff)>>SHIFT_ANGLE);
		long r2=(s.getRadius())<<SHIFT;
		// Shifting back down truncates the sum to whole units.
		int radius=(int)((r1+r2)>>SHIFT);
		return SimpleSphere.create(s.getCenter(),radius);
	}
}
