/*
 * Round shape given by its integer radius; one separating axis.
 */
package com.lannolor.physics2d;

public interface Sphere extends Shape{
	
	int AXES=1;
	int DEFAULT_ELASTICITY=15;
	
	int getRadius();

}
