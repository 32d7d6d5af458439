/*
 * Contract for elements that can be delayed, report whether they are alive or dead, and draw a
 * global effect.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;

public interface Collectable extends Elementary {

  public void delay(int period);
  public boolean isAlive();
  public boolean isDead();

  public void drawGlobalFX(Graphics g);

}
