package com.lannolor.deathrace.stage;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a checkpoint, ie. the virtual line which the player should pass in order to finish a lap
 */
public class Checkpoint {
    private final static int DIR_LEFT=0; //direction: left-to-right
    private final static int DIR_RIGHT=1; //direction:right-to-left
    private final static int DIR_UP=2; //direction:bottom-to-up
    private final static int DIR_DOWN=3; //direction:up-to-bottom
    
    /** whether the checkpoint animation is paused */
    private boolean _isPaused;
    /** number of arrows currently visible */
    private int _arrowsVisible;
    /** used to now when to stop the check point animation */
    private byte _blinkCount;
    /** number of times the checkpoint animation must run  */
    private final int HOW_MANY_BLINKS = 3;
    /** the interval between two blink state changes, in milliseconds */
    private final int BLINK_INTERVAL = 200;
    /** the interval at which an arrow gets added */ 
    private final int ARROWS_ADD_TIME = 100;    
    /** the pause time MUST be recorded in order to shift the blinking time */
    private long _pauseTime;
    /** the point in time a checkpoint was check */
    private long _checkTime;
    /** the last time at which the arrows got modified */
    private long _lastArrowTime;
    /** the number of arrows used to display the checkpoint, before being checked */       
    private final int MAX_ARROWS = 3;
    /** the 2-D vector representing the checkpoint */
    private Vector2D _vector;
    /** the center position of the checkpoint */
    private Point2D _center;
    /** the time bonus to add when the checkpoint gets cleared */
    private int _timeBonus;
    /** the directional arrow sprite to display */
    private Sprite _image; 
    /** tile object that this checkpoints belongs to */
    private Tile _tile; 
    /** is the checkpoint visible */
    private boolean _isVisible;
    /** is the checkpoint checked */
    private boolean _isChecked;
    /** working vector */
    private Vector2D _tmpVector;
    /** working point */
    private Point2D _tmpPoint;
    /** computed half the width of the checkpoint */
    private final int CHECKPOINT_HALFWIDTH;    
    /** distance between to successive arrows */
    private final int ARROWS_DIST;
    /** used to determine what kind of drawing to implement */
    private int _direction;
    
    /**
     * Constructor
     * @param vector the 2-D vector representing the checkpoint
     * @param pt the center position of the checkpoint
     * @param timeBonus the time bonus to add when the checkpoint gets cleared
     * @param image the directional arrow sprite to display
     */
    public Checkpoint(Vector2D vector, Point2D pt, int timeBonus, Sprite image) {
        _vector = vector;
        _center = pt;
        _timeBonus = timeBonus;
        _image = image; 
        _isVisible = true;
        _tmpVector = new Vector2D();
        _tmpPoint = new Point2D();
        
        updateDirection();
        
        // sizes scaled relative to the arrow sprite width
        CHECKPOINT_HALFWIDTH = (image.getWidth()*60)/21;
        ARROWS_DIST = (image.getWidth()*15)/21;
    }

    public void deinit() {
        _image = null;
        _tile = null;
    }
    /**
     * Sets the check status
     */
    public void check(boolean check) {
        _isChecked = check;
        if(check) {
            _blinkCount = 0;
            // Checking shows all three arrows at once and restarts the blink sequence from now.
            _arrowsVisible = MAX_ARROWS;
            _checkTime = System.currentTimeMillis();
        } else {
            // Unchecking forces visibility back on, since blinking may have left the checkpoint
            // hidden.
            _isVisible= true;
        }
    } 
    
    public long getDistanceFromPoint(Point2D point) {
        // Projects the point offset onto the checkpoint normal, then forms the vector from the
        // point to its foot on the checkpoint line.
        _tmpVector.setVector(point,_center);
        _tmpVector = _vector.normal().proj(_tmpVector);
        _tmpVector.mul_T(-1);

        _tmpPoint.setPoint(_center.getX()+_tmpVector.getX(), _center.getY()+_tmpVector.getY());
        _tmpVector.setVector(point, _tmpPoint);

        long distance = _tmpVector.len2();
        // A negative result means the point is off to the side (more than 20 degrees from the
        // checkpoint direction) or farther than the checkpoint length, both compared as squared
        // lengths.
        if(Engine.abs(_tmpVector.getAngle()-_vector.getAngle()) > 20  || distance>_vector.len2()) {
            distance *= -1;
        }        
        return distance;
    }
    
    /**
     * Draws the checkpoint
     * @param g the graph context
     */
    public void draw(Graphics g) {
        if(!_isVisible) {
            return;
        }
        if(_isChecked) {
            _image.setFrame(1);
        } else {
            _image.setFrame(0);  
        }
        
        if(isHorizontal()) {
            int xPos = _center.getX()-CHECKPOINT_HALFWIDTH;
            int yPos = _center.getY()-(_image.getHeight()>>1);
            _image.setTransform(Sprite.TRANS_NONE);
            for(int i=0; i<_arrowsVisible; i++) {
                _image.setPosition(xPos, yPos);
                _image.paint(g);
                    xPos+=ARROWS_DIST;
            }
            // Right-hand arrows use a mirrored transform and start at the far edge, stepping back
            // toward the center.
            _image.setTransform(Sprite.TRANS_MIRROR);
            xPos = _center.getX()+CHECKPOINT_HALFWIDTH-_image.getWidth();
            for(int i=0; i<_arrowsVisible; i++) {
                _image.setPosition(xPos, yPos);
                _image.paint(g);
                    xPos-=ARROWS_DIST;
            }
        } else {
            
            int xPos = _center.getX()-(_image.getWidth()>>1);
            int yPos = _center.getY()-CHECKPOINT_HALFWIDTH;           
            _image.setTransform(Sprite.TRANS_ROT90);
            for(int i=0; i<_arrowsVisible; i++) {
                _image.setPosition(xPos, yPos);
                _image.paint(g);
                    yPos+=ARROWS_DIST;
            }
            _image.setTransform(Sprite.TRANS_ROT270);
            yPos = _center.getY()+CHECKPOINT_HALFWIDTH-_image.getHeight();
            for(int i=0; i<_arrowsVisible; i++) {
                _image.setPosition(xPos, yPos);
                _image.paint(g);
                    yPos-=ARROWS_DIST;
            }
        }        
    }
    public Vector2D getVector() {
        return _vector;
    }
    public Point2D getCenter() {
        return _center;
    }
    public Tile getTile() {
        return _tile;
    }
    public int getTimeBonus() {
        return _timeBonus;
    }
    public boolean isChecked() {
        return _isChecked;
    }

    /**
     * Returns true if the checkpoint check down animation is over
     * @return boolean
     */
    public boolean isCheckAnimOver() {
        // Each blink is one hide plus one show, so the animation ends after HOW_MANY_BLINKS*2
        // visibility toggles.
        return _blinkCount >= HOW_MANY_BLINKS*2;
    } 

    
    public boolean isPointAfter(Point2D point) {
        boolean result = false;
        
        switch(_direction) {
            case DIR_DOWN:
                result = point.y < _center.y;
            break;
            
            case DIR_UP:
                result = point.y > _center.y;
            break;
            
            case DIR_RIGHT:
                result = point.x < _center.x;
            break;
            
            case DIR_LEFT:
                result = point.x > _center.x;
            break;                
        }
        
        return result;
    }
    
    /**
     * Returns true of the checkpoint is horizontal
     * @return boolean
     */
    public boolean isHorizontal() {
        // Checkpoint vectors near 90 or 270 degrees give a horizontal arrow row; everything else
        // is drawn vertically.
        int angleMargin = 20;
        int chkptAngle = _vector.getAngle();
        return Engine.abs(chkptAngle-90)<angleMargin || Engine.abs(chkptAngle-270)<angleMargin;    
    }        
    
    /**
     * Pauses the blinking of the checkpoints
     * @param pause
     */
    public void setPause(boolean pause) {
        // Repeated calls with the same value are ignored, so _pauseTime is not overwritten while
        // already paused.
        if(_isPaused!=pause) {
            _isPaused = pause;
            if(_isPaused) {
                _pauseTime = System.currentTimeMillis();
            } else {
                //set back the initial pause time to avoid that the checkpoints blink at weird rate
                _lastArrowTime += System.currentTimeMillis()-_pauseTime;
                _checkTime += System.currentTimeMillis()-_pauseTime;
            }
        }
    
    }
    public void setCenter(Point2D point) {
        _center = point;
    }
    public void setTile(Tile tile) {
        _tile = tile;
    }
    public void setTimeBonus(int timeBonus) {
        _timeBonus = timeBonus;
    }
    public void setImage(Sprite img) {
        _image = img;
    }    
    public void setVector(Vector2D vector) {
        _vector = vector;
        updateDirection();
    }
    public void think()    {
        long currentTime = System.currentTimeMillis();        
        if(!_isChecked) {
            if((currentTime-_lastArrowTime) >ARROWS_ADD_TIME) {
                _arrowsVisible++;
                _lastArrowTime = currentTime;
            }
            // The arrow count cycles 1, 2, 3, then wraps to 0 right after reaching 4, so at most
            // MAX_ARROWS arrows are ever drawn.
            if(_arrowsVisible>MAX_ARROWS) {
                _arrowsVisible = 0;
            }
        } else {
            // Visibility toggles every BLINK_INTERVAL ms since the check time, e.g. 0-199 ms
            // visible, 200-399 hidden; each toggle counts as half a blink.
            boolean isVisibleTmp = (((currentTime-_checkTime)/BLINK_INTERVAL)%2)==0;
            if(isVisibleTmp!=_isVisible) {
                _isVisible = isVisibleTmp;
                _blinkCount++;
            }
        }    
    }
    public String toString(){
        return "center="+_center+" vector="+_vector+" angle="+_vector.getAngle(); 
    }
    
    /**
     * Updates the current drawing direction
     */
    private void updateDirection() {
        int angle = _vector.getAngle();
        // Angles within 10 of 0, 90 or 180 pick those directions; any other angle, including near
        // 270, falls to DIR_DOWN.
        if(Engine.abs(angle-0)<10) {
            _direction = DIR_RIGHT;            
        } else if(Engine.abs(angle-90)<10) {
            _direction = DIR_UP;            
        } else if(Engine.abs(angle-180)<10) {
            _direction = DIR_LEFT;            
        } else {
            _direction = DIR_DOWN;            
        }        
    }
}
