/*
 * Package-private sphere used for temporary shapes. create reuses one static instance and
 * overwrites its fields, so later calls change spheres returned earlier. The radius is an int in
 * whole units, which Engine code shifts before comparing it with extended coordinates. Most
 * getters return zero or null.
 */
package com.lannolor.physics2d;

class SimpleSphere implements Sphere{
	
	private static SimpleSphere _sphere;
	private static final Vector2D _vZero=new Vector2D();
	public Point2D center;
	public Vector2D velocity;
	public int radius;

	private SimpleSphere(Point2D center, int radius, Vector2D velocity){
		this.center=center;
		this.radius=radius;
		this.velocity=velocity;
	}

	public static Sphere create(Point2D center, int radius){
		return create(center,radius,_vZero);
	}
	
	public static Sphere create(Point2D center, int radius, Vector2D velocity){
		if(_sphere==null){
			_sphere=new SimpleSphere(center,radius,velocity);
		}else{
			_sphere.center=center;
			_sphere.radius=radius;
			_sphere.velocity=velocity;
		}
		return _sphere;
	}

	public void setID(int shape){
		
	}
	
	@Override
	public int getID(){
		return Sphere.SHAPE_SPHERE;
	}
	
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
	public int getRadius(){
		return radius;
	}

	@Override
	public Point2D getCenter(){
		return center;
	}

	@Override
	public Point2D[] getFraming(boolean includeVelocity){
		return null;
	}

	@Override
	public void setCenter(Point2D p){
		center=p;
	}

	@Override
	public void setVelocity(Vector2D v){
		velocity=v;
	}
	
	@Override
	public void setVelocity(int velocity) { }

	@Override
	public void setSpeed(int speed){ }

	@Override
	public void setSpeedF(int speedF){ }
	
	public void move(){
		// center.add returns a new point, so holders of the old center object keep the old
		// position.
		this.center=center.add(velocity);
	}
}
