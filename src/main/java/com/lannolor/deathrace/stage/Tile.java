/*
 * Represents one rectangular piece of the track: it keeps its sprite and bounds, decides whether a
 * point lies on road or off-road surface, registers itself in grid nodes and paints itself on
 * request. Lane shapes come from static tables keyed by tile id and rotation, so the order of
 * calls matters: initLanes, then addLeftPoints and addRightPoints, then setLeftLane and
 * setRightLane on each tile. checkSurface and findClosest then work on the edges built from those
 * tables. setPaths must come before addPathSegment, and a draw(int, int, int, int) request must
 * come before draw(Graphics) will paint.
 */
package com.lannolor.deathrace.stage;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.ai.PathSegment;
import com.lannolor.physics2d.Edge2D;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Engine_OOBB_OOBB;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Tile {

	/**
	 * Maps a Byte tile id to a four-slot Point2D[][] indexed by rotation, with points relative to
	 * the tile origin.
	 */
	private final static Hashtable LEFT_POINTS = new Hashtable(10);

	private final static Hashtable RIGHT_POINTS = new Hashtable(10);

	private final static Engine_OOBB_OOBB engineOOBB = (Engine_OOBB_OOBB)Engine.getInstance(Engine.COLLISION_OOBB_OOBB);

	/**
	 * A scratch vector shared by all tiles and reused by checkSide, so no vector is allocated per
	 * query.
	 */
	private final static Vector2D tmpVector = new Vector2D();

	private Checkpoint _checkpoint;

	private boolean _drawRequest;

	private Point2D[] _endPoints;

	private int _id;

	private Sprite _image;

	private int _x1;

	private int _y1;

	private int _x2;

	private int _y2;

	private Surface _primarySurface;

	private Surface _secondarySurface;

	private Edge2D[] _leftLane;

	private Edge2D[] _rightLane;

	private Vector[] _segments;


	/**
	 * Bounds are stored as corners, so the width is _x2-_x1; a tile at 100 with width 40 gets _x2
	 * = 140.
	 */
	public Tile(Sprite img, int x, int y, int width, int height, Surface primary, Surface secondary) {
		_image = img;
		_x1 = x;
		_y1 = y;
		_x2 = x+width;
		_y2 = y+height;
		_primarySurface = primary;
		_secondarySurface = secondary;
		_leftLane = null;
		_rightLane = null;
		_segments = null;
	}

	/**
	 * The id, checkpoint, end points and path segments are not carried over from the source tile.
	 */
	public Tile(Tile tile, int x, int y) {
		if(tile._leftLane != null || tile._rightLane != null)
			throw new IllegalArgumentException("Tile: Cannot create tile with lanes using copy constructor");
		_image = tile._image;
		_x1 = x;
		_y1 = y;
		_x2 = _x1+tile.getWidth();
		_y2 = _y1+tile.getHeight();
		_primarySurface = tile._primarySurface;
		_secondarySurface = tile._secondarySurface;
	}

	/**
	 * Must run before addLeftPoints or addRightPoints, because those cast the table looked up for
	 * the id and index into it.
	 */
	static public void initLanes(byte[] ids) {
		for(int i=0; i<ids.length; i++) {
			byte id = ids[i];
			Point2D[][] arrayPointsL = new Point2D[4][];
			Point2D[][] arrayPointsR = new Point2D[4][];
			LEFT_POINTS.put(new Byte(id), arrayPointsL);
			RIGHT_POINTS.put(new Byte(id), arrayPointsR);
		}
	}

	static public void addLeftPoints(byte id, int rot, Point2D[] points) {
		Point2D[][] arrayPoints = (Point2D[][])LEFT_POINTS.get(new Byte(id));
		// rot must be 0 to 3, the size of the table made by initLanes.
		arrayPoints[rot] = points;
	}

	static public void addRightPoints(byte id, int rot, Point2D[] points) {
		Point2D[][] arrayPoints = (Point2D[][])RIGHT_POINTS.get(new Byte(id));
		arrayPoints[rot] = points;
	}

	public void deinit() {
		_checkpoint = null;
	}

	public void setId(int id) {
		_id = id;
	}

	public void setPaths(int num) {
		_segments = new Vector[num];
		for (int i=0; i<num; i++)
			_segments[i] = new Vector();
	}

	public void setLeftLane(byte id, int rot) {
		Point2D[][] points = (Point2D[][])LEFT_POINTS.get(new Byte(id));
		// createEdges shifts the shared relative points by this tile's origin, so one table serves
		// every placement.
		_leftLane = createEdges(points[rot]);
	}

	public void setRightLane(byte id, int rot) {
		Point2D[][] points = (Point2D[][])RIGHT_POINTS.get(new Byte(id));
		_rightLane = createEdges(points[rot]);
	}

	public void setEndPoints(Edge2D[] leftLane, Edge2D[] rightLane) {
		_endPoints = createEndPoints(leftLane, rightLane);
	}

	public void setCheckpoint(Checkpoint checkpoint) {
		_checkpoint = checkpoint;
	}

	/**
	 * n points give n-1 edges chaining neighbours; for points (0,0),(10,0),(10,20) on a tile at
	 * (100,50), the edges are (100,50)-(110,50) and (110,50)-(110,70).
	 */
	private Edge2D[] createEdges(Point2D[] points) {
		int num = points.length;
		Edge2D[] edges = new Edge2D[num-1];
		for (int i=0; i<num-1; i++) {
			Point2D p1 = new Point2D(_x1+points[i].getX(), _y1+points[i].getY(), Point2D.NORMAL);
			Point2D p2 = new Point2D(_x1+points[i+1].getX(), _y1+points[i+1].getY(), Point2D.NORMAL);
			edges[i] = new Edge2D(p1, p2);
		}
		return edges;
	}

	/**
	 * The order is: start of the first left edge, then start of the last right edge, then start of
	 * the last left edge, then start of the first right edge. The last edges contribute their A
	 * point, not the lane's final point.
	 */
	private Point2D[] createEndPoints(Edge2D[] leftLane, Edge2D[] rightLane) {
		Point2D[] endPoints = { new Point2D(leftLane[0].getA().x, leftLane[0].getA().y),
			new Point2D(rightLane[rightLane.length-1].getA().x, rightLane[rightLane.length-1].getA().y),
			new Point2D(leftLane[leftLane.length-1].getA().x, leftLane[leftLane.length-1].getA().y),
			new Point2D(rightLane[0].getA().x, rightLane[0].getA().y)
		};
		return endPoints;
	}

	/**
	 * pathId must be below the count passed to setPaths; an equal segment already present is not
	 * added again.
	 */
	public void addPathSegment(int pathId, PathSegment segment) {
		if(!_segments[pathId].contains(segment))
			_segments[pathId].addElement(segment);
	}

	public int getId() { return _id; }
	public int getWidth() { return _x2-_x1; }
	public int getHeight() { return _y2-_y1; }
	public Edge2D[] getLeftLane() { return _leftLane; }
	public Edge2D[] getRightLane() { return _rightLane; }
	public Edge2D getLeftLane(Point2D p) { return findClosest(_leftLane, p); }
	public Edge2D getRightLane(Point2D p) { return findClosest(_rightLane, p); }
	public Point2D[] getEndPoints() { return _endPoints; }
	public Checkpoint getCheckpoint() { return _checkpoint; }

	/**
	 * Any edge that isClose reports wins at once, the earliest first. Otherwise the edge owning
	 * the endpoint with the smallest squared distance wins, and ties keep the earlier edge. An
	 * empty array gives null.
	 */
	private Edge2D findClosest(Edge2D[] edges, Point2D p) {
		Edge2D winner;
		int i;
		int len = edges.length;
		for (i=0; i<len; i++) {
			if(engineOOBB.isClose(edges[i], p)) {
				return edges[i];
			}
		}
		winner=null;
		long min = Long.MAX_VALUE;
		for (i=0; i<edges.length; i++) {
			Point2D p1 = edges[i].getA();
			Point2D p2 = edges[i].getB();
			long d1 = p.dist2(p1);
			if(d1<min) {
				min = d1;
				winner = edges[i];
			}
			long d2 = p.dist2(p2);
			if(d2<min) {
				min = d2;
				winner = edges[i];
			}
		}
		return winner;
	}

	public boolean isActive(Point2D p) {
		int px = p.getX();
		int py = p.getY();
		// Bounds are inclusive, so a point on a shared border is active in both neighbouring
		// tiles.
		return (px>=_x1 && px<=_x2 && py>=_y1 && py<=_y2);
	}

	public Surface checkSurface(Point2D pc) {
		Surface surface;
		// Only a primary surface of TYPE_ROAD holds a road with lanes; any other tile reports its
		// primary surface everywhere.
		if(_primarySurface.getType()==Surface.TYPE_ROAD) {
			boolean onRoad = checkPosition(pc);
			surface = onRoad ? _primarySurface : _secondarySurface;
		} else {
			surface = _primarySurface;
		}
		return surface;
	}

	private boolean checkSide(Edge2D edge, Point2D pc) {
		Vector2D vc = tmpVector;
		vc.setVector(edge.getA(), pc);
		// Zero counts as inside, so a point exactly on the edge line is on that edge's side.
		return vc.dot(edge.getVector().normal())>=0;
	}

	private boolean checkPosition(Point2D p) {
		Point2D pc = new Point2D(p.getX(), p.getY(), Point2D.NORMAL);
		Edge2D left = findClosest(_leftLane, pc);
		Edge2D right = findClosest(_rightLane, pc);
		boolean z;
		if (left==null && right==null)
			z=false;
		else {
			boolean leftSide = (left==null ? false : checkSide(left, pc));
			boolean rightSide = (right==null ? false : checkSide(right, pc));
			// The point is on road only when it lies on the normal side of both the nearest left
			// edge and the nearest right edge; a missing lane makes its side false.
			z=leftSide && rightSide;
		}
		return z;
	}

	public void insertOn(Grid grid) {
		Vector nodes = grid.getRNodes(_x1, _y1, _x2, _y2, true);
		int size = nodes.size();
		for (int i=0; i<size; i++) {
			Node node = (Node)nodes.elementAt(i);
			// Road tiles go to the foreground list of each covered node, the rest to the
			// background list.
			if(_primarySurface.getType()==Surface.TYPE_ROAD)
				node.addFgTile(this);
			else
				node.addBgTile(this);
		}
	}

	/**
	 * The region arguments are ignored; this only marks the tile for painting.
	 */
	public void draw(int x1, int y1, int x2, int y2) {
		_drawRequest = true;
	}

    public void draw(Graphics g) {
		if(_drawRequest) {
			// Clearing the flag first means each request paints at most once.
			_drawRequest = false;
			_image.setPosition(_x1, _y1);
			_image.paint(g);
		}
	}
}
