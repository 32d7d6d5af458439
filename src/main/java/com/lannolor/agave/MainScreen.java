/*
 * Connects the Android view to the app logic. The constructor registers itself with MainLogic,
 * size callbacks write the static MainLogic dimensions, and key, trackball and touch events become
 * MainLogic key codes and pointer calls. startCanvas runs the active canvas as a Runnable on a new
 * thread, and think, draw, tick and handleInterruption give the per-frame steps. startCanvas
 * clears wantQuit and wantExit, suspend sets only wantQuit, and finish sets both. setMultiTouch
 * must run before the first onTouchEvent.
 */
package com.lannolor.agave;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.lannolor.agave.system.canvas.AndroidView;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class MainScreen {

	/**
	 * Marks that no trackball key is held; it lies outside the codes translateKeyCode produces.
	 */
	private final static int NO_KEY = 999;
	
	/**
	 * Threshold compared with the absolute X or Y movement of a trackball event.
	 */
	private final static float TRACKBALL_OFFSET = 0.3f;

	private Thread _thread;
	
	private View _activeCanvas;

	private boolean _pause;

	/**
	 * Frame budget in milliseconds, set together with _limitFps in setMaxFps.
	 */
	private int _limitMs;

	private int _limitFps;

	private long _interruptInterval; /* Minimum gap between frames treated as an interruption */

	private boolean _keyClear;

	private boolean _keyBack;
	
	private String _platformName;

	private Main main;

	public boolean wantQuit = false;
	
	public boolean wantExit = false;
	
	public static int frameTick;

	private MainLogic mainLogic;
	
	/**
	 * Id of the pointer whose moves and release reach the logic in multi-touch mode.
	 */
	private int activePID;
	
	private int heldTrackballKey;

	private MotionEventListener motionEventListener; 

	public MainScreen(MainLogic mainLogic, Main main) {
		this.mainLogic = mainLogic;
		this.main = main;
		this.mainLogic.setCanvasReference(this);
		_platformName = System.getProperty("microedition.platform");
	}

	/**
	 * With landscape support and w > h, sizeChanged leaves the sizes written here and copies them
	 * into the tmp* fields as well. For example, 800x480 gives width 800, height 480 and tmpWidth
	 * 800, and notifies landscape true.
	 */
	public void setSize(int w, int h) {
		MainLogic.width = w;
		MainLogic.height = h;
		MainLogic.halfWidth = MainLogic.width / 2;
		MainLogic.halfHeight = MainLogic.height / 2;
		this.sizeChanged(w, h);
	}

	public void sizeChanged(final int width, final int height) {
		if ( Main.hasLandscapeSupport() ) {
			if ( width > height ) {
				MainLogic.tmpWidth = width;
				MainLogic.tmpHeight = height;
				MainLogic.tmpHalfWidth = width / 2;
				MainLogic.tmpHalfHeight = height / 2;
				mainLogic.notifyLandscapeMode(true);
			} else {
				MainLogic.width = width;
				MainLogic.height = height;
				MainLogic.halfWidth = width / 2;
				MainLogic.halfHeight = height / 2;
				mainLogic.notifyLandscapeMode(false);
			}
		} else {
			MainLogic.width = width;
			MainLogic.height = height;
			MainLogic.halfWidth = width / 2;
			MainLogic.halfHeight = height / 2;
		}
	}

	public void showLandscape( boolean value ) {
		mainLogic.notifyLandscapeMode( value );
	}

	/**
	 * With landscape support, sizes count as proper only when not wider than tall: 800x480 gives
	 * false, and 480x800 gives true.
	 */
	public boolean hasProperDimensions() {
		if ( Main.hasLandscapeSupport() ) {
			return (MainLogic.width <= MainLogic.height);
		} else {
			return true;
		}
	}

	/**
	 * Set the minimum time between two frames that is reported to the app logic as an
	 * interruption.
	 * @param interval time gap in milliseconds.
	 */
	public void setInterruptInterval(long interval) {
		_interruptInterval = interval;
	}

	/**
	 * This is the limit FPS of the app. By default, the app uses 16 frames per second. Change it if
	 * you need another limit.
	 * 
	 * @param fps desired fps
	 */
	public void setMaxFps( int fps ){
		// Integer division: 16 fps gives 62 ms, any fps above 1000 gives 0, and 0 throws
		// ArithmeticException.
		_limitFps = fps;
		_limitMs = 1000 / fps;
	}

	public void useKeyBack( boolean use ) {
		_keyBack = use;
	}

	public void useKeyClear( boolean use ) {
		_keyClear = use;
	}

	/**
	 * Jump to an external url.
	 * 
	 * @param url the URL to go.
	 * 
	 * @return true once the request has been made.
	 * @throws ConnectionNotFoundException 
	 */
	public boolean goToUrl(String url) throws ConnectionNotFoundException {
		return main.platformRequest(url);
	}

	/**
	 * Unlike suspend, it also sets wantExit and releases the accelerometer if initSensor
	 * succeeded.
	 */
	public void finish() {
		wantQuit = true;
		wantExit = true;
		if ( Main.hasAccelerometer() ) {
			main.deinitSensor();
		}
	}

	public void suspend() {
		wantQuit = true;
		wantExit = false;
	}

	/**
	 * The logic is notified on every call, both when pausing and when resuming.
	 */
	public void pause(boolean value) {
		_pause = value;
		mainLogic.notifyInterruption();
	}

	public void exit() {
		if (isReadyToFinish()) {
			main.exitMidlet();
		}
	}

	public boolean isReadyToFinish() {
		return wantQuit;
	}

	public boolean isReadyToExit() {
		return wantExit;
	}

	public boolean isPaused() {
		return _pause;
	}

	public boolean hasKeyBack() {
		return _keyBack;
	}

	public boolean hasKeyClear() {
		return _keyClear;
	}

	/**
	 * Return the platform name. Useful when the application must check
	 * compatibility beetween devices.<br>
	 * 
	 * @return A string with the platform name.
	 */
	public String getPlatformName() {
		return _platformName;
	}
	
	public void restore() {
		this.main.setContentView(_activeCanvas);
	}

	/**
	 * Run one step of the app logic and advance the frame counter.
	 */
	public void think() {
		mainLogic.think();
		MainLogic.counter++;
	}

	/**
	 * Draw the screen.
	 */
	public void draw(Graphics g) {
		this.drawImpl(g);
	}

	public void drawImpl(Graphics g) {
		mainLogic.draw(g);
	}

	/**
	 * Sleep the running thread.
	 * @param time Time to sleep.
	 */
	public void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Caps the reported frame time and sleeps out the rest of the budget. With a 62 ms budget,
	 * totalLoop 20 sleeps 42 ms and sets frameTick to 62, and totalLoop 80 does not sleep and
	 * leaves frameTick at 80. totalLoop 600 is over 500, so frameTick becomes 62 with no sleep.
	 */
	public void tick(int totalLoop) {
		if (totalLoop > 500) {
			frameTick = _limitMs;
		} else {
			frameTick = totalLoop;
		}
		long sleepMs = _limitMs - frameTick;
		if (sleepMs > 0) {
			frameTick = _limitMs;
			try {
				Thread.sleep(sleepMs);
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}
		}
	}

	public void handleInterruption(long prevTime, long currTime) {
		// The test is strictly greater, so a gap equal to the interval is not reported.
		if ((currTime - prevTime) > _interruptInterval) {
			mainLogic.notifyInterruption();
		}
	}

	public void setExtendedKeyboard(boolean value) {
		return;
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		int key = translateKeyCode(keyCode, msg);
		if (key != -1) {
			mainLogic.keyPressed(key);
			return true;
		} else {
			return false;
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		int key = translateKeyCode(keyCode, msg);
		if (key != -1) {
			mainLogic.keyReleased(key);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unmapped keys give -1, which onKeyDown and onKeyUp return as false. Camera and search both
	 * map to 0, so they are consumed. The trackball reuses these values: 91 for a press, as for
	 * DPAD_CENTER.
	 */
	public int translateKeyCode(int keyCode, KeyEvent msg) {
		int key;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			key = 95;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			key = 85;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			key = 87;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			key = 88;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			key = 86;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			key = 91;
			break;
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_SEARCH:
			key = 0;
			break;
		case KeyEvent.KEYCODE_MENU:
			key = 93;
			break;
		default:
			key = -1;
		}
		return key;
	}

	public void retrieveKeyCodes(String modelName, boolean keyBack, boolean keyClear) {
		return;
	}

	public void addCommand( Command command ) {
	}

	public void removeCommand( Command command ) {
	}
	
	/**
	 * A movement under TRACKBALL_OFFSET toggles: it presses the key if none is held, otherwise it
	 * releases the held key. A larger movement releases any held key and presses the new one.
	 * heldTrackballKey always ends up holding the key now down, or NO_KEY.
	 */
	private void handleTrackballEvent( float pixels, int prevKeyPressed, int keyPressed ) {
		if ( pixels < TRACKBALL_OFFSET ) {
			if ( prevKeyPressed == NO_KEY ) {
				mainLogic.keyPressed( keyPressed );
				heldTrackballKey = keyPressed;
			} else {
				mainLogic.keyReleased( prevKeyPressed );				
				heldTrackballKey = NO_KEY;
			}
		} else {
			if ( prevKeyPressed == NO_KEY ) {
				mainLogic.keyPressed( keyPressed );				
				heldTrackballKey = keyPressed;
			} else {
				mainLogic.keyReleased( prevKeyPressed );
				mainLogic.keyPressed( keyPressed );				
				heldTrackballKey = keyPressed;
			}
		}
	}
	
	/**
	 * X is tested before Y, so a diagonal move reports only the horizontal key. ACTION_DOWN passes
	 * 1.0, which is at least TRACKBALL_OFFSET, so it presses 91 after releasing any held key.
	 * Example: x = -0.2 gives 0.2, below the offset, so 88 is pressed if nothing is held;
	 * otherwise the held key is released. A non-press event with zero X and Y returns false.
	 */
	public boolean onTrackballEvent(MotionEvent msg) {
		float pixelsX = msg.getX();
		float pixelsY = msg.getY();
		
		if ( msg.getAction() == MotionEvent.ACTION_DOWN ) {
			this.handleTrackballEvent( 1.0f, heldTrackballKey, 91 );
			return true;
		} else if ( pixelsX < 0 ) {
			this.handleTrackballEvent( Math.abs( pixelsX ), heldTrackballKey, 88 );
			return true;
		} else if ( pixelsX > 0 ) {
			this.handleTrackballEvent( Math.abs( pixelsX ), heldTrackballKey, 86 );
			return true;
		} else if ( pixelsY < 0 ) {
			this.handleTrackballEvent( Math.abs( pixelsY ), heldTrackballKey, 85 );
			return true;
		} else if ( pixelsY > 0 ) {
			this.handleTrackballEvent( Math.abs( pixelsY ), heldTrackballKey, 87 );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Blocks the thread delivering the touch event; each handled touch action waits 15 ms after
	 * reaching the logic.
	 */
	private void pointerWait( long time ) {
		try {
			Thread.sleep( time );
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 		
	}

	private abstract class MotionEventListener {
		public abstract boolean onTouchEvent(MotionEvent event, SurfaceHolder surfaceHolder);
	}
	
	/**
	 * Reports the primary coordinates of each down, up and move; any other action returns false.
	 */
	private class SingleTouchMotionEventListener extends MotionEventListener {
		@Override
		public boolean onTouchEvent(MotionEvent event, SurfaceHolder surfaceHolder) {
			int action = event.getAction();
			int eventX = Math.round(event.getX());
			int eventY = Math.round(event.getY());

			boolean returnValue = false;
			switch (action ) {
				case MotionEvent.ACTION_DOWN:
					// Logic calls hold the surface holder's lock, so they cannot overlap other
					// code that synchronizes on the same holder.
					synchronized(surfaceHolder) {
						mainLogic.pointerPressed( eventX , eventY );
					}
					pointerWait( 15L );
					returnValue = true;
					break;
				case MotionEvent.ACTION_UP:
					synchronized(surfaceHolder) {
						mainLogic.pointerReleased(eventX, eventY);
					}
					pointerWait( 15L );
					returnValue = true;
					break;
				case MotionEvent.ACTION_MOVE:
					synchronized(surfaceHolder) {
						mainLogic.pointerDragged(eventX, eventY);
					}
					pointerWait( 15L );
					returnValue = true;
					break;
			} 
			return returnValue;
		}
	}
	
	/**
	 * Tracks one active pointer. Only its moves and a final release reach the logic, and each
	 * extra pointer that goes down is reported as a press and becomes the active one.
	 */
	private class MultiTouchMotionEventListener extends MotionEventListener {
		@Override
		public boolean onTouchEvent(MotionEvent event, SurfaceHolder surfaceHolder) {
			int action = event.getAction();
			// Masking removes the pointer index from the action, so the ACTION_POINTER_1_DOWN and
			// ACTION_POINTER_1_UP cases match a down or an up of any pointer index.
			int actionCode = action & MotionEvent.ACTION_MASK;
			int eventX = Math.round(event.getX());
			int eventY = Math.round(event.getY());

			boolean returnValue = false;
			switch (actionCode) {
				case MotionEvent.ACTION_DOWN:
					activePID = event.getPointerId(0);
					eventX = Math.round(event.getX(0));
					eventY = Math.round(event.getY(0));
					synchronized(surfaceHolder) {
						mainLogic.pointerPressed(eventX, eventY);
					}
					pointerWait( 15L );
					returnValue = true;
					break;
				case MotionEvent.ACTION_UP:
					// A release is sent only when the last pointer lifted is the active one.
					int pid = event.getPointerId(0);
					if (pid == activePID) {
						eventX = Math.round( event.getX(0) );
						eventY = Math.round( event.getY(0) );
						synchronized (surfaceHolder) {
							mainLogic.pointerReleased(eventX, eventY);
						}
					}
					pointerWait(15);
					returnValue = true;
					break;
				case MotionEvent.ACTION_MOVE:
					int pointer = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					for ( int ptr = 0; ptr < event.getPointerCount(); ptr++ ) {
						pid = event.getPointerId(ptr);
						if ( pid == activePID ) {
							eventX = Math.round( event.getX( ptr ) );
							eventY = Math.round( event.getY( ptr ) );
							synchronized(surfaceHolder) {
								mainLogic.pointerDragged(eventX, eventY);
							}
							break;
						}
					}
					pointerWait( 15L );
					returnValue = true;
					break;
				case MotionEvent.ACTION_POINTER_1_DOWN:
					// The index shifted out of the action gives the new pointer's id, both for
					// activePID and for the match below.
					pointer = event.getPointerId(action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
					activePID = pointer;
					for (int ptr = 0; ptr < event.getPointerCount(); ptr++) {
						pid = event.getPointerId(ptr);
						if ( pid == pointer ) {
							eventX = Math.round(event.getX(ptr));
							eventY = Math.round(event.getY(ptr));
							synchronized(surfaceHolder) {
								mainLogic.pointerPressed(eventX, eventY);
							}
							break;
						}
					}
					pointerWait( 15L );
					returnValue = true;
					break;
				// Every extra pointer lifted is reported as released, and activePID then moves to
				// the first other pointer in the event.
				case MotionEvent.ACTION_POINTER_1_UP:
					pointer = event.getPointerId(action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
					for ( int ptr = 0; ptr < event.getPointerCount(); ptr++ ) {
						pid = event.getPointerId( ptr );
						if ( pid == pointer ) {
							eventX = Math.round(event.getX( ptr ));
							eventY = Math.round(event.getY( ptr ));
							synchronized(surfaceHolder) {
								mainLogic.pointerReleased(eventX, eventY);
								// Hand the active pointer over to one that is still down
								for ( int index = 0; index < event.getPointerCount(); index++ ){ 
									pid = event.getPointerId( index );
									if ( pid != pointer ) { 
										activePID = pid;
										break; 
									}
								}
								break;
							}
						}
					}
					pointerWait( 15L );
					returnValue = true;
					break;
			}
			return returnValue;
		}
	}

	/**
	 * onTouchEvent calls the listener chosen here without a null check.
	 */
	protected void setMultiTouch( boolean multiTouch ) {
		if (multiTouch == false) {
			motionEventListener = new SingleTouchMotionEventListener();
		} else {
			motionEventListener = new MultiTouchMotionEventListener();
		}
	}

	public boolean onTouchEvent(MotionEvent event, SurfaceHolder surfaceHolder) {
		return motionEventListener.onTouchEvent(event, surfaceHolder);
	}
  
	/**
	 * Showing and hiding both send the same interruption notice.
	 */
	public void showNotify() {
		mainLogic.notifyInterruption();
	}
  
	public void hideNotify() {
		mainLogic.notifyInterruption();
	}

	/**
	 * The cast needs the view from createCanvas to implement Runnable, and each call starts a new
	 * thread.
	 */
	public void startCanvas() {
		wantQuit = false;
		wantExit = false;
		_thread = new Thread( (java.lang.Runnable)_activeCanvas );
		_thread.start();
	}

	/**
	 * Both canvas types build the same AndroidView, and setMultiTouch chooses the touch handling
	 * separately. Any other type throws IllegalArgumentException.
	 */
	public View createCanvas(int canvasType, Context context, MainScreen mainScreen) throws ClassNotFoundException { 
		switch ( canvasType ) {
			case Main.SURFACE_VIEW:
			case Main.MULTITOUCH_VIEW:
			{
				_activeCanvas = this.createSurfaceView( context, mainScreen );
				return _activeCanvas;
			}
			
			default: {
				throw new IllegalArgumentException( "canvas type not supported" );
			}
		}
	}

	private View createSurfaceView( Context context, MainScreen mainScreen ) throws ClassNotFoundException {
		AndroidView sv = new AndroidView( context );
		sv.init( mainScreen );
		return sv;
	} 
}
