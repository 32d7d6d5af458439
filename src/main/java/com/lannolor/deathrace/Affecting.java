package com.lannolor.deathrace;

/**
 * Interface for class affected by equipment items
 *
 */
public interface Affecting{

	public static final int SPEED = 0;

	/**
	 * Index of the acceleration statistic passed as stat to contact().
	 */
	public static final int ACCEL = 1;

	public static final int FRICTION= 2;

	public static final int HANDLING = 3;

	public static final int SKID = 4;

	/**
	 * Do contact with
	 *
	 * @param type type of contact
	 * @param stat statistic affected
	 * @param change change of statistic
	 * @param time time of change
	 */
	public int[] contact(int type,int stat, int change, int time);
}
