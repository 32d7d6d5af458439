/*
 * Oriented box built from a center, dimension and angle; calcVertices turns these into four corner
 * points once, when the box is built. create reuses one static instance and recomputes its
 * vertices each time. createNew returns a separate box that also gets a square framing around its
 * circumscribed circle. Most other getters return zero, null or a shared zero velocity, and every
 * setter leaves the box unchanged.
 */
package com.lannolor.physics2d;

public class SimpleOOBB implements OOBB{
	
	private static SimpleOOBB _box;
	private static final Vector2D VELOCITY=new Vector2D();
	private Point2D[] framing;
	private Point2D[] vertices;
	private Point2D center;
	private Vector2D dimension;
	private int angle;
	
	private SimpleOOBB(Point2D center, Vector2D dimension, int angle){
		this.center=center;
		this.dimension=dimension;
		this.angle=angle;
	}
	
	public static OOBB create(Point2D center, Vector2D dimension, int angle){
		if(_box==null){
			_box=new SimpleOOBB(center,dimension,angle);
		}else{
			_box.center=center;
			_box.dimension=dimension;
			_box.angle=angle;
		}
		// Vertices are recomputed on each call, even when the instance is reused; framing is
		// filled only by createNew.
		_box.vertices=calcVertices(center,dimension,angle);
		return _box;
	}
	
	public static OOBB createNew(Point2D center, Vector2D dimension, int angle){
		SimpleOOBB box=new SimpleOOBB(center,dimension,angle);
		box.vertices=calcVertices(center,dimension,angle);
		// The distance from the center to a corner is half the diagonal, so the square framing of
		// side 2*radius covers the box at any angle.
		long radius=new Vector2D(center,box.vertices[0]).len();
		box.framing=makeFraming(center,radius);
		return box;
	}
	
	private static Point2D[] makeFraming(Point2D center, long radius){
		Point2D[] framing=new Point2D[2];
		framing[0]=new Point2D();
		framing[0].x=center.x-radius;
		framing[0].y=center.y-radius;
		framing[1]=new Point2D();
		framing[1].x=center.x+radius;
		framing[1].y=center.y+radius;
		return framing;
	}
	
	private static Point2D[] calcVertices(Point2D center, Vector2D dimension, int angle){
		long width=dimension.x;
		long height=dimension.y;
		// Corner offsets take x from height and y from width; width 4 and height 2 give (1,-2),
		// (-1,-2), (-1,2) and (1,2). They are rotated by angle and then added to the center.
		Vector2D vectors[]=new Vector2D[]{
			new Vector2D(height/2,-width/2),
			new Vector2D(-height/2,-width/2),
			new Vector2D(-height/2,width/2),
			new Vector2D(height/2,width/2)
			};
			vectors[0].base();
			vectors[1].base();
			vectors[2].base();
			vectors[3].base();
			Vector2D vectors1[]=rotate(vectors,angle);
			Point2D points[]=new Point2D[4];
			for(int i=0;i<4;i++){
				points[i]=center.add(vectors1[i]);
			}
			return points;
	}
	
	private static Vector2D[] rotate(Vector2D vectors[], int angle){
		Vector2D rotated[]=new Vector2D[vectors.length];
		for(int i=0;i<vectors.length;i++){
			rotated[i]=vectors[i].rotate(angle);
		}
		return rotated;
	}
	
	@Override
	public int getID(){
		return OOBB.SHAPE_OOBB;
	}

	@Override
	public int getAngle(){
		return angle;
	}

	@Override
	public Vector2D getDirection(){
		return null;
	}

	@Override
	public Point2D[] getFraming(boolean includeVelocity){
		return framing;
	}

	@Override
	public long getHalfDiagonal(){
		return 0;
	}

	@Override
	public long getInertia(){
		return 0;
	}

	@Override
	public Vector2D getDimension(){
		return dimension;
	}

	@Override
	public Point2D[] getVertices(boolean currentAngle){
		return vertices;
	}

	@Override
	public void setAngle(int angle){
		
	}

	@Override
	public void spin(int angle){
		
	}

	@Override
	public Point2D getCenter(){
		return center;
	}

	@Override
	public int getMass(){
		return 0;
	}

	@Override
	public int getSpeed(){
		return 0;
	}

	@Override
	public int getSpeedF(){
		return 0;
	}

	@Override
	public Vector2D getVelocity(){
		// Every box returns this same static vector.
		return VELOCITY;
	}

	@Override
	public int getElasticity(){
		return 0;
	}

	@Override
	public void setCenter(Point2D p){
		
	}

	@Override
	public void setSpeed(int speed){
		
	}

	@Override
	public void setSpeedF(int speedF){
		
	}

	@Override
	public void setVelocity(Vector2D v){
		
	}

	@Override
	public void setVelocity(int velocity){
		
	}
}
