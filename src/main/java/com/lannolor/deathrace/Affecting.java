package com.lannolor.deathrace;

/**
 * Interface for class affected by equipment items
 *
 */
public interface Affecting{

	public static final int SPEED = 0;

	/**
	 * Index of the acceleration among the values passed to and returned by contact().
	 */
	public static final int ACCEL = 1;

	public static final int FRICTION= 2;

	public static final int HANDLING = 3;

	public static final int SKID = 4;

	/**
	 * Do contact with
	 *
	 * @param speed maximum speed
	 * @param accel acceleration
	 * @param friction friction
	 * @param handling handling
	 */
	public int[] contact(int speed,int accel, int friction, int handling);
}
