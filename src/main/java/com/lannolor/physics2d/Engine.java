/*
 * Provides integer-only 2D geometry and collision helpers, with positions in fixed point (SHIFT
 * fractional bits) and angles in whole degrees read from a sine table. One concrete subclass per
 * pairing of shape kinds is built once as a static singleton. getMode turns shape IDs into a mode
 * number and getInstance returns the matching shared engine, whose abstract methods rely on the
 * protected helpers here. The helpers cover separating-axis tests (static, and swept with a
 * relative velocity that yields the earliest contact time as a Fraction), slab and ray tests
 * against boxes and spheres, grid discretization of segments, and bounce and spin responses. Most
 * helpers write into static scratch arrays, vectors and fractions shared by every engine, so a
 * returned scratch object stays valid only until the next call that uses the same buffer, and
 * calls must not overlap.
 */
package com.lannolor.physics2d;

import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.ObjectPool;

/**
 * Subclasses supply the pair-specific abstract tests and responses; this base class holds the
 * shared math and a per-instance pair of bounce buffers.
 */
public abstract class Engine {

	/********** Engine shift *********/
	public static final int SHIFT			= 6; // ONE = 1 << SHIFT;
	/**
	 * Coordinates and lengths are fixed point with SHIFT fractional bits, so ONE (64) is one whole
	 * unit; integer radii are brought into this scale with << SHIFT throughout the class.
	 */
	public static final int ONE				= 1 << SHIFT;
	/**
	 * Equal to ONE, one whole fixed-point unit; the sphere sweep tests discard a contact found
	 * less than this distance before the end of the motion.
	 */
	public static final long EPSILON	    = 1 << SHIFT;
	public static final int ROUND_ANGLE		= 32768;
	/**
	 * Sine values use 1 << SHIFT_ANGLE (65536) as one, so the scaling overloads multiply by a
	 * table value and shift right by this many bits.
	 */
	public static final int SHIFT_ANGLE		= 16;
	
	/********** General Engine methdos **********/
	public static int sin(int angle){
		// Folds the angle into 0..360 degrees: negative angles gain whole turns and angles above
		// 360 lose them, while 360 itself is kept and handled below as -sin[0]. Example: -30 gives
		// times 0 and becomes 330; 725 loses two turns and becomes 5.
		if(angle<0){
			int times = abs(angle/360);
			angle = angle + (360*(times+1));
		}else if(angle>360){
			int times = angle/360;
			angle = angle - 360*times;
		}
		
		// Only 0..90 is tabulated, so the other quadrants mirror it: sin(120) reads sin[60], and
		// sin(330) reads -sin[30] = -32768. The final 0 arm is reached only if normalization left
		// a value outside 0..360.
		return angle < 91 ?		sin[angle] :
			   angle < 181 ? 	sin[180-angle] :
			   angle < 271 ? 	-sin[angle-180] :
			   angle < 361 ? 	-sin[360-angle] :
				   				0;
	}

	/**
	 * Scales value by sin(angle) and drops the 16 fraction bits: sin(30, 100) = 32768*100 >> 16 =
	 * 50. The product is an int, so |value| must stay below 32768 to avoid overflow.
	 */
	public static int sin(int angle, int value) {
		return (sin(angle) * value) >> SHIFT_ANGLE;
	}
	  
	/**
	 * The int table value is promoted to long before the multiply, so this overload takes large
	 * fixed-point values.
	 */
	public static long sin(int angle, long value) {
		return (sin(angle) * value) >> SHIFT_ANGLE;
	}
	
	public static int cos(int angle){
		// Uses cos(a) = sin(a + 90); the extra 90 degrees is folded back into range by sin.
		return sin(angle + 90);
	}

	public static int cos(int angle, int value) {
		return (sin(angle + 90) * value) >> SHIFT_ANGLE;
	}
	  
	public static long cos(int angle, long value) {
		return (sin(angle + 90) * value) >> SHIFT_ANGLE;
	}

	/**
	 * Returns the angle in 0..180 degrees whose cos() is closest to the given cosine, which must
	 * be in the same 65536-means-one scale.
	 */
	public static int arccos(long cosine) {
		return arccos(cosine, 0, 180);
	}

	private static int arccos(final long cosine, final int a_min, final int a_max) {
		// Binary search over degrees. cos falls from 0 to 180, so a midpoint cosine below the
		// target means the answer lies in the lower half.
		final int value = (a_min + a_max) / 2;
		final int a = cos(value);
		// Stops once the range is at most one degree wide and returns its integer midpoint. Trace
		// for cosine 0: 90 (cos 0, not below) moves up to 90..180, then 135, 112, 101, 95, 92 and
		// 91 all give negative cosines, which narrows the range to 90..91 and returns 90.
		return (a_max - a_min) <= 1 ? value : (a < cosine ? arccos(cosine, a_min, value) : arccos(cosine, value, a_max));
	}

	public static final int round(final long n) {
		// Converts fixed point to a whole number by shifting out the fraction, but forces any
		// magnitude under ONE to 0. Without that, -10 >> 6 would give -1; larger negatives still
		// floor, so -70 gives -2.
		return abs((int) n) < ONE ? 0 : (int)(n >> SHIFT);
	}

	public static final int sgn(final long number) {
		// Zero counts as positive here, which the discretization and segment tests rely on for
		// their direction and sign products.
		return number < 0 ? -1 : 1;
	}

	public static final long abs(final long value) {
		return Math.abs(value);
	}
	
	public static final int abs(final int value) {
		return Math.abs(value);
	}
	
	public static final long square(final long n) {
		return n * n;
	}

	public static long sqrt(long x) {
		// largest power of 100 not above x
		long q = 0;
		// Finds q, the largest power of 100 not above x. For x = 200 the loop stops with q = 100.
		// Zero or negative x leaves q at 0, so the result is 0.
		for (long b = 1, r = x; r > 0; r = x / b) {
			q = b;
			b = b * 100;
		}

		long y = 0;

		// one decimal digit of the root per power of 100
		for (long b = q; b > 0; b = b / 100) {
			// Each power of 100 yields one decimal digit of the floor square root: d is the root
			// so far shifted one digit left, and the inner loop raises the last digit while its
			// square still fits under x / b. For x = 200: first y = 1 (1 <= 2), then y = 14 (196
			// <= 200 < 225).
			long r = x / b;
			long d = 10 * y;
			for (long i = d; i < d + 10 && i * i <= r; i++) {
				y = i;
			}
		}
		return y;
	}
	
	/**
	 * Signed shortest turn from a2 to a1 in degrees, assuming both lie in 0..359. Example: a1 =
	 * 10, a2 = 350 gives d = -340, then 20, and 20 is returned; swapping them gives d = 340, g =
	 * 20 and a result of -20. An exact half turn returns -180.
	 */
	public static int diff(int a1, int a2) {
		int d = a1 - a2;
		d = d < 0 ? 360 - abs(d) : d;
		int g = 360 - d;
		return d < g ? d : -g;
	}

	public static int getQuarter(int angle) {
		// Quarters are half-open ranges of 90 degrees; any angle outside 0..269, including
		// negatives and values of 360 or more, falls to quarter 4.
		return (angle >= 0 && angle < 90) ? 1 : (angle >= 90 && angle < 180) ? 2 : (angle >= 180 && angle < 270) ? 3 : 4;
	}
	
	/**
	 * Appends src's elements to dest in order. When allowRepetition is false, an element already
	 * in dest (by Vector.contains, which uses equals) is skipped; this includes duplicates within
	 * src, because dest grows during the loop.
	 */
	public static void copyVector(Vector src, Vector dest, boolean allowRepetition){
		int size = src.size();
		
		for(int i=0; i<size; i++){
			Object obj = src.elementAt(i);

			if(!allowRepetition){
				if(!isPresent(obj, dest)){
					dest.addElement(obj);
				}
			}else{
				dest.addElement(obj);
			}
		}
	}

	/**
	 * Concatenation: axes1 fills the front and axes2 follows it; the Vector2D objects are shared,
	 * not copied.
	 */
	public static Vector2D[] copyAxisArray(final Vector2D[] axes1, final Vector2D[] axes2) {
		int a1len = axes1.length;
		int a2len = axes2.length;

		Vector2D[] result = new Vector2D[a1len + a2len];
			
		System.arraycopy(axes1, 0, result, 0, a1len);
		System.arraycopy(axes2, 0, result, a1len, a2len);

		return result;
	}
	
	public static boolean isPresent(Object obj, Vector objects){
        return objects.contains(obj);
	}	
	
	/**
	 * Linear scan; false for an empty array.
	 */
	public static boolean isPresent(byte element, byte array[]){
		int size = array.length;

		for(int i=0;i<size;i++){
			if(element == array[i]){
				return true;
			}
		}

		return false;
	}

	/********* Discretization process *********/
	public static void initDiscretization() {
		// Adds one int[2] to poolPoints for each slot that size() reports. These are the objects
		// discretizeLine later draws through next().
		int size = poolPoints.size();

		for (int i = 0; i < size; i++) {
			poolPoints.add(new int[] { 0, 0 });
		}
	}

	/**
	 * Collects every grid cell of side size that the segment from (x1,y1) to (x2,y2) touches, as
	 * int[]{column,row} pairs with no duplicates. It adds the start cell, then the points where
	 * the segment crosses each vertical grid line, then each horizontal one, then the end cell.
	 * Cells are therefore not ordered along the segment. The returned Vector is the static result,
	 * cleared on every call, and its arrays come from poolPoints, which is reset on every call.
	 */
	public static Vector discretizeLine(int x1, int y1, int x2, int y2, final int size) {

		// Both shared buffers are reset before use, so the data from the previous call is
		// discarded here.
		poolPoints.reset();
		result.removeAllElements();

		final int dx = x2 - x1;
		final int dy = y2 - y1;

		final int w = abs(dx);
		final int h = abs(dy);

		final int dirx = sgn(dx);
		final int diry = sgn(dy);

		// Worked example, size 10, (5,5) to (25,15): start cell (0,0); the x crossings at (10,7)
		// and (20,12) add (1,0), (1,1) and (2,1); the y crossing at (15,10) and the end point add
		// nothing new. The result is (0,0), (1,0), (1,1), (2,1).
		addCoordinates(x1, y1, size, result);

		// (x1/size)*size rounds toward zero, which for non-negative x1 is the grid line at or left
		// of x1. When moving right, one cell is added so the first line lies strictly ahead. acc
		// is then the distance along x from x1 to that line.
		int sx = (x1 / size) * size;
		sx += (dx > 0 ? size : 0);
		int acc = abs(sx - x1);

		// Runs only when w > 0 (acc is never negative), which also keeps the division by w from
		// seeing zero. sy comes from similar triangles, truncated toward zero.
		while ( acc < w ) {
			final int sy = y1 + (diry * acc * h) / w;
			addCoordinates(sx, sy, size, result);

			acc += size;
			sx += dirx * size;
		}

		// Same walk on the horizontal grid lines, with the roles of x and y swapped; h > 0 guards
		// the division by h.
		int sy = (y1 / size) * size;
		sy += (dy > 0 ? size : 0);
		acc = abs(sy - y1);

		while( acc < h ) {
			sx = x1 + (dirx * acc * w) / h;
			addCoordinates(sx, sy, size, result);

			acc += size;
			sy += diry * size;
		}

		addCoordinates(x2, y2, size, result);

		// The shared static Vector is returned, so callers must read or copy it before calling
		// again.
		return result;
	}

	/**
	 * Maps a point to the cells it touches. Strictly inside a cell gives one cell. On a grid
	 * vertex it gives the four cells around it, found by stepping one unit to each side. On a
	 * vertical line it gives the left and right cells, and on a horizontal line the cells above
	 * and below. Coordinates are assumed non-negative, since / rounds toward zero.
	 */
	private static int[] addCoordinates(final int x,
			                            final int y,
			                            final int size,
			                            final Vector v) {

		// The four branches cover every remainder combination, so i and j are always overwritten.
		// The returned pair holds the last cell handled, whether newly added or already present.
		int i = -1, j = -1;

		if ( x % size != 0 && y % size != 0 )  {

			i = x / size;
			j = y / size;
			addElem(i, j, v);

		} else if ( x % size == 0 && y % size == 0 ) { // square vertex 4 coordinates

			i = (x-1) / size;
			j = (y-1) / size;
			addElem(i, j, v);

			i = (x+1) / size;
			addElem(i, j, v);

			j = (y+1) / size;
			addElem(i, j, v);

			i = (x-1) / size;
			addElem(i, j, v);

		} else if ( x % size == 0 ) {

			i = (x-1) / size;
			j = y / size;
			addElem(i, j, v);

			i = (x+1) / size;
			addElem(i, j, v);

		} else if ( y % size == 0 ) {

			i = x / size;
			j = (y+1) / size;
			addElem(i, j, v);

			j = (y-1) / size;
			addElem(i, j, v);

		}

		// Takes one more object from poolPoints for the return value, so each call uses at least
		// one pool slot beyond the cells it adds.
		final int[] pt = (int[]) poolPoints.next();
		pt[0] = i; pt[1] = j;

		return pt;

	}

	/**
	 * Skips a cell already in v by scanning the whole list, which is quadratic in the number of
	 * cells but keeps the result free of duplicates.
	 */
	private static void addElem(final int i, final int j, final Vector v) {
		final int size = v.size();

		for(int index=0; index<size; index++) {
			final int[] elem = (int[]) v.elementAt(index);
			if(elem[0] == i && elem[1] == j) {
				return;
			}
		}

		// Reuses a pooled int[] rather than allocating one, so these arrays belong to poolPoints
		// and change after its next reset.
		final int[] pt = (int[]) poolPoints.next();
		pt[0] = i; pt[1] = j;
		v.addElement(pt);
	}
	
	/**
	 * Maps one shape to the mode it pairs with: a sphere maps to the box-sphere mode and a line to
	 * the box-line mode, as if the other party were a box of the matching kind. Any other ID
	 * throws IllegalArgumentException.
	 */
	public static int getMode(Shape s){
		int i, id = s.getID();
		
		if(id==Shape.SHAPE_OOBB){
			i = Engine.COLLISION_OOBB_OOBB;
		}else if(id==Shape.SHAPE_SPHERE){
			i = Engine.COLLISION_OOBB_SPHERE;
		}else if(id==Shape.SHAPE_LINE){
			i = Engine.COLLISION_OOBB_LINE;
		}else if(id==Shape.SHAPE_AABB){
			i = Engine.COLLISION_AABB_AABB;
		}else{
			throw new IllegalArgumentException("Shape not supported: s ="+id);
		}
			
		return i;
	}
	
	/**
	 * Order matters. Box-line is accepted either way round, but box-sphere only with the box
	 * first, and the box-AABB pairing only as (OOBB, AABB), which maps to COLLISION_AABB_OOBB.
	 * Unlisted pairs throw, so the initial 0 is never returned.
	 */
	public static int getMode(Shape s1, Shape s2){
		int i=0,
			id1=s1.getID(),
			id2=s2.getID();

		if(id1==Shape.SHAPE_OOBB && id2==Shape.SHAPE_OOBB){
			i = Engine.COLLISION_OOBB_OOBB;
		}else if(id1==Shape.SHAPE_OOBB && id2==Shape.SHAPE_LINE || id1==Shape.SHAPE_LINE && id2==Shape.SHAPE_OOBB){
			i = Engine.COLLISION_OOBB_LINE;
		}else if(id1==Shape.SHAPE_OOBB && id2==Shape.SHAPE_SPHERE){
			i = Engine.COLLISION_OOBB_SPHERE;
		}else if(id1==Shape.SHAPE_AABB && id2==Shape.SHAPE_AABB){
			i = Engine.COLLISION_AABB_AABB;
        }else if(id1==Shape.SHAPE_OOBB && id2==Shape.SHAPE_AABB){
			i = Engine.COLLISION_AABB_OOBB;
		}else{
			throw new IllegalArgumentException("Shapes not supported: s1="+id1+" , s2="+id2);
		}
		
		return i;
	}
	
	/**
	 * Returns the shared singleton for the mode rather than a new engine, so every caller of a
	 * mode uses the same object and the same bounce buffers.
	 */
	public static Engine getInstance(int mode){
		Engine engine = null;
			
		switch(mode){
		//Opaque between OOBB and OOBB
		case Engine.COLLISION_OOBB_OOBB:
				engine = engineOOBBOOBB;
		break;
		//Opaque between OOBB and edges
		case Engine.COLLISION_OOBB_LINE:
				engine = engineOOBBEdge;
		break;
		//Opaque between OOBB and circle
		case Engine.COLLISION_OOBB_SPHERE:
				engine = engineOOBBSphere;
		break;
		//Opaque between AABB and AABB
		case Engine.COLLISION_AABB_AABB:
				engine = engineAABBAABB;
		break;
        //Opaque between AABB and OOBB
        case Engine.COLLISION_AABB_OOBB:
                engine = engineAABBOOBB;
        break;
		default:
			throw new IllegalArgumentException("Engine mode not supported ("+mode+")");
		}
			
		return engine;
	}
	
	public static final int COLLISION_OOBB_OOBB = 1;
	public static final int COLLISION_OOBB_LINE	 = 2;
	public static final int COLLISION_OOBB_SPHERE = 3;
	public static final int COLLISION_AABB_AABB	 = 4;
	public static final int COLLISION_AABB_OOBB	 = 5;
	
	/**
	 * Created during class initialization; each subclass constructor runs Engine() and allocates
	 * its own bounceVectors.
	 */
	private static Engine engineOOBBOOBB = new Engine_OOBB_OOBB();
	private static Engine engineOOBBEdge = new Engine_OOBB_Edge();
	private static Engine engineOOBBSphere = new Engine_OOBB_Sphere();
	private static Engine engineAABBAABB = new Engine_AABB_AABB();
	private static Engine engineAABBOOBB = new Engine_AABB_OOBB();

    /**
     * bounceVectors is filled and returned by the bounce helpers, so its contents belong to this
     * engine and change with each bounce call.
     */
    public Engine(){
        bounceVectors = new Vector2D[2];
        bounceVectors[0] = new Vector2D();
        bounceVectors[1] = new Vector2D();

        zeroVector = new Vector2D();
    }

	public abstract boolean tsCollides(Shape s1, Shape s2);
	
	public abstract boolean tdCollides(Shape shape1, Shape shape2);
	
	public abstract CollisionInfo pdCollides(Shape shape1, Shape shape2);

	public abstract Shape opaque(Shape s1, Shape s2);
	
	/**
	 * Dispatches a ray from p along dir by runtime type; only Sphere and AABB are handled, and any
	 * other shape throws. The result is the entry point, or null.
	 */
	public Point2D pCollides(final Point2D p, final Vector2D dir, final Shape shape){
		Point2D d;

		if(shape instanceof Sphere){
			d = pCollides(p, dir, (Sphere)shape);
		}else if(shape instanceof AABB){
			d = pCollides(p, dir, (AABB)shape);
		}else{
			throw new IllegalArgumentException("pCollides ray-shape: shape not supported");
		}

		return d;
	}

	/**
	 * Sweeps the sphere by its velocity relative to the other shape and returns the fraction of
	 * that motion at which contact starts, or null; only Sphere and AABB targets are handled.
	 */
	public Fraction pCollides(final Sphere s, final Shape shape) {
		Fraction fraction;

		if (shape instanceof Sphere) {
			fraction = pCollides(s, (Sphere) shape);
		} else if (shape instanceof AABB) {
			fraction = pCollides(s, (AABB) shape);
		} else {
			throw new IllegalArgumentException("pCollides sphere-shape: shape not supported");
		}

		return fraction;
	}

	/**
	 * Closed-interval overlap: touching ends count, so [0,5] and [5,9] intersect. Each pair must
	 * be given as min then max.
	 */
	private boolean areIntersecting(final long p1min,
            								final long p1max,
            								final long p2min,
            								final long p2max) {

		boolean noOverlap = p1min > p2max || p2min > p1max;

		return !noOverlap;

	}

	/**
	 * The a and b coordinates must be given as min then max per axis, since they are passed
	 * straight on as interval bounds. The y test is skipped once x fails.
	 */
	public boolean testIntersection(final int ax1,
			                        final int ay1,
			                        final int ax2,
			                        final int ay2,
			                        final int bx1,
			                        final int by1,
			                        final int bx2,
			                        final int by2) {

		final boolean xtest = areIntersecting(ax1, ax2, bx1, bx2);
		final boolean ytest = (xtest) ? areIntersecting(ay1, ay2, by1, by2) : false;

		return ytest;
	}

	/**
	 * Each array holds the min corner at [0] and the max corner at [1].
	 */
	protected boolean testIntersection(final Point2D[] opaq1, final Point2D[] opaq2) {
		Point2D p1min = opaq1[0];
		Point2D p1max = opaq1[1];
		Point2D p2min = opaq2[0];
		Point2D p2max = opaq2[1];

		final boolean xtest = areIntersecting( p1min.x, p1max.x, p2min.x, p2max.x );
		final boolean ytest = (xtest) ? areIntersecting( p1min.y, p1max.y, p2min.y, p2max.y ) : false;

		return ytest;
	}

	/**
	 * Boxes are given as a center plus half extents, with size[0] for x and size[1] for y; the
	 * corners are formed as center ± half extent. Touching edges count as overlap.
	 */
	protected boolean testIntersection(final Point2D c1,
            									final long[] size1,
            									final Point2D c2,
            									final long[] size2) {

		final long s1x1 = c1.x - size1[0];
		final long s1x2 = c1.x + size1[0];
		final long s1y1 = c1.y - size1[1];
		final long s1y2 = c1.y + size1[1];

		final long s2x1 = c2.x - size2[0];
		final long s2x2 = c2.x + size2[0];
		final long s2y1 = c2.y - size2[1];
		final long s2y2 = c2.y + size2[1];

		final boolean noOverlap = s1x1 > s2x2 || s2x1 > s1x2 || s1y1 > s2y2 || s2y1 > s1y2;

		return !noOverlap;
	}

	/**
	 * Inclusive on all four edges; x1 <= x2 and y1 <= y2 are expected.
	 */
	public boolean testWithin(final int x, final int y, final int x1, final int y1, final int x2, final int y2) {
		return (x1 <= x && x <= x2) && (y1 <= y && y <= y2);
	}
	
	/**
	 * Static separating-axis test: it projects both vertex sets onto each axis relative to ref and
	 * returns false as soon as one axis shows a gap. Touching intervals are not a gap. vertices1
	 * is expected to hold four points and vertices2 either four or two, because the projections go
	 * into fixed-size scratch arrays and getMinMax_OUT scans the whole array.
	 */
	protected boolean testSAT_TS(final Vector2D[] axes,
            									final Point2D[] vertices1,
            									final Point2D[] vertices2,
            									final Point2D ref) {

		final int size = axes.length;
		long[] pp1, pp2;

		Vector2D axis;
		long min1, max1, min2, max2;
		int[][] mm1, mm2;

		for(int i=0;i<size;i++){
			axis = axes[i];
			pp1  = ruArray4_1;
			pp2  = (vertices2.length == 4) ? ruArray4_2 : ruArray2_1;

			projectPoints_OUT(vertices1, axis, ref, pp1);
			projectPoints_OUT(vertices2, axis, ref, pp2);

			mm1 = ruMinMax1; mm2 = ruMinMax2;
			getMinMax_OUT(pp1, mm1); getMinMax_OUT(pp2, mm2);
			min1 = pp1[mm1[0][0]]; max1 = pp1[mm1[1][0]];
			min2 = pp2[mm2[0][0]]; max2 = pp2[mm2[1][0]];


			// Strict comparisons mean that equal ends (contact) still count as overlapping on this
			// axis.
			if( max1<min2 || max2<min1 ) return false;
		}

		return true;
	}

    /**
     * Same test with the sphere projected as a two-point interval through projectSphere_OUT;
     * vertices1 is again expected to hold four points.
     */
    protected boolean testSAT_TS(final Vector2D[] axes,
		                                       final Point2D[] vertices1,
		                                       final Sphere sphere,
		                                       final Point2D ref) {

        final int size = axes.length;
        long[] pp1, pp2;

        Vector2D axis;
        long min1, max1, min2, max2;
        int[][] mm1, mm2;

        for(int i=0;i<size;i++){
            axis = axes[i];
            pp1  = ruArray4_1;
            pp2  = ruArray2_1;

            projectPoints_OUT(vertices1, axis, ref, pp1);
            projectSphere_OUT(sphere, axis, ref, pp2);

            mm1 = ruMinMax1; mm2 = ruMinMax2;
            getMinMax_OUT(pp1, mm1); getMinMax_OUT(pp2, mm2);
            min1 = pp1[mm1[0][0]]; max1 = pp1[mm1[1][0]];
            min2 = pp2[mm2[0][0]]; max2 = pp2[mm2[1][0]];
            if( max1<min2 || max2<min1) return false;
        }

        return true;
    }
	
	/**
	 * Swept separating-axis test: for each axis it turns the gap between the two projected
	 * intervals and the projected relative velocity into entry and exit times. Contact happens
	 * when the largest entry time over all axes does not pass the smallest exit time. On success
	 * it returns that entry time in a CollisionInfo, otherwise null.
	 */
	protected CollisionInfo testSAT_PD(final Vector2D[] axes,
							                         final Point2D[] vertices,
							                         final Sphere fakeSphere,
							                         final Vector2D vv,
							                         final Point2D ref) {

		Fraction earliest = null, latest = null;
		Fraction tEarliest, tLatest;
		long min1, max1, min2, max2, pv, apv;
		long[] pp1, pp2;
		int[][] mm1, mm2;
		Vector2D axis;

		final int size = axes.length;

		for(int i=0;i<size;i++){
			tEarliest = tLatest = null;
			axis = axes[i];
			// Projections are not divided by the axis length, and neither is pv, so the two scale
			// factors cancel in each gap/pv time and any axis length works.
			pv = axis.dot(vv);
			// Enlarges the projected speed by 10 percent in integer arithmetic (100 becomes 110),
			// which makes every computed time about 1/1.1 of the exact value and reports contact
			// slightly early.
			pv = 11 * pv / 10;
			pp1  = ruArray4_1;
			pp2  = ruArray2_1;

			projectPoints_OUT(vertices, axis, ref, pp1);
			projectSphere_OUT(fakeSphere, axis, ref, pp2);

			mm1 = ruMinMax1; mm2 = ruMinMax2;
			getMinMax_OUT(pp1, mm1); getMinMax_OUT(pp2, mm2);
			min1 = pp1[mm1[0][0]]; max1 = pp1[mm1[1][0]];
			min2 = pp2[mm2[0][0]]; max2 = pp2[mm2[1][0]];

			// Example with pv = 22: for intervals [0,10] and [30,50], entry is 20/22 and exit
			// 50/22. If the first interval lies past the second and moves away, no branch matches
			// and tEarliest stays null.
			if(pv > 0){
				if(max1<=min2){
					apv = abs(pv);
					tEarliest = new Fraction(min2-max1, apv);
					tLatest = new Fraction(max2-min1, apv);
				}else if(min1==max2){
					apv = abs(pv);
					tEarliest = new Fraction(0L);
					tLatest   = new Fraction(max2-min1, apv);
				}else if(min1<=min2 && min2<max1){
					apv = abs(pv);
					tEarliest = new Fraction(0L);
					tLatest   = new Fraction(max2-min1, apv);
				}else if(min2<min1 && min1<max2){
					apv = abs(pv);
					tEarliest = new Fraction(0L);
					tLatest   = new Fraction(max2-min1, apv);
				}

			}else if(pv < 0){
				// Mirror image for negative velocity: the gaps are measured from the other side
				// and divided by |pv|.
				if(max2<=min1){
					apv = abs(pv);
					tEarliest = new Fraction(min1-max2, apv);
					tLatest = new Fraction(max1-min2, apv);
				}else if(max1==min2){
					apv = abs(pv);
					tEarliest = new Fraction(0L);
					tLatest   = new Fraction(max1-min2, apv);
				}else if(min2<=min1 && min1<max2){
					apv = abs(pv);
					tEarliest = new Fraction(0L);
					tLatest   = new Fraction(max1-min2, apv);
				}else if(min1<min2 && min2<max1){
					apv = abs(pv);
					tEarliest = new Fraction(0L);
					tLatest   = new Fraction(max1-min2, apv);
				}

			}else{
				// With no motion along this axis the intervals must already overlap. Entry is 0
				// and no exit bound is set, so latest may stay null.
				if(max1>=min2 && max2>=min1){
					tEarliest = new Fraction(0L);
				}
			}

			// A missing entry time, or one that fails isNormFactor(), ends the whole test with no
			// contact.
			if(tEarliest==null || !tEarliest.isNormFactor()){
				return null;
			}

			// Keeps the maximum entry time across axes, because the shapes touch only once every
			// axis overlaps; ties also replace it.
			if(earliest==null || tEarliest.greater(earliest) || tEarliest.equal(earliest)) {
				earliest = tEarliest;
			} else if (!tEarliest.lesser(earliest)){
				return null;
			}

			// Keeps the minimum exit time; exits that fail isNormFactor() are ignored rather than
			// ending the test.
			if(tLatest!=null && tLatest.isNormFactor()){
				if(latest==null || tLatest.lesser(latest)){
					latest = tLatest;
				}
			}
		}

		// No contact when the latest entry comes after the earliest exit.
		return (earliest!=null && (latest==null || !earliest.greater(latest)) ) ? new CollisionInfo(earliest) : null;
	}
	
	/**
	 * Same swept test for two polygons. It also records which vertex indices form the touching
	 * extremes on the axis that decides the entry time; findCollisionLine and findCollisionPoint
	 * use these later. Each index pair is {extreme vertex, tied vertex or -1}, as getMinMax_OUT
	 * produces.
	 */
	protected CollisionInfo testSAT_PD(final Vector2D[] axes,
							                         final Point2D[] vertices1,
							                         final Point2D[] vertices2,
							                         final Vector2D vv,
							                         final Point2D ref) {

		Fraction earliest = null, latest = null;
		Fraction tEarliest, tLatest;
		long min1, max1, min2, max2, pv, apv;
		boolean mem;
		int[] tInd1, tInd2, ind1 = new int[2], ind2 = new int[2];
		long[] pp1, pp2;
		int[][] mm1, mm2;
		Vector2D axis;

		final int size = axes.length;

		for(int i=0;i<size;i++){
			mem = false;
			tEarliest = tLatest = null;
			// Starts from the static ruInd buffers as defaults, so the else-branch writes below go
			// into shared scratch.
			tInd1 = ruInd1; tInd2 = ruInd2;
			axis = axes[i];
			pv = axis.dot(vv);
			pv = 11 * pv / 10;
			pp1  = ruArray4_1;
			pp2  = (vertices2.length == 4) ? ruArray4_2 : ruArray2_1;

			projectPoints_OUT(vertices1, axis, ref, pp1);
			projectPoints_OUT(vertices2, axis, ref, pp2);

			mm1 = ruMinMax1; mm2 = ruMinMax2;
			getMinMax_OUT(pp1, mm1); getMinMax_OUT(pp2, mm2);
			min1 = pp1[mm1[0][0]]; max1 = pp1[mm1[1][0]];
			min2 = pp2[mm2[0][0]]; max2 = pp2[mm2[1][0]];

			// mem is set only when the shapes approach from a gap or an exact touch. For intervals
			// that already overlap the indices are left alone, since no single extreme marks the
			// first contact there.
			if(pv > 0){
				if(max1<=min2){
					mem = true;
					apv = abs(pv);
					tEarliest = new Fraction(min2-max1, apv);
					tLatest = new Fraction(max2-min1, apv);
					// tInd1 and tInd2 point into the ruMinMax rows, which the next axis
					// overwrites. That is why they are copied into ind1 and ind2 as soon as this
					// axis wins.
					tInd1 = mm1[1]; tInd2 = mm2[0];
				}else if(min1==max2){
					mem = true;
					apv = abs(pv);
					tEarliest = new Fraction(0L, apv);
					tLatest   = new Fraction(max2-min1, apv);
					tInd1 = mm1[0]; tInd2 = mm2[1];
				}else if(min1<=min2 && min2<max1){
					mem = false;
					apv = abs(pv);
					tEarliest = new Fraction(0L);
					tLatest   = new Fraction(max2-min1, apv);
					tInd1 = mm1[1]; tInd2 = mm2[0];
				}else if(min2<min1 && min1<max2){
					mem = false;
					apv = abs(pv);
					tEarliest = new Fraction(0L);
					tLatest   = new Fraction(max2-min1, apv);
					tInd1 = mm1[1]; tInd2 = mm2[0];
				}
			}else if(pv < 0){
				if(max2<=min1){
					mem = true;
					apv = abs(pv);
					tEarliest = new Fraction(min1-max2, apv);
					tLatest = new Fraction(max1-min2, apv);
					tInd1 = mm1[0]; tInd2 = mm2[1];
				}else if(max1==min2){
					mem = true;
					apv = abs(pv);
					tEarliest = new Fraction(0L, apv);
					tLatest   = new Fraction(max1-min2, apv);
					tInd1 = mm1[1]; tInd2 = mm2[0];
				}else if(min2<=min1 && min1<max2){
					mem = false;
					apv = abs(pv);
					tEarliest = new Fraction(0L);
					tLatest   = new Fraction(max1-min2, apv);
					tInd1 = mm1[0]; tInd2 = mm2[1];
				}else if(min1<min2 && min2<max1){
					mem = false;
					apv = abs(pv);
					tEarliest = new Fraction(0L);
					tLatest   = new Fraction(max1-min2, apv);
					tInd1 = mm1[0]; tInd2 = mm2[1];
				}
			}else{
				// Static overlap on a motionless axis: the indices are taken from the side where
				// the intervals meet.
				if(max1>=min2 && max2>=min1){
					if( min2==max1 ){
						mem = true;
						tEarliest = new Fraction(0L);
						tInd1 = mm1[1]; tInd2 = mm2[0];
					}else if( min1==max2){
						mem = true;
						tEarliest = new Fraction(0L);
						tInd1 = mm1[0]; tInd2 = mm2[1];
					}else if(min1<=min2 && min2<=max1){
						mem = true;
						tEarliest = new Fraction(0L);
						tInd1 = mm1[1]; tInd2 = mm2[0];
					}else if(min2<=min1 && min1<=max2){
						mem = true;
						tEarliest = new Fraction(0L);
						tInd1 = mm1[0]; tInd2 = mm2[1];
					}else{
						mem = true;
						tEarliest = new Fraction(0L);
						tInd1[0] = mm1[0][0]; tInd1[1] = mm1[1][0];
						tInd2[0] = mm2[0][0]; tInd2[1] = mm2[1][0];
					}
				}
			}

			// The same rejection and max-entry/min-exit rules as the sphere version apply here.
			if(tEarliest==null || !tEarliest.isNormFactor()){
				return null;
			}

			if(earliest==null || tEarliest.greater(earliest) || tEarliest.equal(earliest)) {
				earliest = tEarliest;
				// Indices are copied only when this axis supplies the new (or equal) maximum entry
				// time, so the final pair always belongs to the deciding axis.
				if(mem) {
					ind1[0] = tInd1[0]; ind1[1] = tInd1[1];
					ind2[0] = tInd2[0]; ind2[1] = tInd2[1];
				}
			} else if (!tEarliest.lesser(earliest)){
				return null;
			}

			if(tLatest!=null && tLatest.isNormFactor()){
				if(latest==null || tLatest.lesser(latest)){
					latest = tLatest;
				}
			}
		}

			// The index arrays ind1 and ind2 are freshly allocated per call and handed to the
			// CollisionInfo, unlike the shared scratch rows.
			return (earliest!=null && (latest==null || !earliest.greater(latest)) ) ?
				new CollisionInfo(earliest, ind1, ind2) : null;
	}

	/**
	 * True when the swept test finds contact; the entry time and indices are discarded.
	 */
	protected boolean testSAT_TD(final Vector2D[] axes,
            								final Point2D[] vertices1,
            								final Point2D[] vertices2,
            								final Vector2D vv,
            								final Point2D ref) {

		CollisionInfo ci = testSAT_PD(axes, vertices1, vertices2, vv, ref);
		return ci!=null;
	}

	/**
	 * Boolean form of the sphere sweep test.
	 */
	protected boolean testSAT_TD(final Vector2D[] axes,
            								final Point2D[] vertices,
            								final Sphere fakeSphere,
            								final Vector2D vv,
            								final Point2D ref) {
		
		CollisionInfo ci = testSAT_PD(axes, vertices, fakeSphere, vv, ref);
		return ci!=null;
	}
	
	/**
	 * Builds the two points where the sphere's diameter along the axis meets its outline, then
	 * projects them like vertices, so values[0] and values[1] bound the sphere's interval.
	 */
	private void projectSphere_OUT(final Sphere sphere,
            										final Vector2D axis,
            										final Point2D ref,
            										final long[] values) {

		// The radius is shifted into fixed point; pr is the axis rescaled to length r.
		final long r = sphere.getRadius()<<SHIFT;
		final long len = axis.len();
		final Vector2D pr = tmpVector;
		pr.setVector(axis).mul_T(r).div_T(len);

		final Point2D center = sphere.getCenter();
		// Both end points must be stored before projectPoints_OUT runs, because that call reuses
		// tmpVector, which still holds pr.
		ruProjPoints[0].setPoint(center).add_T(pr);
		ruProjPoints[1].setPoint(center).sub_T(pr);

		projectPoints_OUT(ruProjPoints, axis, ref, values);
	}

	/**
	 * values[i] is the dot product of the axis with (point - ref). The same ref is used for both
	 * shapes so their intervals can be compared. values must have at least as many slots as
	 * points.
	 */
	private void projectPoints_OUT(final Point2D[] points,
			                       final Vector2D axis,
			                       final Point2D ref,
			                       final long[] values) {

		final int size = points.length;
		for(int i=0;i<size;i++){
			tmpVector.setVector(ref, points[i]);
			values[i] = axis.dot(tmpVector);
		}
	}

	/**
	 * Returns, in outResult[0], the index of the minimum and the index of a later equal value (or
	 * -1), and does the same for the maximum in outResult[1]. A tie marks an edge facing the axis.
	 * Example: {5,2,2,9} gives min {1,2} and max {3,-1}.
	 */
	private int[][] getMinMax_OUT(final long[] values, final int[][] outResult) {
		long min, max, v;
		int imin1=0, imin2=-1, imax1=0, imax2=-1;
		for(int i=1;i<values.length;i++){
			v = values[i];
			min = values[imin1];
			max = values[imax1];

			// A strictly smaller value resets the tie index, so a tie is kept only for the final
			// extreme.
			if(v < min){
				imin1 = i;
				imin2 = -1;
			}else if( v == min ) {
				imin2 = i;
			}

			if(v > max){
				imax1 = i;
				imax2 = -1;
			}else if( v == max ){
				imax2 = i;
			}
		}

		outResult[0][0] = imin1; outResult[0][1] = imin2;
		outResult[1][0] = imax1; outResult[1][1] = imax2;

		return outResult;
	}
	
	/**
	 * Stores the normal of the given vector as the first axis.
	 */
	public void getAxes(Vector2D vector, Vector2D[] axes){
		// The result goes into axes[0]; the other slots are left as they were.
		axes[0].setVector(vector).normal_T();
	}	
	
	/**
	 * Normals of two adjacent edges of the box.
	 * @return Vector2D[]
	 */
	public Vector2D[] getAxes(OOBB box){
		// Opposite edges of a rectangle are parallel, so two adjacent edge normals are all the
		// separating axes a box needs.
		Point2D[] vertices = box.getVertices(true);
		Vector2D axis1 = new Vector2D(vertices[0], vertices[1]).normal();
		Vector2D axis2 = new Vector2D(vertices[1], vertices[2]).normal();
		return new Vector2D[] { axis1, axis2 };
	}
	
	/**
	 * Stores the normals of two adjacent edges of the box in axes.
	 */
	public void getAxes(OOBB box, Vector2D[] axes){
		Point2D[] vertices = box.getVertices(true);
		axes[0].setVector(vertices[0], vertices[1]).normal_T();
		axes[1].setVector(vertices[1], vertices[2]).normal_T();
	}
	
	/**
	 * Normals of two adjacent edges of the box.
	 * @return Vector2D[]
	 */
	public Vector2D[] getAxes(AABB box){
		Point2D[] vertices = box.getVertices();
		Vector2D axis1 = new Vector2D(vertices[0], vertices[1]).normal();
		Vector2D axis2 = new Vector2D(vertices[1], vertices[2]).normal();
		return new Vector2D[] { axis1, axis2 };

	}
	
	/**
	 * Gives the axis from the center to the nearest vertex, the extra axis a
	 * circle-against-polygon test needs. On equal distances the first vertex wins.
	 */
	public Vector2D[] getAxes(Point2D center, Point2D[] vertices){
		Point2D closest = vertices[0]; 
		long val = closest.dist2(center);
		for(int i=1; i<vertices.length; i++){
			Point2D tp = vertices[i];
			long tv = tp.dist2(center);
			if(tv < val){
				val = tv;
				closest = tp;
			}
		}
		
		Vector2D axis = new Vector2D(center, closest);		
		
		return new Vector2D[]{ axis };
	}
	
	/**
	 * Same choice as above, written into axes[0] instead of a new array.
	 */
	public void getAxes(Point2D center, Point2D[] vertices, Vector2D[] axes){
		Point2D closest = vertices[0]; 
		long val = closest.dist2(center);
		for(int i=1; i<vertices.length; i++){
			Point2D tp = vertices[i];
			long tv = tp.dist2(center);
			if(tv < val){
				val = tv;
				closest = tp;
			}
		}
		
		axes[0].setVector(center, closest); 
	}
	
	/**
	 * Reduces sphere against sphere to a ray: s1's center moves along the relative velocity toward
	 * a sphere at s2's center whose radius is the sum of both radii. The fraction is the distance
	 * to the entry point over the total motion length.
	 */
	private Fraction pCollides(final Sphere s1, final Sphere s2) {
		final Vector2D vRel = s1.getVelocity().sub(s2.getVelocity());
		final Sphere sRel = SimpleSphere.create(s2.getCenter(), s1.getRadius() + s2.getRadius());

		Point2D pCross = pCollides(s1.getCenter(), vRel, sRel);

		Fraction fraction;

		if (pCross == null) {
			fraction = null;
		} else {
			final long dCross = s1.getCenter().dist(pCross);
			final long dTotal = vRel.len();

			// Hits closer than EPSILON to the end of the motion are dropped. Example: a motion
			// length of 640 with the hit at 320 gives 320/640; a hit at 600 leaves 40 < 64 and
			// gives null.
			fraction = (dTotal - dCross) < EPSILON ? null : new Fraction(dCross, dTotal);
		}

		return fraction;
	}
	
	/**
	 * Sweeps the sphere's center against the box enlarged by s.getRadius()*2 in width and height,
	 * then corrects for the rounded corners that enlarged box squares off.
	 */
	private Fraction pCollides(final Sphere s, final AABB box) {
		final Vector2D vRel = s.getVelocity().sub(box.getVelocity());
		final Vector2D dim = box.getDimension();
		final AABB boxRel = SimpleAABB.create(box.getCenter(), dim.getX() + (s.getRadius() * 2), dim.getY() + (s.getRadius() * 2));
		
		Point2D pCross = pCollides(s.getCenter(), vRel, boxRel);
		
		Fraction fraction;
		
		if (pCross == null) {
			fraction = null;
		} else {
			
			// If the hit lies diagonally outside the original box (areas 0, 2, 4, 6), the square
			// corner of the enlarged box overstates the reach. The ray is retried against a circle
			// of the sphere's radius centered on that corner, and a miss there means no contact.
			int area = classifyAreaPoint(pCross, box);
			
			switch (area) {
			case AABB.AREA0:
			case AABB.AREA2:
			case AABB.AREA4:	
			case AABB.AREA6:
				Point2D pCorner = box.getVertices(area)[0];
				Sphere corner = SimpleSphere.create(pCorner, s.getRadius());
				
				pCross = pCollides(s.getCenter(), vRel, corner);
				if (pCross == null) return null;
				
			break;
			default:
			break;
			}
			
			final long dCross = s.getCenter().dist(pCross);
			final long dTotal = vRel.len();

			fraction = (dTotal - dCross) < (EPSILON) ? null : new Fraction(dCross, dTotal);
		}
		
		return fraction;
	}
	
	/**
	 * Ray against circle. A circle behind the start gives null. Otherwise the ray is projected to
	 * its closest approach to the center. A miss gives null, and a tangent gives the closest point
	 * itself. A secant backs off by sqrt(r^2 - d^2) to the entry point, which is null if it lies
	 * past p + dir.
	 */
	private Point2D pCollides(Point2D p, Vector2D dir, Sphere s){
		Vector2D vDiff = new Vector2D(p, s.getCenter());
		Point2D pRef;
		
		if(dir.dot(vDiff) < 0){
			pRef = null;
		}else{
			Vector2D vProj = dir.proj_T(vDiff);
			pRef = p.add(vProj);
					
			// Example with radius 5 (320 in fixed point), p = (0,0), dir = (1000,0), center
			// (640,192): the projection is 640, d^2 = 36864, the offset is sqrt(65536) = 256 and
			// the entry is at (384,0).
			int radius = s.getRadius() << SHIFT;
			long dref2 = pRef.dist2(s.getCenter());
			long radius2 = Engine.square(radius);
	
			if(dref2>radius2){
				pRef = null;
			}else if(dref2!=radius2){
				long off = Engine.sqrt(radius2 - dref2);
				long rest = vProj.len() - off;
				
				Vector2D vResult = dir.mul(rest).div(dir.len());
				// Comparing squared lengths limits the hit to the segment p..p+dir.
				pRef = (vResult.len2() > dir.len2()) ? null : p.add(vResult);
			}
		}
		
		return pRef;
    }

	/**
	 * Slab test for the segment p..p+dir. Starting from [0,1], each axis narrows the window of
	 * parameters inside the box, and the point at the final entry parameter is returned. A start
	 * inside the box returns p.
	 */
	public Point2D pCollides(final Point2D p,
			                 final Vector2D dir,
			                 final AABB rect) {

		final Fraction enter = new Fraction(0L);
		final Fraction exit = new Fraction(1L);
		Point2D pIntersect;

		if( !intersects( p.x, dir.x, rect.min(AABB.DIMENSION_X), rect.max(AABB.DIMENSION_X), enter, exit ) ) {
			pIntersect = null;
		} else if( !intersects( p.y, dir.y, rect.min(AABB.DIMENSION_Y), rect.max(AABB.DIMENSION_Y), enter, exit ) ) {
			pIntersect = null;
		} else {
			final Vector2D vIntersect = dir.mul( enter.numerator ).div( enter.denominator );
			pIntersect = p.add( vIntersect );
		}

		return pIntersect;

	}
	
	/**
	 * Same slab test with the box given as corners: x runs from aabb[2].x to aabb[0].x and y from
	 * aabb[0].y to aabb[2].y. The entry point goes into a new CollisionInfo's cp. It uses the
	 * static tEnter and tExit.
	 */
	public CollisionInfo findIntersection(final Point2D[] aabb,
			                              final Point2D p,
			                              final Vector2D ray) {
		tEnter.setFraction(0L);
		tExit.setFraction(1L);
		Point2D pi;
		Vector2D vi;
		CollisionInfo ci;
		
		if(!(intersects(p.x, ray.x, aabb[2].x, aabb[0].x, tEnter, tExit))){
			ci = null;
		}else if(!(intersects(p.y, ray.y, aabb[0].y, aabb[2].y, tEnter, tExit))){
			ci = null;
		}else{
			vi = ray.mul(tEnter.numerator).div(tEnter.denominator);
			pi = p.add(vi);
			
			ci = new CollisionInfo();
			ci.cp = pi;
		}
		
		return ci;
	}



	/**
	 * When shape1's extreme was a tied pair, its facing edge is the contact line (from the tied
	 * vertex to the first). Otherwise shape2's pair is used, so at least one of the two pairs must
	 * hold two indices.
	 */
	protected Vector2D findCollisionLine(final Point2D[] vertices1,
		                                               final Point2D[] vertices2,
		                                               final int[] cc1,
		                                               final int[] cc2) {
		return (cc1[1] != -1) ?
				new Vector2D(vertices1[cc1[1]], vertices1[cc1[0]]) :
				new Vector2D(vertices2[cc2[0]], vertices2[cc2[1]]);
	}

	/**
	 * A vertex against an edge makes that single vertex the contact point, and shape1's vertex is
	 * preferred when both are single. For an edge against an edge, the endpoint of the four
	 * nearest to ref is chosen. The result is always a new Point2D.
	 */
	protected Point2D findCollisionPoint(final Point2D ref,
			                             final Point2D[] vertices1,
			                             final Point2D[] vertices2,
			                             final int[] cc1,
			                             final int[] cc2) {
		Point2D d;

		if ( cc1[1] == -1 || cc2[1] == -1 ) {

			d = (cc1[1] == -1) ?
					new Point2D(vertices1[cc1[0]]) :
					new Point2D(vertices2[cc2[0]]);

		} else {

			// ruCandidates is static scratch, so it holds references to these vertices until the
			// next call.
			ruCandidates[0] = vertices1[cc1[0]];
			ruCandidates[1] = vertices1[cc1[1]];
			ruCandidates[2] = vertices2[cc2[0]];
			ruCandidates[3] = vertices2[cc2[1]];

			Point2D winner = ruCandidates[0];
			long dist = ref.dist2(ruCandidates[0]);

			for(int i=1, size=ruCandidates.length;i<size;i++){
				final long d1 = ref.dist2(ruCandidates[i]);
		
				if(d1<dist){
					dist = d1;
					winner = ruCandidates[i];
				}
			}

			d = new Point2D(winner);

		}

		return d;
	}

	/**
	 * Finds the point on the polygon's outline nearest the sphere's center by clamping the center
	 * onto every edge, with the last edge wrapping to vertex 0. On equal distances the earliest
	 * edge wins.
	 */
	public Point2D findCollisionPoint(final Point2D[] vertices, final Sphere s) {
		long dist2 = Long.MAX_VALUE;
		Point2D closest = vertices[0];
		final Point2D center = s.getCenter();
		final int total = vertices.length;

		for(int i=0;i<total;i++) {
			final Point2D p1 = vertices[i % total];
			final Point2D p2 = vertices[(i+1) % total];

			// round = true clamps to an edge end instead of returning null, so tc is never null
			// here.
			final Point2D tc = getClosest(p1, p2, center, true);
			final long d2 = tc.dist2(center);

			if(d2 < dist2) {
				dist2 = d2;
				closest = tc;
			}
		}

		return closest;

	}

	/**
	 * Applies the one-dimensional inelastic collision formula separately to x and y, using masses
	 * and a restitution percentage cr. The results go into this engine's bounceVectors, which the
	 * next bounce call overwrites.
	 */
	protected Vector2D[] inelasticDynamicBounce(final OOBB box1,
			                                    final OOBB box2,
			                                    final int cr) {

		final Vector2D v1 = box1.getVelocity();
		final Vector2D v2 = box2.getVelocity();

		int m1 = box1.getMass();
		int m2 = box2.getMass();

		final long vfx1 = inelasticBounceAxis(m1, v1.x, m2, v2.x, cr);
		final long vfy1 = inelasticBounceAxis(m1, v1.y, m2, v2.y, cr);
		final long vfx2 = inelasticBounceAxis(m2, v2.x, m1, v1.x, cr);
		final long vfy2 = inelasticBounceAxis(m2, v2.y, m1, v1.y, cr);

		// Both boxes' results are computed before either is stored, so each formula sees the
		// original velocities.
		bounceVectors[0].setVector(vfx1, vfy1);
		bounceVectors[1].setVector(vfx2, vfy2);

		return bounceVectors;
	}


	/**
	 * Reflects the box's velocity about the line's normal with restitution cr and treats the other
	 * side as fixed. Slot 0 is replaced with a new vector and slot 1 with zeroVector.
	 */
	protected Vector2D[] inelasticStaticBounce(final OOBB box,
			                                   final Vector2D line,
			                                   final int cr) {

		final Vector2D v = box.getVelocity();
		final Vector2D n = line.normal().mul(-1L);
		final Vector2D rv = getReflection(v, n, cr);

		bounceVectors[0] = rv;
		bounceVectors[1] = zeroVector;

		return bounceVectors;
	}

	/**
	 * Gives v1' = (cr*m2*(v2 - v1)/100 + m1*v1 + m2*v2) / (m1 + m2). With equal masses, v1 = 10
	 * and v2 = 0: cr = 100 gives 0 (the speeds swap) and cr = 0 gives 5 (they move together).
	 */
	private long inelasticBounceAxis(int m1,
			                         long v1,
			                         int m2,
			                         long v2,
			                         final int cr) {
		long n = (cr * m2 * (v2 - v1) / 100L) + (m1 * v1) + (m2 * v2);
		return n / (m1 + m2);
	}
	
	/**
	 * Turns a push at the contact point into a spin amount: it takes the 2D cross product of the
	 * lever arm (center to contact) with a third of the direction, then divides by inertia. Zero
	 * inertia gives no spin.
	 */
	public int inelasticSpin(final Point2D center,
			                 final Vector2D direction,
			                 final long inertia,
			                 final Point2D cp) {

		final Vector2D vc = new Vector2D(center, cp);
		final Vector2D vd = direction.div(3L);

		final long crossp = (vc.x * vd.y) - (vc.y * vd.x);
		int vang = 0;

		if( inertia != 0 ) vang = (int)(crossp / inertia);

		// The sign is flipped again when the direction points away from the lever arm. Example:
		// lever (10,0), direction (0,30), inertia 50 gives a cross product of 100 and vang 2; the
		// dot product is 0, so the direction factor is -1 and the result is 2.
		return getSpinDirection(vc, direction) * -1 * vang;
	}

	private int getSpinDirection(Vector2D vc, Vector2D direction) {
		return ( direction.dot(vc) > 0L ) ? 1 : -1;
	}

	/**
	 * Measures each vertex's sideways offset, as seen from pc, on the line through target
	 * perpendicular to pc→target, and returns the signed {min, max}. It splits pc→vertex into a
	 * part along the base and a perpendicular link, then scales the link by |base|/|along|
	 * (similar triangles). Vertices level with pc are skipped; if all are skipped the result is
	 * {Long.MAX_VALUE, Long.MIN_VALUE}.
	 */
	protected long[] raycast(final Point2D pc,
			                 final Point2D[] vertices,
			                 final Point2D target,
			                 final Vector2D plane) {

		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;

		final Vector2D base = tmpVector;
		base.setVector(pc, target);

		final Vector2D normal = tmpVector2;
		normal.setVector(base).normal_T();

		final long a2 = base.len2();

		for ( int i=0; i<vertices.length; i++ ) {

			final Vector2D tangent = tmpVector3;
			tangent.setVector(pc, vertices[i]);
			final Vector2D projtangent = base.proj_T(tangent);

			tmpPoint.setPoint(pc).add_T(projtangent);

			final Vector2D link = tmpVector4;
			link.setVector(tmpPoint, vertices[i]);

			int sign = 1;
			if ( normal.dot(link) < 0L ) sign *= -1;

			final long a1 = projtangent.len2();
			final long b1 = link.len2();

			if ( a1 != 0 ) {

				// The comparison is done on squares to avoid division before the sqrt. Example: pc
				// = (0,0), target (100,0), vertex (50,10) gives 100*10000/2500 = 400 and an offset
				// of 20.
				long b2 = (b1 * a2 / a1);

				b2 = sign * sqrt(b2);

				if ( b2 < min ) {
					min = b2;
				}

				if ( b2 > max ) {
					max = b2;
				}

			}

		}

		return new long[] { min, max };

	}

	/**
	 * Single-point form of the cast above. It uses tmpVector and tmpVector2 itself, so base and
	 * basenormal must not be those objects. A point level with pc yields ±Long.MAX_VALUE.
	 */
	private long cast(final Point2D pc,
			          final Point2D pt,
			          final Vector2D base,
			          final Vector2D basenormal,
			          final long a2) {
		final Vector2D tangent = tmpVector;
		tangent.setVector( pc, pt );
		final Vector2D projtan = base.proj_T( tangent );
		tmpPoint.setPoint( pc ).add_T( projtan );
		final Vector2D link = tmpVector2;
		link.setVector( tmpPoint, pt );
		final long a1 = projtan.len2();
		final long b1 = link.len2();
		int sign = 1;
		if ( basenormal.dot( link ) < 0L ) sign *= -1;
		long b2 = Long.MAX_VALUE;
		if ( a1 != 0 ) b2 = sqrt( b1 * a2 / a1 );
		return sign * b2;
	}
	
	/**
	 * Casts a sphere as two points on its outline, taken perpendicular to the line from pc to the
	 * center ss, and returns their offsets sorted as {min, max}.
	 */
	protected long[] raycast(final Point2D pc,
			                 final Point2D ss,
            			     final int sr,
            			     final Point2D target,
            			     final Vector2D plane) {

		// The radius is shifted into fixed point, and vcnr is the perpendicular direction rescaled
		// to that length.
		final long r = sr<<SHIFT;
		final Vector2D vcn = new Vector2D(pc, ss).normal();
		final Vector2D vcnr = vcn.mul( r ).div( vcn.len() );
		final Vector2D vbase = new Vector2D( pc, target );
		final Vector2D vbasen = vbase.normal();
		final long a2 = vbase.len2();

		final Point2D pt1 = ss.add( vcnr );
		final Point2D pt2 = ss.add( vcnr.mul(-1L) );

		final long v1 = cast( pc, pt1, vbase, vbasen, a2 );
		final long v2 = cast( pc, pt2, vbase, vbasen, a2 );

		return (v1 < v2) ? new long[] { v1, v2 } : new long[] { v2, v1 };

	}

	/**
	 * Names the eight regions around the box: the left column is 0 (below), 1 (between), 2
	 * (above); the right column is 6, 5, 4; the middle column is 7 below and 3 above. The corner
	 * regions are the even ones. Points on the edges count as inside, and an inside point throws.
	 */
	private int classifyAreaPoint(final Point2D point, final AABB box) {
		final long px = point.x, py = point.y;
		final long x1 = box.min(AABB.DIMENSION_X), x2 = box.max(AABB.DIMENSION_X);
		final long y1 = box.min(AABB.DIMENSION_Y), y2 = box.max(AABB.DIMENSION_Y);
		int i;

		// areas 0..7 around the box
		if( px < x1 ) {
			if( py < y1 ) {
				i = AABB.AREA0;
			} else if( py > y2 ) {
				i = AABB.AREA2;
			} else {
				i = AABB.AREA1;
			}
		} else if( px > x2 ) {
			if( py < y1 ) {
				i = AABB.AREA6;
			} else if( py > y2 ) {
				i = AABB.AREA4;
			} else {
				i = AABB.AREA5;
			}
		} else {
			if( py < y1 ) {
				i = AABB.AREA7;
			} else if( py > y2 ) {
				i = AABB.AREA3;
			} else {
				throw new IllegalArgumentException( "classifyAreaPoint: wrong coordinates" );
			}
		}

		return i;
	}


	/**
	 * Mirrors the velocity about the line from position to the contact point, picking the sign by
	 * whether the velocity heads toward the contact.
	 */
	private Vector2D getReflection(final Point2D position, final Vector2D velocity, final Point2D pCross) {

		final Vector2D normal = new Vector2D(position, pCross);
		final boolean deg90 = normal.dot(velocity) > 0;


		return (deg90) ?
			normal.proj(velocity).mul(-2L).add(velocity) :
			normal.proj(velocity).mul(2L).sub(velocity);


	}

	/**
	 * Returns v + proj * (-(100 + cr)) / 100. cr = 100 gives a full mirror (v - 2*proj) and cr = 0
	 * removes the component along the normal. Example: v = (10,-20) with a vertical normal and cr
	 * 100 becomes (10,20).
	 */
	private Vector2D getReflection(final Vector2D velocity, final Vector2D normal, final int cr) {
		final Vector2D proj = normal.proj(velocity);
		proj.mul_T(-100-cr).div_T(100L).add_T(velocity);
		return proj;
	}

	/**
	 * True when p's projection falls within the edge's span; the distance from the edge is not
	 * checked.
	 */
	public boolean isClose(final Edge2D edge, final Point2D p) {
		return isClose(edge.getVector(), edge.getA(), edge.getB(), p);
	}

	public Point2D getClosest(final Line line, final Point2D p, final boolean round) {
		final Point2D[] points = line.getVertices();
		return getClosest( line.getVector(), points[0], points[1], p, round);
	}

	public Point2D getClosest(final Edge2D edge, final Point2D p, final boolean round) {
		final Point2D pa = edge.getA(), pb = edge.getB();

		return getClosest( edge.getVector(), pa, pb, p, round);
	}

	private Point2D getClosest(final Point2D a, final Point2D b, final Point2D p, final boolean round) {
		return getClosest(new Vector2D(a, b), a, b, p, round);
	}

	/**
	 * The projection parameter AB·AP / |AB|^2 must lie in 0..1, which is checked without dividing
	 * by comparing against |AB|^2.
	 */
	private boolean isClose(final Vector2D vab, final Point2D a, final Point2D b, final Point2D p) {
		ruVAP.setVector(a, p);
		final long vablen2 = vab.dot(vab);
		final long dVabVap = vab.dot(ruVAP);

		return (dVabVap < 0) ? false : (dVabVap <= vablen2);

	}

	/**
	 * Projects p onto segment AB. Before A gives A (or null without round), past B gives B (or
	 * null), otherwise A + AB*(AB·AP)/|AB|^2. Example: a = (0,0), b = (100,0), p = (30,40) gives
	 * 3000/10000 of AB, which is (30,0). Clamped results are a or b themselves, not copies.
	 */
	private Point2D getClosest(final Vector2D vab,
			                                 final Point2D a,
			                                 final Point2D b,
			                                 final Point2D p,
			                                 final boolean round) {
		ruVAP.setVector(a, p);
		final long vablen2 = vab.dot(vab);
		final long dVabVap = vab.dot(ruVAP);

		Point2D d;

		if (dVabVap < 0) {
			d = round ? a : null;
		} else if (dVabVap > vablen2) {
			d = round ? b : null;
		} else {
			// ruVAP is reused for the scaled vector once AP is no longer needed; mul_T runs before
			// div_T to keep precision in integer arithmetic.
			ruVAP.setVector(vab).mul_T( dVabVap ).div_T( vablen2 );
			d = a.add( ruVAP );
		}

		return d;

	}

	/**
	 * One slab of the slab test. It narrows [enter, exit] to the parameters where start + t*dir
	 * lies within [min, max], and reports a miss if the two windows do not overlap. With no motion
	 * the start must already lie inside, and the window is left alone.
	 */
	private boolean intersects(long start,
			                   long dir,
			                   long min,
			                   long max,
			                   final Fraction enter,
			                   final Fraction exit) {
		boolean hit;

		if( dir == 0 ) {
			hit = start >= min && start <= max;
		} else {

			// Example: start 0, dir 100, slab 20..50 gives 20/100 and 50/100, so the window
			// becomes [1/5, 1/2].
			tF0.setFraction( min-start, dir );
			tF1.setFraction( max-start, dir );

			// With a negative direction the max side is reached first. Swapping the two static
			// Fraction objects puts the earlier time in tF0, which is why those fields are not
			// final.
			if( tF0.greater( tF1 ) ) {
				final Fraction temp = tF0;
				tF0 = tF1;
				tF1 = temp;
			}

			if( tF0.greater( exit ) || tF1.lesser( enter ) ) {
				hit = false;
			} else {

				if( tF0.greater( enter ) ) {
					enter.setFraction( tF0.numerator, tF0.denominator);
				}

				if( tF1.lesser( exit ) ) {
					exit.setFraction( tF1.numerator, tF1.denominator);
				}

				hit = true;

			}
		}

		return hit;
	}

	// T: test, P: position
	public abstract boolean rayTIntersection(Shape s, Point2D  p, Vector2D dir);
	
	/**
	 * Position form of the ray query: implementations return the hit point rather than a yes/no.
	 */
	public abstract Point2D rayPIntersection(Shape s, Point2D p, Vector2D dir);

	public abstract Vector2D findCollisionLine(CollisionInfo ci);
	
	public abstract Point2D findCollisionPoint(CollisionInfo ci);
	
	public abstract boolean areCloseA(Shape shape1, Shape shape2);
	
	public abstract boolean areCloseL(Shape shape1, Shape shape2);
	
	public abstract CollisionInfo psCollides(Shape shape1, Shape shape2);
	 
	public abstract Vector2D[] responseCollision(CollisionInfo ci);
	
	public abstract long[] rayCollides(Shape s, Point2D p, Point2D target, Vector2D normal);
	
	/**
	 * Returns the squared length of the relative velocity's projection onto the collision line's
	 * normal, that is, how hard the shapes meet across the line.
	 */
	public long getCollisionImpact(Vector2D cline, Vector2D velocity1, Vector2D velocity2) {
		Vector2D normal = cline.normal();
		Vector2D vw = velocity1.sub(velocity2);
		Vector2D vf = normal.proj_T(vw);
		return vf.len2();
	}
	
	/**
	 * Linear interpolation from minForce to maxForce by impact/maxImpact, with maxImpact 0 giving
	 * 0. Impact is not capped, so values above maxImpact exceed maxForce. Example: forces 10..50,
	 * maxImpact 1000, impact 250 gives 20.
	 */
	public int getCollisionForce(long impact, int maxImpact, int minForce, int maxForce) {
		int f;

		if(maxImpact == 0){
			f = 0;
		}else{
			int dF = maxForce - minForce;
			f = minForce + (int)(dF * impact / maxImpact);
		}

		return f;
	}
	
	/**
	 * Same interpolation with the impact computed here and capped at maxImpact, so the result
	 * stays within minForce..maxForce. maxImpact must be nonzero because it divides directly.
	 */
	public int getCollisionForce(Vector2D cline, Vector2D velocity1, Vector2D velocity2, int maxImpact, int minForce, int maxForce) {
		Vector2D normal = cline.normal();
		Vector2D vw = velocity1.sub(velocity2);
		Vector2D vf = normal.proj_T(vw);
		long len2 = vf.len2();
		len2 = Math.min(len2, maxImpact);
		int dF = maxForce - minForce;
		int f = minForce + (int)(dF * len2 / maxImpact);
		return f;
	}

	protected Vector2D response(OOBB box, Vector2D cline, Point2D cpoint, Vector2D rv, int spin) {
		// Moves the box by a vector of length about 192 fixed-point units along the collision line
		// and returns that displacement.
		Vector2D offset = cline.mul(192L).div(cline.len());
		box.setCenter(box.getCenter().add(offset));
		int a1 = box.getAngle();

		// The heading follows the bounce velocity unless it is zero, in which case the box keeps
		// its angle.
		if(!rv.isZero()){
			a1 = rv.getAngle();
		}

		final int newSpeedF = (int)rv.len();
		final int oldSpeedF = box.getSpeedF();
		// The speed is rescaled by the ratio of the new to the old speedF, so 8 with speedF 400
		// and a new length of 200 becomes 4. A zero speed or zero old speedF takes the new length
		// directly. This is read before setSpeedF overwrites the old value.
		final int newSpeed = (box.getSpeed() == 0) ? newSpeedF : ((oldSpeedF==0) ? newSpeedF : box.getSpeed() * newSpeedF / oldSpeedF);
		
		box.setSpeedF(newSpeedF);
        box.setSpeed(newSpeed);
		box.setAngle(a1);
		box.setVelocity(newSpeedF);
		box.spin(spin);
		
		return offset;
	}

	/**
	 * Quarter-wave table with one entry per whole degree from 0 to 90; sin() mirrors it into the
	 * other quadrants.
	 */
	private static final int[] sin = {
			0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962,
			18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
			32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695,
			45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963,
			55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966,
			62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287,
			65376, 65446, 65496, 65526, 65536
	};
	
	/**
	 * Shared output of discretizeLine, cleared at the start of every call.
	 */
	private static final Vector result = new Vector();

	/**
	 * Holds the int[2] cell pairs for discretizeLine; it is filled by initDiscretization during
	 * class initialization and reset at the start of every discretizeLine call.
	 */
	private static final ObjectPool poolPoints = new ObjectPool(100);

	private static final int AMAX = 1, AMIN = 0;
	
	/**
	 * Per-engine output of the bounce helpers, returned by reference.
	 */
	private final Vector2D[] bounceVectors;
	private final Vector2D zeroVector;
	
	/**
	 * Segment p..p+dir against a box given as rect[0] = min corner and rect[1] = max corner. The y
	 * slab is tested only if x hits, and both narrow the static tEnter and tExit.
	 */
	public boolean intersectsT(final Point2D p, final Vector2D dir, final Point2D[] rect) {
		final Point2D min = rect[0], max = rect[1];
		tEnter.setFraction(0L);
		tExit.setFraction(1L);

		return (!intersects(p.x, dir.x, min.x, max.x, tEnter, tExit)) ? false : intersects(p.y, dir.y, min.y, max.y, tEnter, tExit);
	}

	/**
	 * Segment-segment intersection. With w = p1 - p2 and cp = v2 × v1, the parameter on v1 is (w ×
	 * v2)/cp and on v2 it is (w × v1)/cp. Both must have cp's sign and a magnitude no larger than
	 * |cp|. Parallel segments (cp = 0) give null.
	 */
	public Point2D intersectsP(final Point2D p1, final Vector2D v1, final Point2D p2, final Vector2D v2) {
		vIntTmp1.setVector(p2, p1);

		final long cp = v2.cross(v1);

		Point2D d1;

		if( cp == 0 ){
			d1 = null;
		}else{
			final int sgncp = sgn(cp);
			final long t1 = vIntTmp1.cross(v2);
			final int ps1 = sgn(t1) * sgncp;
			final long u1 = vIntTmp1.cross(v1);
			final int ps2 = sgn(u1) * sgncp;
			final long acp = abs(cp);

			final long at1 = abs(t1);
			final long au1 = abs(u1);

			if(ps1>0 && at1<=acp && ps2>0 && au1<=acp){
				vIntTmp2.setVector(v2);
				vIntTmp2.mul_T(au1).div_T(acp);
				// The point is built from the second segment as p2 + v2 * |u1| / |cp|.
				d1 = p2.add(vIntTmp2);
			}else d1 = null;
		}

		return d1;
	}

	/**
	 * Boolean form of the segment test with w = p2 - p1 and cp = v1 × v2; the same sign and
	 * magnitude rules apply, and parallel segments report no hit.
	 */
	protected boolean intersectsT(final Point2D p1, final Vector2D v1, final Point2D p2, final Vector2D v2) {

		vIntTmp1.setVector(p1, p2);

		final long cp = v1.cross(v2);

		boolean hit;

		if( cp == 0L ) {
			hit = false;
		} else {

			long t1 = vIntTmp1.cross(v2);
			int ps1 = sgn(t1) * sgn(cp);
			long u1 = vIntTmp1.cross(v1);
			int ps2 = sgn(u1) * sgn(cp);
			long acp = abs(cp);

			long at1 = abs(t1);
			long au1 = abs(u1);

			hit = (ps1>0 && at1<=acp && ps2>0 && au1<=acp);

		}

		return hit;
	}

	/**
	 * True when the sphere's center is not behind p and the forward line along dir passes within
	 * the radius. The distance along dir is not limited to dir's length.
	 */
	protected boolean intersectsT(final Point2D p, final Vector2D dir, final Sphere sphere) {
		final Vector2D vDiff = vIntTmp1;
		vDiff.setVector(p, sphere.getCenter());

		boolean hit;

		if(dir.dot(vDiff) < 0){
			hit = false;
		}else{
			final Vector2D vProj = dir.proj_T(vDiff);
			final Point2D pRef = pIntTmp;
			pRef.setPoint(p).add_T(vProj);

			int radius = sphere.getRadius() << SHIFT;
			long dref2 = pRef.dist2(sphere.getCenter());
			long radius2 = Engine.square(radius);

			hit = (dref2<=radius2);
		}

		return hit;

	}

	/**
	 * Ray against sphere entry point; it uses the same steps as the private ray-circle pCollides
	 * but keeps vDiff in static scratch.
	 */
	protected Point2D intersectsP(final Point2D p, final Vector2D dir, final Sphere sphere) {
		final Vector2D vDiff = vIntTmp1;
		vDiff.setVector(p, sphere.getCenter());

		Point2D pRef;

		if(dir.dot(vDiff) < 0){
			pRef = null;
		}else{
			Vector2D vProj = dir.proj_T(vDiff);
			pRef = p.add(vProj);

			int radius = sphere.getRadius() << SHIFT;
			long dref2 = pRef.dist2(sphere.getCenter());
			long radius2 = Engine.square(radius);

			if(dref2>radius2){
				pRef = null;
			}else if(dref2!=radius2){
				// Inicializacion de valores
				long off2 = radius2 - dref2;
				long off = Engine.sqrt(off2);
				long total = vProj.len();
				long rest = total - off;

				// The entry point lies |proj| - sqrt(r^2 - d^2) along dir; a point farther than
				// dir's own length gives null.
				Vector2D vResult = dir.mul(rest).div(dir.len());
				pRef = (vResult.len2() > dir.len2()) ? null : p.add(vResult);
			}
		}

		return pRef;

	}

	static {
		// Runs after poolPoints is created because static initializers execute in textual order.
		initDiscretization();
	}

	/**
	 * Static scratch buffers shared by all engines: the projection helpers, min/max helpers,
	 * closest-point helpers and slab tests write into these, so the results they leave are
	 * overwritten by the next call.
	 */
	private static final int[][] ruMinMax1 = new int[2][2], ruMinMax2 = new int[2][2];
	private static final long[] ruArray4_1 = new long[4], ruArray4_2 = new long[4];
	private static final long[] ruArray2_1 = new long[2];
	private final static int[] ruInd1 = new int[2];
	private final static int[] ruInd2 = new int[2];
	private static final Vector2D tmpVector = new Vector2D(), tmpVector2 = new Vector2D(),
			                      tmpVector3 = new Vector2D(),
			                      tmpVector4 = new Vector2D();
	private static final Point2D tmpPoint = new Point2D();

	// PROJECTION
	// SPHERE
	private static final Point2D ruProjPoints[] = new Point2D[2];

	static {
		// The two sphere projection points are allocated once here and refilled by every
		// projectSphere_OUT call.
		ruProjPoints[0] = new Point2D();
		ruProjPoints[1] = new Point2D();
	}

	/**
	 * Scratch closest-approach point for the boolean ray-sphere test.
	 */
	private static final Point2D pIntTmp = new Point2D();

	// collision point candidates
	private static final Point2D[] ruCandidates = new Point2D[4];

	// AP-AB case
	private static final Vector2D ruVAP = new Vector2D(), vIntTmp1 = new Vector2D(), vIntTmp2 = new Vector2D();

	// Fraction
	private static Fraction tF0 = new Fraction(), tF1 = new Fraction();
	/**
	 * Entry and exit window for findIntersection and intersectsT, reset to [0,1] at the start of
	 * each of those calls.
	 */
	private static final Fraction tEnter = new Fraction(), tExit = new Fraction();
}
