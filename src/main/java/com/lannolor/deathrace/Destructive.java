/*
 * Contract for damaging projectiles owned by a car. They move one step, then end by a hit at a
 * point or at an angle-relative place, by a miss, or by waste, and they draw their effect at a
 * fixed or turning spot.
 */
package com.lannolor.deathrace;

import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

public interface Destructive extends Elementary {

  public void deinit();

  public int getDamage();

  public Car getParent();
  public int getColor();

  public void move();
  public void destroy(Point2D point);
  public void destroy(Vector2D place, int angle);
  public void miss(Point2D point);
  public void waste();
  public boolean isWasted();

  public boolean isFlying();

  public void drawGlobalFX(Graphics g);
  public void drawGlobalFX(Graphics g, Point2D pc, int angle);

}
