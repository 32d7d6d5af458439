/*
 * A bullet is a line segment from a start point along its direction, scaled to the weapon's range,
 * and it carries damage set by its type and a percentage boost. It moves through a small state
 * machine. It starts flying, and move() turns a still-flying bullet into waste after one step.
 * destroy() or miss() instead switch it to an effect state, and think() advances that FX animation
 * until it ends and the bullet is wasted. drawGlobalFX shows the hit or miss effect, either at a
 * stored point or at an offset that turns with a moving center. Speed, mass, elasticity and
 * velocity report zero, and the speed, velocity and center setters ignore their input.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.stage.FX;
import com.lannolor.deathrace.stage.Grid;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Line;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Shape;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

public class Bullet implements Line, Destructive {

  public static final int BULLET_GUN = 1; /*Gun*/
  public static final int BULLET_MACHINEGUN = 2; /*Machine Gun*/
  public static final int BULLET_FIRE = 3; /*Drop of fire*/
  public static final int BULLET_GRENADE = 4; /*Grenade*/
  public static final int BULLET_LASER_RAY = 5;

  private static final int DAMAGE_GUN = 25;
  private static final int DAMAGE_MACHINEGUN = 10;
  private static final int DAMAGE_FIRE = 50;
  private static final int DAMAGE_GRENADE = 75;
  private static final int DAMAGE_RAY = 100;

  public static final int DAMAGE_NONE = -1;

  private final static int STATE_FLY = 1;
  private final static int STATE_DESTROY = 2;
  private final static int STATE_MISS = 3;
  private final static int STATE_WASTE = 4;

  private final Vector2D vline;
  private final Point2D[] _points;
  private int _type;
  private int _damage;
  private Car _parent;
  private FX _fxDestroy;
  private FX _fxMiss;

  private int _state;
  private Point2D _pt1;
  private int _angle;
  private Vector2D _place1;

  private int _colorTrajectory;

  public Bullet(int type, Car parent, Point2D startPoint, Vector2D direction, long range, int dmgBoostPercent) {
    _type = type;

    // The direction is rescaled so its length equals range, for example direction (3,4) with
    // length 5 and range 100 gives (60,80); direction must be non-zero because its length is the
    // divisor.
    vline = direction.mul(range).div(direction.len());

    _points = new Point2D[2];
    _points[0] = startPoint; // Начало пули
    // The far end sits one full range away from the start, so the segment covers the whole shot in
    // one step.
    _points[1] = startPoint.add(vline); // Конец пули

    _parent = parent;

    _state = STATE_FLY;
    init(type, dmgBoostPercent);
  }

  public Bullet(int type, Car parent, Point2D startPoint, Vector2D direction, long range, int dmgBoostPercent, int colorTrajectory) {
    this(type, parent, startPoint, direction, range, dmgBoostPercent);
    _colorTrajectory = colorTrajectory;

  }

  /**
   * Damage is base*(100+boost)/100 with integer truncation, so a gun with a 10 percent boost gets
   * 25*110/100 = 27; a type outside the five constants leaves damage at 0 and no hit effect.
   */
  private void init(int type, int dmgBoostPercent) {
    switch(type) {
    case BULLET_GUN:
      _damage = DAMAGE_GUN*(100+dmgBoostPercent)/100;
      _fxDestroy = new FX(GameLogic.loadSprite(Resources.GUNHITSMALL), 1, 2);
      break;
    case BULLET_MACHINEGUN:
      _damage = DAMAGE_MACHINEGUN*(100+dmgBoostPercent)/100;
      _fxDestroy = new FX(GameLogic.loadSprite(Resources.GUNHITMEDIUM), 1, 2);
      break;
    case BULLET_FIRE:
      _damage = DAMAGE_FIRE*(100+dmgBoostPercent)/100;
      _fxDestroy = new FX(GameLogic.loadSprite(Resources.GUNINCINATORHIT), 1, 2);
      break;
    case BULLET_GRENADE:
      _damage = DAMAGE_GRENADE*(100+dmgBoostPercent)/100;
      _fxDestroy = new FX(GameLogic.loadSprite(Resources.GUNHITBIG), 1, 2);
      break;
    case BULLET_LASER_RAY:
      // For the laser, a boost equal to DAMAGE_NONE (-1) means no damage at all rather than a one
      // percent cut, so such a ray only shows its effect.
      _damage = (dmgBoostPercent == DAMAGE_NONE) ? 0 : (DAMAGE_RAY*(100+dmgBoostPercent)/100);
      _fxDestroy = new FX(GameLogic.loadSprite(Resources.GUNLASERHIT), 1, 1);
      break;
    }
  }

  public void deinit() {
    _parent = null;
    _fxDestroy = null;
    _fxMiss = null;
  }

  public int getID() {
    return Shape.SHAPE_LINE;
  }

  public int getEID() {
    return Elementary.ELEMENT_BULLET;
  }

  public Point2D[] getFraming(boolean displacement) {
    return null;
  }

  public int getType() {
    return _type;
  }

  public int getDamage() {
    return _damage;
  }

  public Car getParent() {
    return _parent;
  }
  public int getColor() {
    return _colorTrajectory;
  }

  public Vector2D getVector() {
    return vline;
  }

  public Point2D[] getVertices() {
    return _points;
  }
  public Point2D getCenter() {
    // The start point stands in as the center.
    return _points[0];
  }

  public int getSpeed() {
    return 0;
  }

  public int getSpeedF() {
    return 0;
  }

  public Vector2D getVelocity() {
    return VZERO;
  }
  public int getMass() {
    return 0;
  }

  public int getElasticity() {
    return 0;
  }

  /**
   * The position is fixed by the constructor; setCenter leaves the segment unchanged.
   */
  public void setCenter(Point2D p) {
  }

  public Vector getOccupied(Grid grid) {
    // Asks the grid for the nodes the segment passes through, from start point to end point.
    Vector nodes = grid.getRNodes(_points[0].getX(), _points[0].getY(), _points[1].getX(), _points[1].getY(), false);

    return nodes;
  }

  public void move() {
    // Only a flying bullet changes here; in hit or miss states the effect keeps playing until
    // think() wastes the bullet.
    switch(_state) {
    case STATE_FLY:
      // A flying bullet lives for a single move only
      _state = STATE_WASTE;
      break;
    }
  }

  public void setSpeed(int speed) {
  }
  public void setSpeedF(int speed) {
  }

  public void setVelocity(Vector2D v) {
  }
  public void setVelocity(int speed) {
  }

  public void setCollisionPoint(Point2D point) {
  }

  public void destroy(Point2D point) {
    // The hit point is stored for drawGlobalFX(g), which draws the hit effect there.
    _pt1 = point;
    _fxDestroy.activate();
    _state = STATE_DESTROY;
  }
  public void destroy(Vector2D place, int angle) {
    // The angle and offset at the moment of the hit are kept so drawGlobalFX(g, pc, angle) can
    // turn the effect along with the body that was hit.
    _angle = angle;
    _place1 = place;
    _place1.base();
    _fxDestroy.activate();
    _state = STATE_DESTROY;
  }

  public void miss(Point2D point) {
    _pt1 = point;
    _state = STATE_MISS;
    // Each call builds a new miss effect placed at the given point.
    _fxMiss = new FX(GameLogic.loadSprite(Resources.MISSEDSHOTANIM), point, 1, 2);
    _fxMiss.activate();
  }


  public void waste() {
    _state = STATE_WASTE;
  }
  public boolean isWasted() {
    return _state == STATE_WASTE;
  }
  public boolean isFlying() {
    return _state == STATE_FLY;
  }

  public void think() {
    // Flying and wasted bullets do nothing here; a finished effect ends the bullet's life by
    // wasting it.
    switch(_state) {
    case STATE_DESTROY:
      _fxDestroy.think();
      if (!_fxDestroy.isActive())
        waste();
      break;
    case STATE_MISS:
      _fxMiss.think();
      if (!_fxMiss.isActive())
        waste();
      break;
    }
  }

  public void draw(int x1, int y1, int x2, int y2) {
  }
  public void draw(Graphics g) {
  }
  public void drawGlobalFX(Graphics g) {
    // Only hit and miss states draw anything, both at the point stored by destroy(point) or
    // miss().
    switch(_state) {
    case STATE_DESTROY:
      _fxDestroy.draw(g, _pt1);
      break;
    case STATE_MISS:
      _fxMiss.draw(g, _pt1);
      break;
    }
  }

  public void drawGlobalFX(Graphics g, Point2D pc, int angle) {
    switch(_state) {
    case STATE_DESTROY:
      // The stored offset is turned by Engine.diff of the current and recorded angles and then
      // added to pc, so the hit effect stays on the same spot of a turning body. Misses are not
      // drawn here.
      int delta = Engine.diff(angle, _angle);
      Vector2D rotated = _place1.rotate(delta);
      Point2D p = pc.add(rotated);
      int x = p.getX();
      int y = p.getY();
      _fxDestroy.draw(g, x, y);
      break;
    }
  }

}
