/*
 * Holds a tire's position and a steering angle that turnLeft and turnRight move by a step, clamped
 * to plus or minus the maximum deflection.
 */
package com.lannolor.deathrace;

import com.lannolor.physics2d.Vector2D;

public class Tire {

	private Vector2D _vpos;

	/**
	 * Steering angle of the tire, limited by the maximum deflection.
	 */
	private int _angleTire;

	private int _angleCar;

	private int _angleResultant;

	private int _maxDeflection;

	
	public Tire(Vector2D pos) {
		_vpos = pos;
		_vpos.base();
		this.reset();
	}

	public void reset() {
		_angleTire = 0;
		_angleCar = 0;
		_angleResultant = 0;
	}

	public int getAngle() {
		return _angleTire;
	}

	public void setMaxDeflection(int angle) {
		_maxDeflection = angle;
	}

	public void setNeutral() {
		_angleTire = 0;
	}
	
	public void turnLeft(int step) {
		// With a maximum of 30 and an angle of 25, turnLeft(10) gives 30. Until setMaxDeflection
		// is called the limit is 0, so any positive step leaves the angle at 0.
		_angleTire = Math.min(_angleTire + step, _maxDeflection);
	}

	public void turnRight(int step) {
		_angleTire = Math.max(_angleTire - step, -_maxDeflection);
	}
}
