/*
 * Base contract for world elements. Each reports a type and an ELEMENT_* code through getEID,
 * lists the grid cells it occupies, thinks once per step, and draws either into a region or onto a
 * Graphics.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.stage.Grid;

import javax.microedition.lcdui.Graphics;

public interface Elementary {

  public final static int ELEMENT_SOLIDBOX = 0;
  public final static int ELEMENT_SOLIDSPHERE = 1;
  public final static int ELEMENT_CAR = 2;
  public final static int ELEMENT_BONUS = 3;
  public final static int ELEMENT_BULLET = 4;
  public final static int ELEMENT_WALL = 5;
  public final static int ELEMENT_ROUGHBOX = 6;
  public final static int ELEMENT_ROUGHSPHERE = 7;
  public final static int NON_DESTROYABLE = 999;


  /**
   * The kind within an element class; Bullet returns its BULLET_* constant here.
   */
  public int getType();

  // Возвращает ElementaryID
  public int getEID();

  // Возвращает занимаемые объектом ячейки сетки
  public Vector getOccupied(Grid inspector);

  public void think();
  public void draw(int x1, int y1, int x2, int y2);
  public void draw(Graphics g);

}
