/*
 * Stores a segment as two endpoints plus the vector from the first to the second; each constructor
 * sets all three.
 */
package com.lannolor.physics2d;

public class Edge2D 
{
	private Point2D _p1;
	private Point2D _p2;
	private Vector2D _v;
	
	public Edge2D()
	{
		_p1 = new Point2D();
		_p2 = new Point2D();
		_v = new Vector2D();
	}
	
	public Edge2D(Point2D p1, Point2D p2)
	{
		_p1 = p1;
		_p2 = p2;
		_v = new Vector2D(p1, p2);
	}
	
	public Edge2D(Point2D p, Vector2D v)
	{
		_p1 = p;
		_p2 = p.add(v);
		_v = v;
	}
	
	/**
	 * Copies references, so both edges then share the same point and vector objects.
	 */
	public void copy(Edge2D edge)
	{
		_p1 = edge._p1;
		_p2 = edge._p2;
		_v = edge._v;
	}
	
	public Point2D getA() {
		return _p1;
	}
	
	public Point2D getB() {
		return _p2;
	}
	
	public Vector2D getVector() {
		return _v;
	}
}
