/*
 * Camera computes the translation that keeps a followed shape in view. The anchor is the shape's
 * center pushed ahead along its velocity by part of a radius, in proportion to speed over the
 * maximum. It is clamped so the window stays inside the area and then negated into _transX and
 * _transY. setArea and setMaxVelocity must come before follow, since they give the clamp bounds
 * and the speed divisor. smooth(true) makes the following calls glide toward the target instead of
 * jumping. The anchor point and vectors are reused, so each call overwrites the last result.
 */
package com.lannolor.deathrace;

import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Shape;
import com.lannolor.physics2d.Vector2D;

public class Camera {

  /**
   * These are steps in tenths of the remaining gap, one per follow call; with ten entries,
   * smoothing lasts ten calls.
   */
  private final int[] MULTIPLIERS = {1, 1, 2, 3, 4, 5, 6, 7, 8, 9};
  private final int DIVIDEND = 10;

  private int _transX; // Горизонтальное смещение трассы относительно олицетворяемой камеры
  private int _transY; // Вертикальное смещение трассы относительно олицетворяемой камеры
  private int _maxv; // Максимальная скорость транспорта

  private int _areaWidth;
  private int _areaHeight;

  private int _wndWidth;
  private int _wndHeight;

  private int _wndRadius;

  private int _xmin;
  private int _xmax;
  private int _ymin;
  private int _ymax;

  private boolean _smoothing;
  private int _smoothIter;

  private final Point2D _ruCurrPoint = new Point2D();
  private final Point2D _ruLastPoint = new Point2D();
  private final Point2D _ruAnchorPoint = new Point2D();
  private final Vector2D _ruDisplacement = new Vector2D();
  private final Vector2D _ruAnchorV = new Vector2D();

  public Camera(int width, int height, int radius) {
    _wndWidth = width;
    _wndHeight = height;
    _wndRadius = radius << 6;
  }

  public void setArea(int width, int height) {
    _areaWidth = width;
    _areaHeight = height;

    // The anchor stays at least half a window from each edge; for a window 240 wide in an area
    // 1000 wide, x is kept in [120,880]. If the area is narrower than the window, the clamp always
    // yields _xmin.
    _xmin = _wndWidth/2;
    _xmax = _areaWidth - _xmin;
    _ymin = _wndHeight/2;
    _ymax = _areaHeight - _ymin;
  }
  public void setMaxVelocity(int maxv) {
    _maxv = maxv;
  }

  public int getTransX() {
    return _transX;
  }
  public int getTransY() {
    return _transY;
  }
  public int getWidth() {
    return _wndWidth;
  }
  public int getHeight() {
    return _wndHeight;
  }
  public void follow(Shape shape) {
    Point2D anchor = getCameraAnchor(shape.getCenter(), shape.getVelocity(), _wndRadius, _maxv);
    int x = anchor.getX();
    int y = anchor.getY();
    x = Math.max(_xmin, Math.min(_xmax, x));
    y = Math.max(_ymin, Math.min(_ymax, y));
    // Subtracting half the window turns the anchor into the window's top-left corner, and the
    // translation is its negative.
    x -= _xmin;
    y -= _ymin;

    if (isSmoothing()) {
      _ruLastPoint.setPoint(getTransX(), getTransY());
      _ruCurrPoint.setPoint(-x, -y);
      _ruDisplacement.setVector(_ruLastPoint, _ruCurrPoint);
      int step = MULTIPLIERS[_smoothIter];
      _smoothIter++;
      // After the last multiplier, smoothing switches off, so later calls move straight to the
      // target.
      if (_smoothIter == MULTIPLIERS.length) {
        smooth(false);
        _transX = -x;
        _transY = -y;
      }
      // Move by step/DIVIDEND of the remaining displacement
      Point2D d = _ruLastPoint.add_T(_ruDisplacement.mul_T(step).div_T(DIVIDEND));
      _transX = d.getX();
      _transY = d.getY();
    }
    else {
      _transX = -x;
      _transY = -y;
    }
  }

  public void smooth(boolean smooth) {
    _smoothing = smooth;
    if (smooth)
      _smoothIter = 0;
  }
  private boolean isSmoothing() {
    return _smoothing;
  }

  private Point2D getCameraAnchor(Point2D center, Vector2D v, int radius, int maxv) {
    Vector2D ov = _ruAnchorV;
    // With no velocity the anchor is the center itself, which also avoids dividing by a zero
    // length.
    if (v.isZero())
      ov.setVector(0L, 0L);
    else {
      long vlen = v.len();
      // The lead grows with speed: at max speed it is the full radius, and at half of max it is
      // half the radius. The velocity is then rescaled to that length.
      long offset = radius * vlen / maxv;
      ov.setVector(v).mul_T(offset).div_T(vlen);
    }
    _ruAnchorPoint.setPoint(center).add_T(ov);
    return _ruAnchorPoint;
  }

}
