package com.lannolor.agave.system.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lannolor.agave.Main;
import com.lannolor.agave.MainScreen;

import javax.microedition.lcdui.Graphics;

public class AndroidView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private MainScreen screen;

	private Graphics g;

	/**
	 * Written in the surface callbacks on the UI thread, read by the loop thread every frame.
	 */
	private volatile boolean surfaceValid;

	/* set by surfaceCreated; the loop starts once a size is known */
	private boolean startPending;

	private volatile Thread runThread;

	public AndroidView(Context context) {
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Focus lets key events reach onKeyDown and onKeyUp.
		requestFocus();
	}

	public void init(MainScreen screen) {
		this.screen = screen;
	}

	/**
	 * The frame may be unknown here (null under Robolectric); then the loop starts from
	 * surfaceChanged, so the size is always set before the first think.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceValid = true;
		startPending = true;
		Rect frame = holder.getSurfaceFrame();
		if (frame != null && !frame.isEmpty()) {
			surfaceChanged(holder, 0, frame.width(), frame.height());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The size is passed on every change, before any loop starts.
		screen.setSize(width, height);
		Thread t = runThread;
		// A loop that is still running keeps going; one that is quitting is waited for.
		if (startPending && (t == null || !t.isAlive() || screen.isReadyToFinish())) {
			startPending = false;
			if (t != null) {
				try {
					// The old loop's last frame and exit finish before startCanvas runs.
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			screen.startCanvas();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceValid = false;
	}

	/**
	 * Think runs every frame that is not paused, even when no canvas can be locked; draw only
	 * when one was.
	 */
	public void run() {
		// Stored so surfaceChanged can tell whether this loop is still alive.
		runThread = Thread.currentThread();
		SurfaceHolder holder = getHolder();
		long prev = System.currentTimeMillis();
		while (!screen.isReadyToFinish()) {
			long start = System.currentTimeMillis();
			if (Main.hasManualInterruptionSupport()) {
				screen.handleInterruption(prev, start);
			}
			prev = start;
			if (!screen.isPaused() && surfaceValid) {
				// lockCanvas returns null when no surface is available; think still runs then.
				Canvas c = holder.lockCanvas();
				try {
					// The key and trackball handlers take the same lock, so their input never
					// lands in the middle of a think and draw.
					synchronized (holder) {
						screen.think();
						if (c != null) {
							if (g == null) {
								// One Graphics is reused and only retargeted to each new canvas.
								g = new Graphics(c);
							} else {
								g.reset(c);
							}
							screen.draw(g);
						}
					}
				} finally {
					// Posted in finally so an exception in think or draw still unlocks the
					// surface.
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}
			}
			// tick gets the frame time in ms, also for paused frames where nothing ran.
			screen.tick((int) (System.currentTimeMillis() - start));
		}
		if (screen.isReadyToExit()) {
			screen.exit();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return screen.onTouchEvent(event, getHolder()) || super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		synchronized (getHolder()) {
			if (screen.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		synchronized (getHolder()) {
			if (screen.onKeyUp(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		synchronized (getHolder()) {
			if (screen.onTrackballEvent(event)) {
				return true;
			}
		}
		return super.onTrackballEvent(event);
	}
}
