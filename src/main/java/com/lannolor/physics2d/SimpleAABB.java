/*
 * Lightweight axis-aligned box. create reuses one static instance and overwrites its fields, so
 * every returned AABB is the same object and later calls change earlier results. Only center,
 * dimension and velocity are stored, and min and max take the extents from them. The other getters
 * return zero or null, and the int setters do nothing.
 */
package com.lannolor.physics2d;

public class SimpleAABB implements AABB{
	
	private static SimpleAABB _box;
	private static final Vector2D _vZero=new Vector2D();
	public Point2D center;
	public Vector2D dimension;
	public Vector2D velocity;
	
	private SimpleAABB(Point2D center, Vector2D dimension, Vector2D velocity){
		this.center=center;
		this.dimension=dimension;
		this.velocity=velocity;
	}
	
	public static AABB create(Point2D center, Vector2D dimension){
		return create(center,dimension,_vZero);
	}
	
	
	public static AABB create(Point2D center, int width, int height){
		return create(center,width,height,_vZero);
	}
	
	/**
	 * The passed center, dimension and velocity are stored by reference, so later changes to those
	 * objects show through the box.
	 */
	public static AABB create(Point2D center, Vector2D dimension, Vector2D velocity){
		if(_box==null){
			_box=new SimpleAABB(center,dimension,velocity);
		}else{
			_box.center=center;
			_box.dimension=dimension;
			_box.velocity=velocity;
		}
		return _box;
	}
	
	public static AABB create(Point2D center, int width, int height, Vector2D velocity){
		if(_box==null){
			// Width and height are whole units shifted into the extended scale, so they match the
			// center coordinates.
			_box=new SimpleAABB(center,new Vector2D(width<<Engine.SHIFT,height<<Engine.SHIFT),velocity);
		}else{
			_box.center=center;
			_box.dimension=new Vector2D(width<<Engine.SHIFT,height<<Engine.SHIFT);
			_box.velocity=velocity;
		}
		return _box;
	}

	@Override
	public int getID(){
		return AABB.SHAPE_AABB;
	}

	@Override
	public void setVelocity(Vector2D v){
		velocity=v;
	}
	
	@Override
	public void setVelocity(int velocity) { } 

	@Override
	public void setCenter(Point2D p){
		center=p;
	}

	@Override
	public void setSpeed(int speed){ }

	@Override
	public void setSpeedF(int speedF){ }
	
	@Override
	public Vector2D getVelocity(){
		return velocity;
	}

	@Override
	public int getElasticity(){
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
	public int getMass(){
		return 0;
	}

	@Override
	public Point2D getCenter(){
		return center;
	}
	
	@Override
	public Vector2D getDimension(){
		return dimension;
	}

	public Vector2D[] getVectors(){
		return null;
	}
	
	@Override
	public Point2D[] getVertices(int area){
		return null;
	}

	@Override
	public Point2D[] getVertices(){
		return null;
	}

	@Override
	public Point2D[] getFraming(boolean includeVelocity){
		return null;
	}

	@Override
	public long min(int dim){
		long result;
		// DIMENSION_Y selects the y axis; any other value is treated as x.
		switch(dim){
			case DIMENSION_Y:
				// Example: center.y 100 and dimension.y 40 give 80. Integer division drops the
				// remainder of an odd dimension.
				result=center.y-dimension.y/2;
				break;
			default:
				result=center.x-dimension.x/2;
		}
		return result;
	}

	@Override
	public long max(int dim){
		long result;
		switch(dim){
			case DIMENSION_Y:
				result=center.y+dimension.y/2;
				break;
			default:
				result=center.x+dimension.x/2;
		}
		return result;
	}
}
