/*
 * Static rectangular obstacle that the collision engine treats as an oriented box which never
 * moves, drawn from a sprite placed at its image center. The constructor builds all collision
 * geometry once: corner vectors for the given width and height, unrotated corners around the image
 * center, rotated corners around an offset collision center, and an axis-aligned frame around the
 * rotated corners. Every motion setter does nothing and speed is always zero. Only crates can be
 * destroyed: they go from alive to exploding to destroyed, and think() advances the explosion
 * effect and the attached Destructive marks. Each frame, draw(int, int, int, int) raises a flag
 * that drawShadow, draw(Graphics) and drawGlobalFX read, and drawGlobalFX clears it.
 */
package com.lannolor.deathrace.stage;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.Destructive;
import com.lannolor.deathrace.GameLogic;
import com.lannolor.deathrace.Obstructive;
import com.lannolor.deathrace.Resources;
import com.lannolor.deathrace.exception.StageFormatException;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Engine_OOBB_OOBB;
import com.lannolor.physics2d.OOBB;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

public class SolidBox implements OOBB, Obstructive {

  /**
   * Object type codes returned by getObjectType and stored in _type; initParams and initFX give
   * only CRATE1 and CRATE2 finite energy and a destruction effect.
   */
  public static final int BUILDING1 = 0;
  public static final int ROCK1 = 1;
  public static final int ROCK2 = 2;
  public static final int ROCK3 = 3;
  public static final int DESERT_ROCK1 = 4;
  public static final int DESERT_ROCK2 = 5;
  public static final int SAND_ROCK1 = 6;
  public static final int SAND_ROCK2 = 7;
  public static final int SAND_ROCK3 = 8;
  public static final int BUSH1 = 9;
  public static final int SNOWDRIFT1 = 10;
  public static final int SNOWDRIFT2 = 11;
  public static final int SNOWDRIFT3 = 12;
  public static final int FENCE = 13;
  public static final int CRATE1 = 14;
  public static final int CRATE2 = 15;

  /**
   * Lifecycle: ALIVE until explode(), EXPLODE while _fxDestroy plays, DESTROYED once think() sees
   * that the effect has stopped.
   */
  private static final int STATE_ALIVE = 0;
  private static final int STATE_EXPLODE = 1;
  private static final int STATE_DESTROYED = 2;

  private static final Engine_OOBB_OOBB engineOOBB = (Engine_OOBB_OOBB) Engine.getInstance(Engine.COLLISION_OOBB_OOBB);

  private final Point2D _icenter; // fixed image center
  private final Point2D _acenter; // adjusted center (for collisions)
  private final Sprite _imgObject;
  private FX _fxDestroy;
  private Sprite _imgShadow;
  private PowerUp _powerup;
  private int _elasticity;
  private int _angle;
  /**
   * Hit points lowered by Destructive marks; for every type except crates it stays
   * NON_DESTROYABLE, so marks never explode those boxes.
   */
  private int _energy;
  private int _type;
  private int _awidth;
  private int _aheight;
  private Vector2D _velocity;
  private Vector2D _vectors[];
  private Vector2D _dimension;
  private Point2D _baseVertices[]; // fixed angle (angle=0)
  private Point2D _vertices[]; // adjusted angle
  private Vector2D _direction;
  /**
   * Holds [min, max] corners of the axis-aligned rectangle around the rotated collision corners.
   */
  private Point2D[] _framing;
  /**
   * Raised by draw(int, int, int, int) and cleared in drawGlobalFX.
   */
  private boolean _drawRequest;
  private long _radius2;
  private long _radius;

  private int _state;
  private boolean _visible;
  /**
   * Destructive marks that struck the box while it was visible; each is updated and drawn until it
   * reports itself wasted.
   */
  private Vector _marks;
  private int _x1, _y1;
  private int _x2, _y2;

  /**
   * Takes the image center, an offset to the collision center, the collision size and a rotation
   * angle; e.g. icx=100 and dcx=4 center the image at x 100 but the collision box at x 104.
   */
  public SolidBox(int icx, int icy, int type, int dcx, int dcy, int awidth, int aheight, int angle,
          Sprite imgObject) {
    _icenter = new Point2D(icx, icy);
    _acenter = new Point2D(icx + dcx, icy + dcy);

    _type = type;
    _awidth = awidth;
    _aheight = aheight;
    _angle = angle;

    _imgObject = imgObject;
    // Anchoring the sprite at its middle makes the reference position below the center of the
    // image.
    _imgObject.defineReferencePixel(imgObject.getWidth() / 2, imgObject.getHeight() / 2);
    _imgObject.setRefPixelPosition(icx, icy);

    int width = _imgObject.getWidth();
    int height = _imgObject.getHeight();
    // Image bounds; a 64-pixel-wide sprite at icx=100 gives 68 and 132, and an odd width loses a
    // pixel because width / 2 truncates.
    _x1 = icx - width / 2;
    _y1 = icy - height / 2;
    _x2 = +width / 2 + icx;
    _y2 = +height / 2 + icy;

    _vectors = getShapeVectors(awidth, aheight);
    _dimension = new Vector2D(awidth, aheight);

    // The unrotated corners are built around the image center, not the collision center, and must
    // come before the loop below, which rotates _vectors in place.
    _baseVertices = new Point2D[4];
    _baseVertices[0] = _icenter.add(_vectors[0]);
    _baseVertices[1] = _icenter.add(_vectors[1]);
    _baseVertices[2] = _icenter.add(_vectors[2]);
    _baseVertices[3] = _icenter.add(_vectors[3]);

    // After this loop getVectors returns the rotated corner vectors.
    for (int i = 0; i < _vectors.length; i++) {
      _vectors[i] = _vectors[i].rotate(_angle);
    }

    _vertices = new Point2D[4];
    _vertices[0] = _acenter.add(_vectors[0]);
    _vertices[1] = _acenter.add(_vectors[1]);
    _vertices[2] = _acenter.add(_vectors[2]);
    _vertices[3] = _acenter.add(_vectors[3]);

    // Corners 0 and 1 come from (-w/2, -h/2) and (-w/2, h/2), so this vector lies along the
    // rotated side of length aheight.
    _direction = new Vector2D(_vertices[1], _vertices[0]);

    // Must follow the rotated vertices, because makeFraming reads _vertices.
    _framing = makeFraming();
    // Both come from rotated corner 0, giving the distance from the collision center to a corner.
    _radius2 = _vectors[0].len2(); // squared radius
    _radius = _vectors[0].len(); // radius

    _state = STATE_ALIVE;
    _visible = true;

    _velocity = new Vector2D();
    _marks = new Vector();

    initParams(type);
    initFX(type);
  }

  /**
   * Crates and SNOWDRIFT1 get elasticity 45, every other type 5; only crates get finite energy
   * (15).
   */
  private void initParams(int type) {
    switch (type) {
      case CRATE1:
      case CRATE2:
        _elasticity = 45;
        _energy = 15;
        break;
      case SNOWDRIFT1:
        _elasticity = 45;
        _energy = NON_DESTROYABLE;
        break;
      default:
        _elasticity = 5;
        _energy = NON_DESTROYABLE;
    }
  }

  /**
   * Only crates get a destruction effect, anchored at the image center; for every other type
   * _fxDestroy stays null.
   */
  private void initFX(int type) {
    Sprite image;
    switch (type) {
      case CRATE1:
      case CRATE2:
        image = GameLogic.loadSprite(Resources.CHESTCRASHANIM);
        _fxDestroy = new FX(image, _icenter, 1, 3);
        break;
      default:
        _fxDestroy = null;
        break;
    }
  }

  /**
   * Places the shadow's top-left corner at the image's top-left plus (sdx, sdy); e.g. a 40x40
   * image at (100, 100) with offset (3, 5) puts the shadow at (83, 85).
   */
  public void setShadow(Sprite imgShadow, int sdx, int sdy) {
    int olux = _icenter.getX() - _imgObject.getWidth() / 2;
    int oluy = _icenter.getY() - _imgObject.getHeight() / 2;

    int slux = olux + sdx;
    int sluy = oluy + sdy;

    _imgShadow = imgShadow;
    _imgShadow.setPosition(slux, sluy);
  }

  /**
   * The power-up goes to the stage only when a crate explodes.
   */
  public void setPowerUp(PowerUp pu) {
    _powerup = pu;
  }

  // maps a stage resource id to a box object type
  public static int getObjectType(byte id) throws StageFormatException {
    int objectType;
    switch (id) {
      case 30:
        objectType = BUILDING1;
        break;
      case 31:
        objectType = ROCK1;
        break;
      case 32:
        objectType = ROCK2;
        break;
      case 33:
        objectType = ROCK3;
        break;
      case 69:
        objectType = DESERT_ROCK1;
        break;
      case 71:
        objectType = DESERT_ROCK2;
        break;
      case 72:
        objectType = SAND_ROCK1;
        break;
      case 74:
        objectType = SAND_ROCK2;
        break;
      case 76:
        objectType = SAND_ROCK3;
        break;
      case 59:
        objectType = BUSH1;
        break;
      case 93:
        objectType = SNOWDRIFT1;
        break;
      case 94:
        objectType = SNOWDRIFT2;
        break;
      case 95:
        objectType = SNOWDRIFT3;
        break;
      case 89:
        objectType = FENCE;
        break;
      case 99:
        objectType = CRATE1;
        break;
      case 100:
        objectType = CRATE2;
        break;
      // Any id without a case is rejected, so a new box type needs both a constant and a case
      // here.
      default:
        throw new StageFormatException("No building type for id=" + id);
    }
    return objectType;
  }

  // ###################### GameObject #######################

  public int getID() {
    return SHAPE_OOBB;
  }

  public int getEID() {
    return ELEMENT_SOLIDBOX;
  }

  public int getType() {
    return _type;
  }

  // ###################### OOBB #######################

  private Vector2D[] getShapeVectors(int awidth, int aheight) {
    Vector2D vv[] = {new Vector2D(-awidth / 2, -aheight / 2), new Vector2D(-awidth / 2, aheight / 2),
      new Vector2D(awidth / 2, aheight / 2), new Vector2D(awidth / 2, -aheight / 2),};
    vv[0].base();
    vv[1].base();
    vv[2].base();
    vv[3].base();
    return vv;
  }

  // ###################### Shape #######################

  public int getAngle() {
    return _angle;
  }

  /**
   * Fixed large value; the box never turns anyway, because setAngle and spin do nothing.
   */
  public long getInertia() {
    return 9999999L;
  }

  public long getHalfDiagonal() {
    return _radius;
  }

  public Vector2D getDimension() {
    return _dimension;
  }

  public Vector2D[] getVectors() {
    return _vectors;
  }

  /**
   * true gives the rotated corners around the collision center, false the unrotated ones around
   * the image center.
   */
  public Point2D[] getVertices(boolean displacement) {
    return displacement ? _vertices : _baseVertices;
  }

  public void setAngle(int angle) {
  }

//-----------------------------  MoveableShape --------------------------------
  public Point2D getCenter() {
    // The adjusted collision center, around which the rotated vertices are built.
    return _acenter;
  }

  public int getMass() {
    return MASS_SOLID;
  }

  public int getSpeed() {
    return 0;
  }

  public int getSpeedF() {
    return 0;
  }

  public Vector2D getVelocity() {
    return _velocity;
  }

  public Vector2D getDirection() {
    return _direction;
  }

  public int getElasticity() {
    return _elasticity;
  }

  /**
   * The motion setters and spin do nothing, so the engine cannot move or turn the box, and
   * getVelocity keeps returning the vector created in the constructor.
   */
  public void setCenter(Point2D p) {
  }

  public void setSpeed(int speed) {
  }

  public void setSpeedF(int speedf) {
  }

  public void setVelocity(Vector2D velocity) {
  }

  public void setVelocity(int degree) {
  }

  public void spin(int angle) {
  }

  /**
   * Hides the box at once, which makes hit(Destructive, Point2D) ignore later marks, and hands any
   * power-up to the stage; reached only for crates, the only type with a non-null _fxDestroy.
   */
  private void explode() {
    _state = STATE_EXPLODE;
    _visible = false;
    _fxDestroy.activate();

    if ((_type == CRATE1 || _type == CRATE2) && _powerup != null) {
      Stage.getInstance().addCollectable(_powerup, 0);
    }
  }

//-----------------------------  FiniteSATObstructive --------------------------------
  public boolean isVisible() {
    return _visible;
  }

  private boolean isAlive() {
    return _state == STATE_ALIVE;
  }

  private boolean isExploding() {
    return _state == STATE_EXPLODE;
  }

  public boolean isDestroyed() {
    return _state == STATE_DESTROYED;
  }

  /**
   * Scans the four rotated corners for the smallest and largest x and y; the else-if suffices
   * because min and max both start at corner 0, so one point cannot move both bounds.
   */
  private Point2D[] makeFraming() {
    Point2D min = new Point2D(_vertices[0]);
    Point2D max = new Point2D(_vertices[0]);
    for (int i = 0; i < _vertices.length; i++) {
      Point2D p = _vertices[i];
      if (p.x < min.x) {
        min.x = p.x;
      } else if (p.x > max.x) {
        max.x = p.x;
      }

      if (p.y < min.y) {
        min.y = p.y;
      } else if (p.y > max.y) {
        max.y = p.y;
      }
    }
    return new Point2D[]{min, max};
  }

  /**
   * Ignores accurate and returns the frame computed once in the constructor.
   */
  public Point2D[] getFraming(boolean accurate) {
    return _framing;
  }

  /**
   * Asks the grid for the nodes under the image rectangle around the image center, which can
   * differ from the collision box.
   */
  public Vector getOccupied(Grid grid) {
    int cx = _icenter.getX();
    int cy = _icenter.getY();

    int w = _imgObject.getWidth();
    int h = _imgObject.getHeight();

    Vector nodes = grid.getRNodes(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, true);
    return nodes;
  }

//----------------------------- Obstructive ----------------------------
  public int getDamage() {
    // Crates deal no damage on contact; every other box deals 10.
    return ((getType() == CRATE1 || getType() == CRATE2) ? 0 : 10);
  }

  /**
   * Ignores damage and f: a crate explodes and reports true, while other types are unaffected and
   * report false.
   */
  public boolean hit(int damage, boolean f) {
    boolean destroy;
    if (getType() == CRATE1 || getType() == CRATE2) {
      explode();
      destroy = true;
    } else {
      destroy = false;
    }
    return destroy;
  }

  public void hit(Obstructive object) {
  }

  /**
   * A visible box keeps the mark and lowers finite energy by its damage (a crate at 15 hit by a
   * mark of damage 10 drops to 5, and a second such mark takes it to -5 and explodes it);
   * mark.destroy is then called with the contact point.
   */
  public void hit(Destructive mark, Point2D p) {
    if (!isVisible()) {
      return;
    }

    _marks.addElement(mark);

    if (_energy != NON_DESTROYABLE) {
      _energy = _energy - mark.getDamage();
      if (_energy <= 0) {
        explode();
      }
    }

    mark.destroy(p);
  }

//----------------------------- IAcceptLogic ----------------------------
  public void think() {
    if (isExploding()) {
      _fxDestroy.think();
      if (!_fxDestroy.isActive()) {
        _state = STATE_DESTROYED;
      }
    }

    for (int i = 0; i < _marks.size(); i++) {
      Destructive mark = (Destructive) _marks.elementAt(i);
      mark.think();
      if (mark.isWasted()) {
        mark.deinit();
        _marks.removeElement(mark);
        --i;
      }
    }
  }

  /**
   * Only records that the box should be painted this frame; the bounds are ignored.
   */
  public void draw(int x1, int y1, int x2, int y2) {
    _drawRequest = true;
  }

  public void drawShadow(Graphics g) {
    if (_drawRequest) {
      if (_imgShadow != null) {
        _imgShadow.paint(g);
      }
    }
  }

  /**
   * The object sprite is skipped while the explosion plays.
   */
  public void draw(Graphics g) {
    if (_drawRequest) {
      if (!isExploding()) {
        _imgObject.paint(g);
      }
    }
  }

  public void drawLocalFX(Graphics g) {
  }

  /**
   * Clears the flag, so within a frame drawShadow and draw(Graphics) must run before this call or
   * they paint nothing; the mark count taken before the loop holds because marks are removed only
   * in think().
   */
  public void drawGlobalFX(Graphics g) {
    if (_drawRequest) {
      _drawRequest = false;
      if (isExploding()) {
        _fxDestroy.draw(g);
      }

      int size = _marks.size();
      for (int i = 0; i < size; i++) {
        Destructive mark = (Destructive) _marks.elementAt(i);
        mark.drawGlobalFX(g);
      }
    }
  }
}
