package com.lannolor.physics2d;

/**
 * Defines the resulting data from a collision between 2 shapes
 *
 */
public class CollisionInfo
{
	/** Mode in which the collision was detected, i.e., static (ST/TS), paralell (PD/DP) and
	 *  dynamic (DD) */
	public int cmode;
	/** time of impact */
	public Fraction time;
	/** colliding shape 1 */
	public Shape s1;
	/** colliding shape 2*/
	public Shape s2;
	/** collision point */
	public Point2D cp;
	/** collision line */
	public Vector2D cline;
	/** Collision indexes for shape 1 */
	public int[] ind1;
	/** Collision indexes for shape 2 */
	public int[] ind2;
	
	/**
	 * Every field starts cleared by reset, so cmode is -1 and all references null until a detector
	 * fills them.
	 */
	public CollisionInfo()
	{
		reset();
	}
	
	public CollisionInfo(Fraction time)
	{
		this();
		this.time = time;
	}
	
	public CollisionInfo(Fraction time, int[] ind1, int[] ind2)
	{
		this();
		this.time = time;
		this.ind1 = ind1;
		this.ind2 = ind2;
	}
	
	/**
	 * Shallow copy: the time, shapes, points and index arrays stay shared with ci.
	 */
	public CollisionInfo(CollisionInfo ci)
	{
		this();
		setData(ci);
	}
	
	/**
	 * Reset the CollisionInfo data
	 */
	public void reset()
	{
		// A cmode of -1 marks an info that holds no detected collision.
		cmode = -1;
		time = null;
		s1 = null;
		s2 = null;
		cp = null;
		cline = null;
		ind1 = null;
		ind2 = null;
	}
	
	/**
	 * Set the data of {@code ci} as the current CollisionInfo
	 * @param ci
	 */
	public void setData(CollisionInfo ci)
	{
		// References are copied rather than cloned, so a later change to ci's arrays shows up here
		// too.
		this.cmode = ci.cmode;
		this.time = ci.time;
		this.s1 = ci.s1;
		this.s2 = ci.s2;
		this.cp = ci.cp;
		this.cline = ci.cline;
		this.ind1 = ci.ind1;
		this.ind2 = ci.ind2;
	}
}
