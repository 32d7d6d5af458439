/*
 * Round stage obstacle that the collision engine treats as an immovable sphere of a given radius
 * around an offset collision center, while its sprite, shadow, frame and grid footprint are placed
 * around the image center. Only barrels can be destroyed: they explode from a direct hit or once
 * Destructive marks drain their energy, and they halve the speeds of the object passed to
 * hit(Obstructive). think() hides an exploding sphere, marks it destroyed when the effect ends and
 * updates the marks. Each frame, draw(int, int, int, int) raises a flag that the three painting
 * methods read, and drawGlobalFX clears it.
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
import com.lannolor.physics2d.Engine_OOBB_Sphere;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Shape;
import com.lannolor.physics2d.Sphere;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

/**
 * A stage object with spherical shape.
 */
public class SolidSphere implements Sphere, Obstructive {

  public static final int TREE1 = 0;
  public static final int TREE2 = 1;
  public static final int CACTUS1 = 5;
  public static final int CACTUS2 = 6;
  public static final int CACTUS3 = 7;
  public static final int CHRISTMAS_TREE1 = 8;
  public static final int CHRISTMAS_TREE2 = 9;
  public static final int WINTER_TREE1 = 10;
  public static final int SNOWMAN = 11;
  public static final int TIRES1 = 12;
  public static final int BARREL = 13;
  public static final int PILE = 14;
  /**
   * Serves both as a barrel's starting energy and as the damage it passes on in hit(Obstructive).
   */
  private static final int BARREL_EXPL_DAMAGE = 15;
  private static final int STATE_ALIVE = 0;
  private static final int STATE_EXPLODE = 1;
  private static final int STATE_DESTROYED = 2;
  private final Point2D _icenter; // image center
  private final Point2D _acenter; // adjusted center (for collisions)
  private final Sprite _imgObject;
  private FX _fxDestroy;
  private Sprite _imgShadow;
  private final int _type;
  private final int _radius;
  private int _elasticity;
  private int _energy;
  private Vector2D _velocity;
  /**
   * Holds the image rectangle, not the collision circle.
   */
  private Point2D _framing[];
  private boolean _drawRequest;
  private static final Engine_OOBB_Sphere engineSphere =
          (Engine_OOBB_Sphere) Engine.getInstance(Engine.COLLISION_OOBB_SPHERE);
  private int _state;
  private boolean _visible;
  private Vector _marks;
  private int _x1, _y1;
  private int _x2, _y2;

  /**
   * (cx, cy) is the image center and (dcx, dcy) shifts the collision center; the radius is stored
   * as given.
   */
  public SolidSphere(int cx, int cy, int type, int dcx, int dcy, int radius, Sprite imgObject) {
    _icenter = new Point2D(cx, cy);
    _acenter = new Point2D(cx + dcx, cy + dcy);
    _type = type;
    _radius = radius;
    _imgObject = imgObject;
    _imgObject.defineReferencePixel(_imgObject.getWidth() / 2, _imgObject.getHeight() / 2);
    _imgObject.setRefPixelPosition(cx, cy);

    int width = _imgObject.getWidth();
    int height = _imgObject.getHeight();
    _x1 = cx - width / 2;
    _y1 = cy - height / 2;
    _x2 = +width / 2 + cx;
    _y2 = +height / 2 + cy;

    // The frame is the image rectangle: a 30x40 sprite at (50, 60) gives corners (35, 40) and (65,
    // 80).
    _framing = new Point2D[2];
    _framing[0] = new Point2D(_x1, _y1);
    _framing[1] = new Point2D(_x2, _y2);

    _state = STATE_ALIVE;
    _visible = true;

    _velocity = new Vector2D();
    _marks = new Vector();

    initParams(type);
    initFX(type);
  }

  /**
   * TIRES1 bounces more (45) but is indestructible; only BARREL gets finite energy, so only
   * barrels can explode from marks.
   */
  private void initParams(int type) {
    switch (type) {
      case TIRES1:
        _elasticity = 45;
        _energy = NON_DESTROYABLE;
        break;
      case BARREL:
        _elasticity = 15;
        _energy = BARREL_EXPL_DAMAGE;
        break;
      default:
        _elasticity = 15;
        _energy = NON_DESTROYABLE;
    }
  }

  /**
   * Only barrels get an explosion effect; every other type leaves _fxDestroy null.
   */
  private void initFX(int type) {
    Sprite image;
    switch (type) {
      case BARREL:
        image = GameLogic.loadSprite(Resources.BARRELEXPLOANIM);
        _fxDestroy = new FX(image, _icenter, 1, 1);
        break;
      default:
        _fxDestroy = null;
        break;
    }
  }

  /**
   * Shadow top-left is the image top-left plus (sdx, sdy).
   */
  public void setShadow(Sprite imgShadow, int sdx, int sdy) {
    int olux = _icenter.getX() - _imgObject.getWidth() / 2;
    int oluy = _icenter.getY() - _imgObject.getHeight() / 2;

    int slux = olux + sdx;
    int sluy = oluy + sdy;

    _imgShadow = imgShadow;
    _imgShadow.setPosition(slux, sluy);
  }

  // maps a stage resource id to a sphere object type
  public static int getObjectType(byte id) throws StageFormatException {
    int objectType;
    switch (id) {
      case 36:
        objectType = TREE1;
        break;
      case 37:
        objectType = TREE2;
        break;
      case 34:
        objectType = TIRES1;
        break;
      case 63:
        objectType = CACTUS1;
        break;
      case 64:
        objectType = CACTUS2;
        break;
      case 65:
        objectType = CACTUS3;
        break;
      case 87:
        objectType = CHRISTMAS_TREE1;
        break;
      case 88:
        objectType = CHRISTMAS_TREE2;
        break;
      case 90:
        objectType = WINTER_TREE1;
        break;
      case 97:
        objectType = SNOWMAN;
        break;
      case 98:
        objectType = BARREL;
        break;
      case 101:
        objectType = PILE;
        break;
      // Any id without a case is rejected, so a new sphere type needs both a constant and a case
      // here.
      default:
        throw new StageFormatException("No SolidSphere type for id=" + id);
    }
    return objectType;
  }

  // ###################### GameObject ########################
  public int getID() {
    return SHAPE_SPHERE;
  }

  public int getEID() {
    return ELEMENT_SOLIDSPHERE;
  }

  public int getType() {
    return _type;
  }

  // ###################### Sphere ############################
  public int getRadius() {
    return _radius;
  }

  public Point2D getCenter() {
    return _acenter;
  }

  /**
   * Image center, whereas getCenter returns the shifted collision center.
   */
  public Point2D getICenter() {
    return _icenter;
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

  public int getElasticity() {
    return _elasticity;
  }

  /**
   * These setters do nothing, so the sphere never moves.
   */
  public void setCenter(Point2D p) {
  }

  public void setID(int type) {
  }

  public void setSpeed(int speed) {
  }

  public void setSpeedF(int speed) {
  }

  public void setVelocity(Vector2D v) {
  }

  public void setVelocity(int speed) {
  }

  // ###################### Obstructive #######################
  public int getDamage() {
    // Every sphere, barrels included, deals 10 on contact.
    return 10;
  }

  /**
   * Ignores damage and f: a barrel explodes and reports true, any other type reports false.
   */
  public boolean hit(int damage, boolean f) {
    boolean destroy;
    if (getType() == BARREL) {
      explode();
      destroy = true;
    } else {
      destroy = false;
    }
    return destroy;
  }

  /**
   * A barrel passes BARREL_EXPL_DAMAGE to the other object and halves its speeds with integer
   * division (speed 7 becomes 3); that object must also implement Shape or the cast throws
   * ClassCastException. The barrel's own state is not changed here.
   */
  public void hit(Obstructive obstr) {
    if (getType() == BARREL) {
      obstr.hit(BARREL_EXPL_DAMAGE, true);

      Shape shape = (Shape) obstr;
      shape.setSpeedF(shape.getSpeedF() / 2);
      shape.setSpeed(shape.getSpeed() / 2);
    }
  }

  /**
   * A barrel starts with 15 energy, so a mark of damage 10 leaves 5 and a second drops it to -5
   * and explodes it; other types only collect marks.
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

  /**
   * Visibility stays on here and is cleared by the next think(), so marks can still land until
   * then; sound effect 2 plays only when the effects player is enabled.
   */
  private void explode() {
    _state = STATE_EXPLODE;
    _fxDestroy.activate();

    if (GameLogic.getSFXPlayer().isEnabled()) {
      GameLogic.getSFXPlayer().play(2);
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

  public Point2D[] getFraming(boolean accurate) {
    return _framing;
  }

  public Vector getOccupied(Grid grid) {
    int cx = _icenter.getX();
    int cy = _icenter.getY();
    int w = _imgObject.getWidth();
    int h = _imgObject.getHeight();

    Vector nodes = grid.getRNodes(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, true);
    return nodes;
  }

  /**
   * While exploding, the sphere is hidden on each tick and becomes destroyed once the effect
   * reports inactive; --i keeps a wasted mark's removal from skipping the mark that shifts into
   * its slot.
   */
  public void think() {
    if (isExploding()) {
      _fxDestroy.think();
      _visible = false;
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
   * Only records that the sphere should be painted this frame; the bounds are ignored.
   */
  public void draw(int x1, int y1, int x2, int y2) {
    _drawRequest = true;
  }

  public void drawShadow(Graphics g) {
    if (_drawRequest == true) {
      if (_imgShadow != null) {
        _imgShadow.paint(g);
      }
    }
  }

  /**
   * Painting depends on visibility, so the sprite disappears from the first think() after an
   * explosion starts.
   */
  public void draw(Graphics g) {
    if (_drawRequest == true) {
      if (isVisible()) {
        drawObject(g);
      }
    }
  }

  public void drawLocalFX(Graphics g) {
  }

  /**
   * Clears the flag, so drawShadow and draw(Graphics) must come first within a frame.
   */
  public void drawGlobalFX(Graphics g) {
    if (_drawRequest == true) {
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

  private void drawObject(Graphics g) {
    _imgObject.paint(g);
  }
}
