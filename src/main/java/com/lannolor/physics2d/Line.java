/*
 * Shape interface for a line with its vertices and direction vector.
 */
package com.lannolor.physics2d;

public interface Line extends Shape{
	
	int AXES=1;

	Point2D[] getVertices();

	Vector2D getVector();
}
