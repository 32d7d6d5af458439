/*
 * Common contract for collidable shapes: velocity, speed, mass, elasticity, center and framing. It
 * includes numeric IDs for each kind of shape and a shared zero vector.
 */
package com.lannolor.physics2d;

public interface Shape{

	int SHAPE_OOBB=1;
	int SHAPE_AABB=2;
	int SHAPE_LINE=3;
	int SHAPE_SPHERE=4;
	
	int MASS_SOLID=99999;
	public static final Vector2D VZERO=new Vector2D();

	Vector2D getVelocity();
	int getElasticity();
	int getSpeed();
	int getSpeedF();
	int getMass();
	Point2D getCenter();
	Point2D[] getFraming(boolean includeVelocity);
	int getID();
	void setCenter(Point2D p);
	void setVelocity(Vector2D v);
	void setVelocity(int velocity);
	void setSpeed(int speed);
	void setSpeedF(int speedF);
}
