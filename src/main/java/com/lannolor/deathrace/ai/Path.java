/*
 * Models a closed route as a ring of PathSegments, where stepping past either end of the array
 * wraps around, and locates points on it. Lookups snap a point to a segment through the shared
 * OOBB/line engine, and an endpoint result is recognised by object identity with the segment's
 * nodes. advance walks a distance forward across segments, and project searches a limited number
 * of segments ahead. Both copy the segment they finish on into the caller's refEdge.
 */
package com.lannolor.deathrace.ai;

import com.lannolor.physics2d.Edge2D;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Engine_OOBB_Edge;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

public class Path {

	private final static Engine_OOBB_Edge	engineEdge	= (Engine_OOBB_Edge) Engine.getInstance( Engine.COLLISION_OOBB_LINE );

	/**
	 * Scratch vector that each advance call overwrites.
	 */
	private final Vector2D tmpVector1 = new Vector2D();
	private final int				_id;
	private final PathSegment[]		_segments;

	public Path( int id, PathSegment[] segments ) {
		_id = id;
		_segments = segments;
	}

	public int getId() {
		return _id;
	}
	
	public PathSegment[] getSegments() {
		return _segments;
	}
	
	public PathSegment getSegment( int index ) {
		return _segments[ index ];
	}
	
	/**
	 * Wraps below zero to the last index, so prev(0) with 5 segments gives 4.
	 */
	private int prev( int index ) {
		index = index - 1;
		if ( index < 0 )
			index += _segments.length;
		return index;
	}
	
	private int next( int index ) {
		index = index + 1;
		if ( index > _segments.length - 1 )
			index -= _segments.length;
		return index;
	}
	
	public int findSegment( int x, int y ) {
		return findSegment( new Point2D( x, y ) );
	}
	
	public int findSegment( Point2D p ) {
		int	index = 0;
		long dist = Long.MAX_VALUE;
		Point2D last = null;
		for (  int i = 0; i < _segments.length; ++i ) {
			PathSegment ps = _segments[ i ];
			Point2D cp = getClosest( p, ps, true );
			// An endpoint hit only competes if it is the first endpoint seen or the very same
			// object as the previous endpoint hit.
			if ( ps.testStartNode( cp ) || ps.testEndNode( cp) ) {
				if ( last == null || cp == last ) {
					long d = p.dist2( cp );
					if ( d < dist ) {
						dist = d;
						index = i;
					}
				}
				last = cp;
				continue;
			}

			long d = p.dist2( cp );
			if ( d < dist ) {
				dist = d;
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Keeps active unless p's closest point is active's end node; it then moves on only if the
	 * next segment gives a non-null unrounded closest point.
	 */
	public int findSegment( Point2D p, int active ) {
		PathSegment 	active_ps = _segments[ active ];	
		Point2D			active_cp = getClosest( p, _segments[ active ], true );
		if ( !active_ps.testEndNode( active_cp ) )
			return active;
		int				next = next( active );
		Point2D			back_cp = getClosest( p, _segments[ next ], false );
		if ( back_cp == null )
			return active;
		return next;
	}

	/**
	 * Moves p forward by distance; when this segment's remainder runs out, it jumps to the next
	 * segment's start and subtracts what was covered. For example, 50 with 30 left on this segment
	 * lands 20 along the next one.
	 */
	public Point2D advance( Point2D p, int segid, long distance, Edge2D refEdge ) {
		while( distance >= 0 ) {
			final PathSegment pathSegment = _segments[ segid ];
			
			refEdge.copy( pathSegment.getSegment() );
			
			long dist = pathSegment.getDist( p, false );
			if ( dist > distance ) {
				Vector2D v = pathSegment.getSegment().getVector();
				tmpVector1.setVector( v );
				// Rescales the segment vector to length distance.
				tmpVector1.mul( distance ).div( v.len() );
				p = p.add( tmpVector1 );
				break;
			}

			segid = next( segid );

			p =_segments[ segid ].getSegment().getA();

			distance -= dist;
		}
		return p;
	}
	
	/**
	 * The point of the segments nearest p.
	 */
	public Point2D project( Point2D p, PathSegment[] segments ) {
		Point2D	nearest = null;
		long dist = Long.MAX_VALUE;
		for (  int i = 0; i < segments.length; ++i ) {
			Point2D point = getClosest( p, segments[ i ], true );
			long d = p.dist2( point );
			if ( nearest == null || d < dist ) {
				dist = d;
				nearest = point;
			}
		}
		return nearest;
	}

	/**
	 * Walks at most visibility segments from segid and returns the first closest point that is not
	 * an endpoint. An endpoint moves the search on unless it repeats the previous one or the limit
	 * is reached, and a non-positive visibility throws.
	 */
	public Point2D project( Point2D p, int segid, int visibility, Edge2D refEdge ) {
		Point2D 	last = null;
		int			index = segid;
		for (  int i = 0; i < visibility; ++i ) {
			Point2D	point = getClosest( p, _segments[ index ], true );
			Edge2D	current = _segments[ index ].getSegment();
			
			refEdge.copy( current );
			
			if ( point == current.getA() || point == current.getB() ) {
				if ( point == last )
					return point;
				if ( i == visibility - 1)
					return point;
				index = next( index );
				last = point;
				continue;
			}
			
			return point;
		}
		throw new IllegalStateException( "Point-On-Path not found" );
	}

	private Point2D getClosest( Point2D p, PathSegment segment, boolean round ) {
		Edge2D	edge = segment.getSegment();
		return engineEdge.getClosest( edge, p, round );
	}
	
	public void draw( Graphics g ) {
		g.setColor( 0xffffffff );
		for ( int i = 0; i < _segments.length; ++i ) {
			PathSegment ps = _segments[ i ];
			Point2D p1 = ps.getSegment().getA();
			Point2D p2 = ps.getSegment().getB();
			g.drawLine( p1.getX(), p1.getY(), p2.getX(), p2.getY() );
		}
	}

}
