package com.lannolor.deathrace.stage;

import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.Destructive;
import com.lannolor.deathrace.Obstructive;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Line;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

/**
 * Rappresenta il muro del circuito.
 */
public class Wall implements Line, Obstructive {

	/**
	 * A wall of the circuit, treated as a fixed line segment by the physics with a very large mass
	 * and no motion.
	 */
	private static final int NUM_POINTS = 2;

	public static final int TRANSPARENT = -1;

	public static final int TYPE_CONCRETE = 0;

	public static final int TYPE_ELASTIC = 1;

	private boolean _drawRequest;

	private int _elasticity;

	private final Point2D[] _apoints = new Point2D[NUM_POINTS];

	private final Point2D[] _ipoints;

	private int _type;

	private int _color;

	private Vector2D _v;

	private int _angle;

	private final Point2D[] _framing;

	private boolean _visible;

	private Vector _marks;

	private boolean _vertical;


	/**
	 * Collision and drawing use the same two points; the four drawing corners repeat them, so the
	 * drawn quad has no area.
	 */
	public Wall(Point2D p1, Point2D p2, int type, int color) {
		_apoints[0] = p1;
		_apoints[1] = p2;
		_ipoints = new Point2D[4];
		_ipoints[0] = p1;
		_ipoints[1] = p2;
		_ipoints[2] = p2;
		_ipoints[3] = p1;
		_type = type;
		_color = color;
		_v = new Vector2D(_apoints[0], _apoints[1]);
		_angle = _v.getAngle();
		_framing = makeFraming();
		setElasticity(_type);
		_visible = color==TRANSPARENT ? false : true;
		_marks = new Vector();
	}

	/**
	 * The collision line ap1 to ap2 can differ from the drawn quad built around ip1 to ip2. A run
	 * under 10 pixels in x counts as vertical and gets a thin quad about 3 pixels wide, moved up
	 * by dcy/2; otherwise the quad is 2*dcy tall, from y-dcy to y+dcy.
	 */
	public Wall(Point2D ip1, Point2D ip2, Point2D ap1, Point2D ap2, int type, int dcy, int color) {
		_apoints[0] = ap1;
		_apoints[1] = ap2;
		_ipoints = new Point2D[4];
		if(Engine.abs(ip1.getX()-ip2.getX())<10) {
			_vertical = true;
			int dx = 1;
			_ipoints[0] = new Point2D(ip1.getX()-dx, ip1.getY()-(dcy/2), Point2D.NORMAL);
			_ipoints[1] = new Point2D(ip1.getX()+dx+1, ip1.getY()-(dcy/2), Point2D.NORMAL);
			_ipoints[2] = new Point2D(ip2.getX()+dx+1, ip2.getY()-(dcy/2), Point2D.NORMAL);
			_ipoints[3] = new Point2D(ip2.getX()-dx, ip2.getY()-(dcy/2), Point2D.NORMAL);
		} else {
			_vertical = false;
			_ipoints[0] = new Point2D(ip1.getX(), ip1.getY()-dcy, Point2D.NORMAL);
			_ipoints[1] = new Point2D(ip1.getX(), ip1.getY()+dcy, Point2D.NORMAL);
			_ipoints[2] = new Point2D(ip2.getX(), ip2.getY()+dcy, Point2D.NORMAL);
			_ipoints[3] = new Point2D(ip2.getX(), ip2.getY()-dcy, Point2D.NORMAL);
		}
		_type = type;
		_color = color;
		_v = new Vector2D(_apoints[0], _apoints[1]);
		_angle = _v.getAngle();
		_framing = makeFraming();
		setElasticity(_type);
		_visible = color==TRANSPARENT ? false : true;
		_marks = new Vector();
	}

	// Object

	public int getID() { return SHAPE_LINE; }

	/**
	 * These fixed codes identify walls to the collision and game code and do not depend on the
	 * instance.
	 */
	public int getEID() { return ELEMENT_WALL; }

	public int getType() { return 0; }

	public boolean isVisible() { return true; }

	public boolean isVertical() { return _vertical; }

	/**
	 * Concrete gives 0 and elastic 50 on the 0 to 100 scale; any other type leaves elasticity at
	 * 0.
	 */
	private void setElasticity(int type) {
		switch(type) {
		case TYPE_CONCRETE:
			_elasticity = 0;
			break;
		case TYPE_ELASTIC:
			_elasticity = 50;
			break;
		}
	}

	// Line

	/**
	 * Returns the first <a href="Point2D.html">Point2D</a> 
	 * of this <code>Form</code>.
	 * 
	 * @return The first point.
	 */
	public Point2D getA() { return _apoints[0]; }

	/**
	 * Returns the second <a href="Point2D.html">Point2D</a> 
	 * of this <code>Form</code>.
	 * 
	 * @return The second point.
	 */
	public Point2D getB() { return _apoints[1]; }

	/**
	 * Returns an array of <code>Point2D</code>.
	 */
	public Point2D[] getVertices() { return _apoints; }

	/**
	 * Computes the bounding box of the two collision points once, as {min, max}; walls never move,
	 * so it is cached.
	 */
	private Point2D[] makeFraming() {
		Point2D[] vertices = new Point2D[] { getA(), getB() };
		Point2D min = new Point2D(vertices[0]);
		Point2D max = new Point2D(vertices[0]);
		for(int i=0; i<vertices.length; i++) {
			Point2D p = vertices[i];
			if(p.x<min.x)
				min.x = p.x;
			else
				if(p.x>max.x) {
					max.x = p.x;
				}
			if(p.y<min.y)
				min.y = p.y;
			else
				if(p.y>max.y) {
					max.y = p.y;
				}
		}
		return new Point2D[] { min, max };
	}

	/**
	 * Returns the rectangular framing where the <code>Collidable</code>
	 * is inscribed.
	 */
	public Point2D[] getFraming(boolean displacement) { 
		// The displacement flag is ignored because a wall has no motion.
		return _framing;
	}

	/**
	 * Returns the <code>Vector2D</code> of this <code>Form</code>.
	 */
	public Vector2D getVector() { return _v; }

	/**
	 * Returns the angle of the edge.
	 */
	public int getAngle() { return _angle; }

	// Collidable

	/**
	 * Sets the given <code>Vector2D</code> as the new 
	 * <code>Collidable</code> velocity.
	 * 
	 * @param v The new <code>Collidable</code> velocity<code>Vector2D</code>.
	 */
	public void setVelocity(Vector2D v) { }

	/**
	 * Sets the given value as the new <code>Collidable</code> frontal speed,
	 * in pixels per second.
	 * 
	 * @param speed The new <code>Collidable</code> frontal speed, in 
	 * pixels per second.
	 */
	public void setVelocity(int speed) { }

	/**
	 * Sets the given value as the new <code>Collidable</code> speed,
	 * both longitudinal in pixels per second.
	 * 
	 * @param speed The new <code>Collidable</code> speed,
	 * both longitudinal in pixels per second.
	 */
	public void setSpeed(int speed) { }

	/**
	 * Sets the given value as the new <code>Collidable</code> frontal speed,
	 * in pixels per second.
	 * 
	 * @param speed The new <code>Collidable</code> frontal speed, 
	 * in pixels per second.
	 */
	public void setSpeedF(int speed) { }

	/**
	 * Sets the given <code>Point2D</code> as the new <code>Collidable</code>
	 * center.
	 * 
	 * @param center The point for the new <code>Collidable</code> center.
	 */
	public void setCenter(Point2D center) { }

	/**
	 * Returns a <code>Vector2D</code> representing the velocity
	 * of this <code>Collidable</code>.
	 * 
	 * @return The velocity <code>Vector2D</code> of the 
	 * <code>Collidable</code>.
	 */
	public Vector2D getVelocity() { return new Vector2D(); }

	/**
	 * Returns the <code>Point2D</code> used as the center
	 * of this <code>Collidable</code>, its first point.
	 * 
	 * @return The center of the <code>Collidable</code>.
	 */
	public Point2D getCenter() { return getA(); }

	/**
	 * Returns the current speed of this <code>Collidable</code>,
	 * the one containing both longitudinal speed, in pixels per second.
	 * 
	 * @return The value of the speed of the <code>Collidable</code>,
	 * the one containing both longitudinal speed, in pixels per second.
	 */
	public int getSpeed() { return 0; }

	/**
	 * Returns the current frontal speed of this <code>Collidable</code>,
	 * the one containing just its frontal speed, in pixels per second.
	 * 
	 * @return The value of the current frontal speed of the 
	 * <code>Collidable</code>, in pixels per second.
	 */
	public int getSpeedF() { return 0; }

	/**
	 * Returns the mass of the <code>Collidable</code> object, a higher
	 * value means a bigger mass.
	 */
	public int getMass() { return MASS_SOLID; }

	/**
	 * Returns the elasticity of the <code>Collidable</code> object, 
	 * ranging from 0 to 100.
	 */
	public int getElasticity() { return _elasticity; }

	/**
	 * Returns a value representing the quantity of damage inflicted by
	 * the <code>Collidable</code> itself.
	 */
	public int getDamage() { return 10; }

	/**
	 * Inflicts the receiver the specified damage and a specified effect.
	 * 
	 * @param damage Number associated with the amount of damage the 
	 * <code>Collidable</code> object has to take.
	 * @param deep Tells if the damage is a minor one or a deep one. In the
	 * latter case the <code>Collidable</code> object should suffer some extra
	 * damage, such as a loss of speed or such. It's a user defined property,
	 * for every <code>Collidable</code> object.
	 * @return Whether the damage was greater than the one sustainable by the
	 * <code>Collidable</code> at once, or not. In this case the object should
	 * be destroyed.
	 */
	public boolean hit(int damage, boolean deep) { return false; }

	/**
	 * Called in case the <code>Obstructive</code> hit an <code>Obstructive</code>
	 * that cannot be damaged or hurt.
	 * 
	 * @param obstr The <code>Obstructive</code> object that has hit that
	 * cannot sustain any damage or effect from the hitting object.
	 */
	public void hit(Obstructive obstr) { }

	/**
	 * Called in case the <code>Obstructive</code> hit a <code>Destructive</code>
	 * object that must be destroyed.
	 * 
	 * @param dstr The <code>Destructive</code> object that has hit
	 * the <code>Obstructive</code> object and must be destroyed.
	 * @param contactPoint Point of contact.
	 */
	public void hit(Destructive dstr, Point2D contactPoint) { 
		// The destroyed object is kept as a mark so that the wall can go on updating and drawing
		// its effect until it is wasted.
		_marks.addElement(dstr);
		dstr.destroy(contactPoint);
	}

	public boolean isDestroyed() { 
		return false; 
	}

	/*
	 * Components
	 */

	public Vector getOccupied(Grid grid) {
		Vector nodes = grid.getRNodes(_apoints[0].getX(), _apoints[0].getY(), _apoints[1].getX(), _apoints[1].getY(), false);
		return nodes;
	}

	// IThinking

	public void think() { 
		// Stepping i back after a removal keeps the next mark from being skipped as the list
		// shifts.
		for(int i=0; i<_marks.size(); i++) {
			Destructive d = (Destructive)_marks.elementAt(i);
			d.think();
			if(d.isWasted()) {
				d.deinit();
				_marks.removeElement(d);
				i--;
			}
		}
	}

	// IDrawable

	public void draw(int x1, int y1, int x2, int y2) {
		_drawRequest = true;
	}

    public void drawShadow(Graphics g) {}

	/**
	 * A transparent wall is never filled but still has its marks' effects drawn by drawGlobalFX.
	 */
	public void draw(Graphics g) {
		if(_drawRequest) {
			if(_visible)
				drawObject(g);
		}
	}

	private void drawObject(Graphics g) {
		int x0 = _ipoints[0].getX(), y0 = _ipoints[0].getY();
		int x2 = _ipoints[2].getX(), y2 = _ipoints[2].getY();
		g.setColor(_color);
		// Two triangles across the diagonal 0 to 2 fill the quad 0-1-2-3.
		g.fillTriangle(x0, y0, _ipoints[3].getX(), _ipoints[3].getY(), x2, y2);
		g.fillTriangle(x0, y0, x2, y2, _ipoints[1].getX(), _ipoints[1].getY());
	}

    public void drawLocalFX(Graphics g) {}

    /**
     * The draw request is cleared here rather than in draw(Graphics), so this must run after draw
     * in each frame or the wall is not painted.
     */
    public void drawGlobalFX(Graphics g) {
		if(_drawRequest) {
			_drawRequest = false;
			int size = _marks.size();
			for(int i=0; i<size; i++) {
				Destructive d = (Destructive)_marks.elementAt(i);
				d.drawGlobalFX(g);
			}
		}
	}
}
