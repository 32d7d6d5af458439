/*
 * Oriented box shape: angle, dimension, inertia, direction, vertices at the current angle, and
 * elasticity defaults.
 */
package com.lannolor.physics2d;

public interface OOBB extends Shape{
	int AXES=2;
	int DEFAULT_DYNAMIC_ELASTICITY=65;
	int DEFAULT_STATIC_ELASTICITY =5;
	long getInertia();
	int getAngle();
	Vector2D getDimension();
	void spin(int angle);
	void setAngle(int angle);
	Point2D[] getVertices(boolean currentAngle);
	Vector2D getDirection();
	long getHalfDiagonal();
}
