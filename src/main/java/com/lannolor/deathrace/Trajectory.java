/*
 * Builds a four-corner band around the segment from start to end, then fills it in one color as
 * two triangles.
 */
package com.lannolor.deathrace;

import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

public class Trajectory {

	private Point2D[] _points;

	private int _color;

	
	public Trajectory(Point2D start, Point2D end, int color) {
		_color = color;
		_points = this.createRay(start, end);
	}

	private Point2D[] createRay(Point2D start, Point2D end) {
		Point2D[] points = new Point2D[4];
		Vector2D middle = new Vector2D(start, end);
		
		Vector2D side = middle.normal();
		// Multiplies the normal by 64 and divides by its own length, so the corners sit 64 length
		// units to either side of both end points.
		Vector2D len = side.mul(64L).div(side.len());
		
		points[0] = start.sub(len);
		points[1] = start.add(len);
		points[2] = end.add(len);
		points[3] = end.sub(len);
		
		return points;
	}
	
	public void draw(Graphics g) {
		g.setColor(_color);
		// Triangles 0-3-1 and 3-1-2 share the diagonal from corner 3 to corner 1, so together they
		// cover the whole quad.
		g.fillTriangle(_points[0].getX(), _points[0].getY(), _points[3].getX(), _points[3].getY(), _points[1].getX(), _points[1].getY());
		g.fillTriangle(_points[3].getX(), _points[3].getY(), _points[1].getX(), _points[1].getY(), _points[2].getX(), _points[2].getY());
	}
}
