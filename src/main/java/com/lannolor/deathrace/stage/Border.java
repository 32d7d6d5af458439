package com.lannolor.deathrace.stage;

import com.lannolor.physics2d.Engine;

import javax.microedition.lcdui.Graphics;

/**
 * Borders are tile-shaped walls. They can have 1 or 2 corner piles.
 */
public class Border {
    /** a corner pile, may be null */
    private SolidSphere _pile1;
    
    /** a second corner pile */
    private SolidSphere _pile2;
    
    /** a wall of a tile size */
    private Wall _wall;
    
    private boolean _drawRequest;
    
    private boolean _quarter12;
    
    /**
     * Constructor
     * @param pile2 a corner pile
     * @param wall a wall
     */
    public Border(SolidSphere pile2, Wall wall) {
        _pile1 = null;
        _pile2 = pile2;
        _wall = wall;
        // Computed once from the wall angle, so a later angle change on the wall does not update
        // the paint order.
        _quarter12 = isQuarter12(_wall.getAngle());
    }
    
    /**
     * Constructor
     * @param pile1 a corner pile
     * @param pile2 a corner pile
     * @param wall a wall of a tile size
     */
    public Border(SolidSphere pile1, SolidSphere pile2, Wall wall) {
        _pile1 = pile1;
        _pile2 = pile2;
        _wall = wall;
        _quarter12 = isQuarter12(_wall.getAngle());
    }
    
    /**
     * Returns true if the angle is in Quarter 1 or Quarter 2
     * @param angle
     * @return boolean true if angle in Q1 or Q2
     */
    private boolean isQuarter12(int angle) {
        int quarter = Engine.getQuarter(angle);
        return quarter == 1 || quarter == 2;
    }
    
    /**
     * Returns the wall
     * @return Wall the wall instance
     */
    public Wall getWall() {
        return _wall;
    }
    
    /**
     * Requests a draw of the border for the given area
     * @param left
     * @param top
     * @param width
     * @param height
     */
    public void draw(int left, int top, int width, int height) {
        _drawRequest = true;
        if(_pile1 != null) {
            _pile1.draw(left, top, width, height);
        }
        // _pile2 is always dereferenced, so both constructors require a non-null pile2; only
        // _pile1 may be null.
        _pile2.draw(left, top, width, height);
    }
    
    /**
     * Draws the border if a draw was requested
     * @param g the graph context
     */
    public void draw(Graphics g) {
        // The request flag is consumed here, so a border is painted at most once per draw(left,
        // top, width, height) call even if several nodes hold it.
        if(_drawRequest) {
            _drawRequest = false;
        } else {
            return;
        }
        
        // Paint order depends on the wall angle: in quarters 1 and 2 pile2 goes first, otherwise
        // last, so the pile nearer the viewer overlaps the wall.
        if(_quarter12) {
            _pile2.draw(g);
            _wall.draw(g);
            if(_pile1 != null) {
                _pile1.draw(g);
            }
        } else {
            if(_pile1 != null) {
                _pile1.draw(g);
            }
            _wall.draw(g);
            _pile2.draw(g);
            
        }
    }
}
