package com.lannolor.physics2d;

/**
 *  AABB: Axis-Aligned Bounding Box
 */
public interface AABB extends Shape
{
	/**
	 * Indexes accepted by getVertices(int); the order of the areas is arbitrary.
	 */
	public final static int AREA0 = 0;
	public final static int AREA1 = 1;
	public final static int AREA2 = 2;
	public final static int AREA3 = 3;
	public final static int AREA4 = 4;
	public final static int AREA5 = 5;
	public final static int AREA6 = 6;
	public final static int AREA7 = 7;
	
	/**
	 * Values passed to min and max to pick the axis.
	 */
	public final static int DIMENSION_X = 0;
	public final static int DIMENSION_Y = 1;
		
	/**
	 * Get the minimum coordinate for the given dimension
	 * @param dimension
	 * @return
	 */
	public long min(int dimension);
	
	/**
	 * Get the maximum coordinate for the given dimension
	 * @param dimension
	 * @return
	 */
	public long max(int dimension);
	
	/**
	 * Get the dimension of the AABB
	 * @return
	 */
	public Vector2D getDimension();
	
	/**
	 * Get the vertices of the AABB
	 * @return
	 */
	public Point2D[] getVertices();
	
	/**
	 * Get the vertices of a given collision area.
	 * Areas have an arbitrary order.
	 * @param area
	 * @return
	 */
	public Point2D[] getVertices(int area);
}
