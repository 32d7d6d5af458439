package com.lannolor.deathrace.stage;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.physics2d.Point2D;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a graphic special effect (eg. explosions)
 */
public class FX {

    public final static int LOOP_INFINITE   =   -1;
    
    public final static int SPEED_VERY_FAST =    1;

    public final static int SPEED_FAST      =    2;
    
    public final static int SPEED_MEDIUM    =    3;
    
    public final static int SPEED_SLOW      =    4;
    
    /** the fx is running */
    private final static int STATE_ACTIVE    =   1;
    
    /** the fx is stopped */
    private final static int STATE_INACTIVE      =   2;
    
    /** the center of the fx, may be null */
    private   Point2D  _center;
    
    /** the fx image */
    private   final  Sprite  _image;
    
    /** the max speed */
    private   final  int  _maxSpeed;

    /** the max frame number in the FX */
    private   final  int  _maxFrames;
    
    /** max loop number */
    private   final  int  _maxLoop;
    
    /** the frame a loop restarts at, -1 to restart at the first frame */
    private   final  int  _loopStartFrame;
    
    /** set to false to draw only when a draw was requested */
    private   final  boolean  _fullDraw;
    
    /** the loop counter */
    private   int  _ctrLoop;

    /** the current frame */
    private   int _frame;    
    
    /** the speed counter */
    private   int  _ctrFrame;
    
    /** the state of the fx */
    private   int _state;

    /** true while the fx is hidden in pause mode */
    private   boolean _pause;
    
    private boolean _drawRequest;

    private int _pauseMaxSpeed;
    
    private boolean _pauseMode;

    /** Constructor
     * @param image the fx image
     * @param loop the number of loop the fx must do
     * @param speed the speed at which our loop switch frames
     * @param loopStartFrame the frame the fx will loop with
     */
    public FX(Sprite image, int loop, int speed, int loopStartFrame) {
        
        _center  = null;

       _state = STATE_INACTIVE;
       
        _image   = image;
        // The reference pixel is the sprite center, so positions given to this fx place its
        // center.
        _image.defineReferencePixel(_image.getWidth()/2, _image.getHeight()/2);
         
        _maxSpeed  = speed;

        _maxFrames = _image.getFrameSequenceLength();
        
        _maxLoop   = loop; 

        _loopStartFrame = loopStartFrame;
        
        _fullDraw = true;
        
        init();
    }

    
    /** Constructor
     * @param image the fx image
     * @param loop the number of loop the fx must do
     * @param speed the speed at which our loop switch frames
     */
    public FX(Sprite image, int loop, int speed) {
        
        _center  = null;

       _state = STATE_INACTIVE;
       
        _image   = image;
        _image.defineReferencePixel(_image.getWidth()/2, _image.getHeight()/2);
         
        _maxSpeed  = speed;

        _maxFrames = _image.getFrameSequenceLength();
        
        _maxLoop   = loop; 

        _loopStartFrame = -1;
        
        _fullDraw = true;
        
        init();
    }
    
  /** Constructor
   * @param image the fx image
   * @param x
   * @param y
   * @param loop the number of loop the fx must do
   * @param speed the speed at which our loop switch frames
   * @param fullDraw false if the fx must only be drawn when a draw was requested
   */
    public FX(Sprite image, int x, int y, int loop, int speed, boolean fullDraw) {
    	
    	_center  = new Point2D(x,y,Point2D.NORMAL);

    	_state = STATE_INACTIVE;
    	 
    	_image   = image;
    	_image.defineReferencePixel(_image.getWidth()/2, _image.getHeight()/2);
    	_image.setRefPixelPosition(x,y);
    	  
    	_maxSpeed  = speed;

    	_maxFrames = _image.getFrameSequenceLength();
    	
    	_maxLoop   = loop; 

    	_loopStartFrame = -1;
    	
    	_fullDraw = fullDraw;
    	
    	init();
   }
    
    /** Constructor
     * @param image the fx image
     * @param center the center of the fx
     * @param loop the number of loop the fx must do
     * @param speed the speed at which our loop switch frames
     */
    public FX(Sprite image, Point2D center, int loop, int speed) {
        
        _center  = center;

       _state = STATE_INACTIVE;
       
        _image   = image;
        _image.defineReferencePixel(_image.getWidth()/2, _image.getHeight()/2);
        _image.setRefPixelPosition(center.getX(), center.getY());
         
        _maxSpeed  = speed;

        _maxFrames = _image.getFrameSequenceLength();
        
        _maxLoop   = loop; 

        _loopStartFrame = -1;
        
        _fullDraw = true;
        
        init();
    }

	public void setPauseInterval(boolean value) {
		_pauseMode = value;
	}

    
    private void init() {
       _ctrLoop  = 0;
       _ctrFrame     = -1;
       _frame     = 0;
       _pause     = false;
    }

    public boolean isActive() {
        return _state == STATE_ACTIVE;
    }
    public int getFrame() {
        return _frame;
    }
    public void activate() {
        init();
        _state = STATE_ACTIVE; 
    }
    /**
     * Unlike activate(), this does not set the state to active, so think() will not advance until
     * activate() is called.
     */
    public void activate(int frame) {
        init();
        _frame = frame;
        _image.setFrame(_frame);
    }

    public void deactivate() {
        _state = STATE_INACTIVE;
    }

    /**
     * Requires a center; the two constructors without one leave _center null and this would fail.
     */
    public Point2D[] getFraming() {
    	int x = _center.getX();
        int y = _center.getY();
        int x1 = x -_image.getWidth()/2;
        int y1 = y -_image.getHeight()/2;
    	int x2 = x +_image.getWidth()/2;
    	int y2 = y +_image.getHeight()/2;
        Point2D p1 = new Point2D(x1,y1);
    	Point2D p2 = new Point2D(x2,y2);
    	return new Point2D[] {p1,p2};
    }


	private boolean isPauseMode() {
		return _pauseMode;
	}
	
    public void think() {
        if(isActive()) {
            // _ctrFrame starts at -1 after init, so the first frame change comes after _maxSpeed+1
            // ticks, later ones after _maxSpeed.
            _ctrFrame++;
            if(_ctrFrame>=_maxSpeed) {
            	
            	// In pause mode the fx toggles between shown and hidden at every frame step,
            	// giving a blink.
            	if(isPauseMode()) {
                	_pause = !_pause;
                }
            	
                _ctrFrame = 0;
                final boolean wraps = _frame == _maxFrames - 1;
                if(_loopStartFrame==-1) {
                    _frame++;
                    if(_frame==_maxFrames) {
                        _frame = 0;
                    }                	
                } else {
                    _frame++;
                    if(_frame==_maxFrames) {
                        _frame = _loopStartFrame;
                    }                	
                }
                
                _image.setFrame(_frame);
                // A loop is counted each time the frame wraps, to 0 or to _loopStartFrame; with
                // LOOP_INFINITE (-1) the counter never equals _maxLoop, so the fx never
                // deactivates itself.
                if(wraps) {
                    _ctrLoop++;
                    if(_ctrLoop==_maxLoop) {
                        deactivate();
                    }
                }
            
            }
        }
    }


    public void draw(int left, int top, int width, int height) {
        _drawRequest = true;
    }

    public void draw(Graphics g, Point2D p) {
    	draw(g,p.getX(),p.getY());
    }    
    
    public void draw(Graphics g) {
        // With full draw off, the fx paints only after a draw(left, top, width, height) request,
        // and each request allows a single paint.
        if(!_fullDraw) {
            if(_drawRequest) {
               _drawRequest = false; 
            } else {
                return;
            }            
        }
        if(!_pause) {        	
        	_image.paint(g);
        }
    }
    
    public void draw(Graphics g, int x, int y) {
        if(!_fullDraw) {
            if(_drawRequest) {
               _drawRequest = false; 
            } else {
                return;
            }            
        }
        if(!_pause) {
        	_image.setRefPixelPosition(x, y);
        	_image.paint(g);
        }
    }
    
    
}
