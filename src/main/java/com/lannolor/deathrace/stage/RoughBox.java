package com.lannolor.deathrace.stage;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.Affecting;
import com.lannolor.deathrace.Elementary;
import com.lannolor.deathrace.exception.StageFormatException;
import com.lannolor.physics2d.AABB;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

/**
 * Static axis-aligned area that slows cars passing through it. It has no logic and never moves, so
 * all setters are no-ops.
 */
public class RoughBox implements AABB, Elementary, Affecting {

	/********************************/
	/* STATIC FIELDS */
	/********************************/

	/**
	 * Object types enumeration for collisions detection
	 */
	public static final int ROCKS = 1;
	/**
	 * Type 1 has no stage id in getObjectType, and contact() leaves speed unchanged for it.
	 */
	public static final int BUSH2 = 2;
	public static final int BUSH3 = 3;
	public static final int BUSH4 = 4;
	public static final int DRIFT1 = 11;
	public static final int DRIFT2 = 12;

	/********************************/
	/* END OF STATIC FIELDS */
	/********************************/

	/**
	 * Vectors determining the sides of the object; never set in this class.
	 */
	private Vector2D[] _vectors;

	/**
	 * Roughness of the box
	 */
	private int _roughness;

	/**
	 * Velocity of the object
	 */
	private final Vector2D _velocity = new Vector2D();

	/**
	 * Params of the object contact
	 */
	private final int[] params = new int[4];

	/**
	 * Initial center of the object
	 */
	private Point2D _icenter;

	/**
	 * Actual center of the object
	 */
	private Point2D _acenter;

	/**
	 * Width and height of the object
	 */
	private Vector2D _dimension;

	/**
	 * Type of the object
	 */
	private int _type;

	/**
	 * If true, the object will be drawn in the nearest <code>draw()</code> call
	 */
	private boolean _drawRequest;

	/**
	 * Image of the object
	 */
	private Sprite _imgObject;

	/**
	 * Vertices of the object in the stage. First and third vertices in this
	 * array are the opposite corners of the rectangle, so each vertex of this
	 * polygon is connected to its adjacent one. Vertices start from top-left.
	 */
	private Point2D[] _vertices;

	/**
	 * AABB (Axis Aligned Bounding Box) framing vertices to be used for fast
	 * collision detection
	 */
	private Point2D[] _framing;

	public RoughBox(int x, int y, int type, int rcx, int rcy, int rw, int rh, Sprite image) {
		_icenter = new Point2D(x, y);
		// The collision centre can be offset from the image centre by (rcx, rcy). The vertices
		// below use the image centre instead.
		_acenter = new Point2D(x + rcx, y + rcy);
		_dimension = new Vector2D(rw, rh);
		_type = type;
		_imgObject = image;
		_imgObject.defineReferencePixel(image.getWidth() / 2, image.getHeight() / 2);
		_imgObject.setRefPixelPosition(x, y);

		// Calculate and set initial values of each vertex of collision
		// bounding box of the object
		_vertices = new Point2D[4];
		// Odd widths lose a pixel to integer division, e.g. rw = 5 gives a box 4 wide.
		_vertices[0] = new Point2D(x - rw / 2, y - rh / 2);
		_vertices[1] = new Point2D(x - rw / 2, y + rh / 2);
		_vertices[2] = new Point2D(x + rw / 2, y + rh / 2);
		_vertices[3] = new Point2D(x + rw / 2, y - rh / 2);
		// Set the framing
		_framing = new Point2D[2];
		// The framing shares its points with _vertices, the top-left and bottom-right corners.
		_framing[0] = _vertices[0];
		_framing[1] = _vertices[2];
		// initialize remaining parameters
		init(type);
	}

	/**
	 * Type-specific initialization; currently empty.
	 */
	private void init(int type) {
	}

	/**
	 * @param id
	 * @return
	 * @throws StageFormatException
	 */
	public static int getObjectType(byte id) throws StageFormatException {
		// Specify type of object
		switch (id) {
		case 60:
			return BUSH2;
		case 61:
			return BUSH3;
		case 62:
			return BUSH4;
		case 91:
			return DRIFT1;
		case 92:
			return DRIFT2;

		default:
			throw new StageFormatException("No roughbox type for id=" + id);
		}
	}

	/**
	 * Dimension of bounding box of the object.
	 */
	@Override
	public Vector2D getDimension() {
		return _dimension;
	}

	/**
	 * Vectors, that determine each side of the object.
	 */
	public Vector2D[] getVectors() {
		return _vectors;
	}

	/**
	 * Vertices of the object in the game world
	 */
	@Override
	public Point2D[] getVertices(int area) {
		return _vertices;
	}

	/**
	 * Get vertices of the object
	 */
	@Override
	public Point2D[] getVertices() {
		return _vertices;
	}

	/**
	 * Not calculated for rough boxes; always zero.
	 */
	@Override
	public long max(int axis) {
		return 0l;
	}

	/**
	 * Not calculated for rough boxes; always zero.
	 */
	@Override
	public long min(int axis) {
		return 0l;
	}

	/**
	 * Actual center of the object.
	 */
	@Override
	public Point2D getCenter() {
		return _acenter;
	}

	/**
	 * Roughness of the box.
	 */
	@Override
	public int getElasticity() {
		// This stays 0 because _roughness is never assigned in this class.
		return _roughness;
	}

	/**
	 * Not used by all objects, which implement <code>Affecting</code>. returns
	 * {speed<sub>current</sub>, accel<sub>current</sub>,
	 * friction<sub>current</sub>, yaw<sub>current</sub>}.
	 */
	@Override
	public int[] contact(int speed, int accel, int friction, int yaw) {
		params[0] = speed;
		params[1] = accel;
		params[2] = friction;
		params[3] = yaw;

		// Determine if object will affect car physics
		switch (_type) {
		case RoughBox.BUSH2:
		case RoughBox.BUSH3:
		case RoughBox.BUSH4:
			// Both groups cut speed by a fifth, e.g. 50 becomes 40. The new friction is derived
			// from accel, e.g. accel 10 gives 15 for bushes and 11 for drifts.
			params[0] = 4 * speed / 5;
			params[2] = accel * 15 / 10;
			break;
		case RoughBox.DRIFT1:
		case RoughBox.DRIFT2:
			params[0] = 4 * speed / 5;
			params[2] = accel * 11 / 10;
			break;
		default:
			break;
		}
		// The same params array is returned on every call, so its contents change on the next
		// contact() call.
		return params;
	}

	/**
	 * Refer to <code>Elementary</code> interface.
	 */
	@Override
	public int getID() {
		return SHAPE_AABB;
	}

	@Override
	public int getEID() {
		return ELEMENT_ROUGHBOX;
	}

	/**
	 * Rough boxes have no specific mass.
	 */
	@Override
	public int getMass() {
		return 0;
	}

	/**
	 * Object speed should always be zero.
	 */
	@Override
	public int getSpeed() {
		return 0;
	}

	/**
	 * Object speed should always be zero.
	 */
	@Override
	public int getSpeedF() {
		return 0;
	}

	/**
	 * Object velocity should always be zero.
	 */
	@Override
	public Vector2D getVelocity() {
		return _velocity;
	}

	@Override
	public Point2D[] getFraming(boolean last) {
		return _framing;
	}

	/**
	 * Rough boxes should never move.
	 */
	@Override
	public void setCenter(Point2D center) {
	}

	/**
	 * Rough boxes should never move.
	 */
	@Override
	public void setSpeed(int speed) {
	}

	/**
	 * Rough boxes should never move.
	 */
	@Override
	public void setSpeedF(int speed) {
	}

	/**
	 * Rough boxes should never move.
	 */
	@Override
	public void setVelocity(Vector2D v) {
	}

	/**
	 * Rough boxes should never move.
	 */
	@Override
	public void setVelocity(int speed) {
	}

	// [ Onto Quad grid ]

	/**
	 * Get the set of grid nodes, that are currently occupied by the rough box.
	 */
	@Override
	public Vector getOccupied(Grid grid) {
		// Get points to determine neighberhood point set
		Point2D p1 = _vertices[0];
		Point2D p2 = _vertices[2];

		// The grid query uses the corners of the vertex box, which is centred on the initial
		// centre.
		Vector v = grid.getRNodes(p1.getX(), p1.getY(), p2.getX(), p2.getY(),
				true);
		return v;
	}

	// [ Onto collision detection ]

	/**
	 * Type of object, refer to IDs enumeration at top of this class.
	 */
	@Override
	public int getType() {
		return _type;
	}

	// [ Think ]
	/**
	 * Rough boxes have no logic to run.
	 */
	@Override
	public void think() {
	}

	/**
	 * Remember to draw in the nearest <code>draw()</code> call with
	 * <code>g</code> parameter.
	 */
	@Override
	public void draw(int l, int t, int r, int b) {
		_drawRequest = true;
	}

	/**
	 * Draw
	 */
	@Override
	public void draw(Graphics g) {
		if (_drawRequest) {
			// The request is cleared after painting, so the box is painted at most once per
			// draw(l, t, r, b) request.
			_drawRequest = false;

			_imgObject.paint(g);
		}
	}
}
