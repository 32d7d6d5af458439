/*
 * Wraps one straight piece of a path as an edge, caching its length and carrying a PathInfo; the
 * node tests compare points by identity.
 */
package com.lannolor.deathrace.ai;

import com.lannolor.physics2d.Edge2D;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Point2D;

public class PathSegment {

	private final Edge2D		_segment;
	private final PathInfo		_info;
	/**
	 * Length of the edge, computed once at construction.
	 */
	private final long			_dist;

	public PathSegment( Point2D p1, Point2D p2, PathInfo info ) {
		_segment = new Edge2D( p1, p2 );
		_info = info;
		_dist = _segment.getVector().len();
	}
	
	/**
	 * Squared distance from point to the start node when start is true, otherwise to the end node.
	 */
	public long getDist2( Point2D point, boolean start ) {
		return ( start ) ? point.dist2( _segment.getA() ) : point.dist2( _segment.getB() );
	}

	public long getDist2( Point2D point ) {
		return point.dist2( _segment.getA() );
	}
	
	public long getDist() {
		return _dist;
	}
	
	public long getDist( Point2D point, boolean start ) {
		return Engine.sqrt( getDist2( point, start ) );
	}

	public Edge2D getSegment() {
		return _segment;
	}
	
	public boolean testStartNode( Point2D p ) {
		return p == _segment.getA();
	}

	public boolean testEndNode( Point2D p ) {
		return p == _segment.getB();
	}
	
	public PathInfo getInfo() {
		return _info;
	}

}
