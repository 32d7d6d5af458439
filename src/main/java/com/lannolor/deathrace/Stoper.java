/*
 * Measures time either counting down (TYPE_STOPER, the default for the one-argument constructor)
 * or counting up (TYPE_STOPWATCH). In MODE_REAL, _time holds milliseconds and _last is the
 * previous tick's timestamp. In MODE_FPS, _time counts frames and is converted using
 * GameLogic.FPS. Callers start it, call tick() once per update, and read milliseconds from
 * getTime().
 */
package com.lannolor.deathrace;

public class Stoper {
	public static final int MODE_REAL = 0;
	public static final int MODE_FPS = 1;
	
	private static final int STATE_ALIVE = 1;
	private static final int STATE_DEAD = 0;
	
	public static final int TYPE_STOPER = 0;
	public static final int TYPE_STOPWATCH = 1;
	
	private long _time;
	private long _last;
	private int _mode;
	private boolean _working;
	private int _type;
	
	public Stoper(int mode) {
		_mode = mode;
	}
	
	public Stoper(int mode, int type) {
		_mode = mode;
		_type = type;
	}
	
	public boolean isTicking() {
		return _working;
	}
	
	public void addTime(int time) {
		switch(_mode) {
		case MODE_REAL:		
			_time += time;
			break;
			
		case MODE_FPS:
			// Converts milliseconds to frames with integer division, so 500 ms at 30 FPS adds 15
			// frames.
			_time += (GameLogic.FPS*time)/1000;
			break;			
		}
	}
	
	public void start(int time) {
		_working=true;
		switch(_mode) {
		case MODE_REAL:
			_time = time;
			_last = System.currentTimeMillis();
			break;
			
		case MODE_FPS:
			_time = (GameLogic.FPS*time)/1000;
			break;			
		}		
	}
	
	public void start() {
		_working = true;
		switch(_mode) {
		case MODE_REAL:			
			_last = System.currentTimeMillis();
			_time = 0;
			break;
			
		case MODE_FPS:
			_time = 0;
			break;			
		}		
	}
	
	public void reset() {
		_time = 0;
	}
	
	public void stop() {
		_working=false;
	}
	
	/**
	 * Resuming only resets _last. The paused span is left out only if tick() is not called while
	 * paused.
	 */
	public void pause(boolean pause) {
		switch(_mode) {
		case MODE_REAL:			
			if(!pause)
				_last = System.currentTimeMillis();
			break;
			
		case MODE_FPS:
			break;			
		}
	}
	
	public boolean tick() {
		if(_type==TYPE_STOPER) {
			switch(_mode) {
			case MODE_REAL:
				long now = System.currentTimeMillis();
				long diff = now-_last;
				_time -= diff;
				_last = now;
				
				// A countdown clamps at zero and clears _working, so tick() returns false from
				// then on. The count-up branch never clears it.
				if(_time<0) {
					_working = false;
					_time=0;
				}
				
				break;
				
			case MODE_FPS:
				_time--;
				
				if(_time<0) {
					_working = false;
					_time = 0;
				}
				
				break;
				
			
			}			
		} else {
			switch(_mode) {
			case MODE_REAL:
				long now = System.currentTimeMillis();
				long diff = now-_last;
				_time += diff;
				_last = now;
								
				break;
				
			case MODE_FPS:
				_time++;				
				break;
				
			
			} 
		}
		
		return _working;
	}
	
	public long getTime() {
		long timeLeft=0;
		
		switch(_mode) {
		case MODE_REAL:
			timeLeft = _time;
			break;
			
		case MODE_FPS:
			// Converts frames back to milliseconds, so 45 frames at 30 FPS gives 1500 ms.
			timeLeft = (_time*1000)/GameLogic.FPS;
			break;
			
		}
		 
		return timeLeft;
	}
	
}
