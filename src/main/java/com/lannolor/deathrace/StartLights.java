/*
 * Runs a pre-race start-light sequence and draws it. init() stores a start timestamp and a random
 * extra delay of abs(nextInt()) mod 500 plus 500 ms. isReadyToGo(), polled repeatedly, lights one
 * lamp every 500 ms. Once five lamps are lit and the delay has also passed, it marks the race
 * started and moves the timestamp to that moment. draw() then shows the start message and hides
 * the board 2000 ms later. setPause() pushes the timestamp forward by the paused span, and
 * loadGraphics() must run before draw() because it fills the sprites and layout fields.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.physics2d.Engine;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StartLights {
	private Sprite _imgStartLights = null;
	private Sprite _imgLightsBoard = null;
	private boolean _showStartBoard;
	private byte _startLightsCounter;
	private long _raceStartTime;
	private final long LIGHTS_INTERVAL = 500;
	private final int MIN_DELAY_BEFORE_START = 500;
	private final int MAX_RANDOM_DELAY = 500;
	private final int SHOW_LIGHTS_AFTER_GO_TIME = 2000;
	private int _randomStartTime;
	private Font _sFont=null;
	private boolean _raceStarted;
	private int _lightsPosX, _lightsWidth, _msgPosY;
	private boolean _isPaused;
	private long _pauseTime;
	
	public StartLights() {
		init();
	}
	
	public void init() {
		_showStartBoard=true;
		_startLightsCounter=0;
		_raceStartTime = System.currentTimeMillis();
		Random rand = new Random(System.currentTimeMillis());
		// For example, an abs value of 1234 gives 1234 % 500 = 234, so the extra delay is 734 ms.
		_randomStartTime = (Engine.abs(rand.nextInt())%MAX_RANDOM_DELAY)+MIN_DELAY_BEFORE_START;
		_raceStarted = false;
	}
	
	public void loadGraphics() {
		_imgStartLights = GameLogic.loadSprite(Resources.LIGHTS);
		_imgLightsBoard = GameLogic.loadSprite(Resources.STARTBOX);
		_imgLightsBoard.setPosition((GameLogic.width-_imgLightsBoard.getWidth())/2, (GameLogic.height-_imgLightsBoard.getHeight())/5);
		// Lamps are spaced at the sprite width minus 9, so neighbouring lamp sprites overlap.
		_lightsWidth = _imgStartLights.getWidth()-9;
		// Centres the row of five lamps inside the board, then shifts it 4 pixels left.
		_lightsPosX = _imgLightsBoard.getX()+(_imgLightsBoard.getWidth()-(_lightsWidth*5))/2-4;
		// The message sits 35/63 of the board height below the board's top edge.
		_msgPosY = (_imgLightsBoard.getHeight()*35/63) + _imgLightsBoard.getY();
	}
	
	public void disposeGraphics() {
		_imgStartLights = null;
		_imgLightsBoard = null;
	}
	
	public void draw(Graphics g) {
		if(_showStartBoard) {
			_imgLightsBoard.paint(g);
			
			for(int i=0; i<5; i++) {
				// Lamps whose index is below the counter use frame 1. After the start, every lamp
				// uses frame 0.
				if(i<_startLightsCounter && !_raceStarted)
					_imgStartLights.setFrame(1);
				else
					_imgStartLights.setFrame(0);
				
				_imgStartLights.setPosition(_lightsPosX + (_lightsWidth*i), _imgLightsBoard.getY()+10);
				_imgStartLights.paint(g);
			}
			
			g.setColor(0xffffffff);
			
			if(_raceStarted) {
				g.drawString(GameLogic.strings[226], _imgLightsBoard.getX()+(_imgLightsBoard.getWidth()/2), _msgPosY, Graphics.TOP | Graphics.HCENTER);				
			} else {
				g.drawString(GameLogic.strings[54], _imgLightsBoard.getX()+(_imgLightsBoard.getWidth()/2), _msgPosY, Graphics.TOP | Graphics.HCENTER);
			}
			
			// The board only hides during a draw() call made while unpaused and more than 2000 ms
			// after the start.
			if(!_isPaused && _raceStarted && (System.currentTimeMillis()-_raceStartTime)>SHOW_LIGHTS_AFTER_GO_TIME)
				_showStartBoard = false;
		}
	}
	
	public long getStartTime() {
		return _raceStartTime;
	}
	
	public boolean isReadyToGo() {
		if(!_isPaused) {
			// The counter is the elapsed time divided by 500, so 1700 ms gives 3 lit lamps.
			_startLightsCounter = (byte)((System.currentTimeMillis()-_raceStartTime)/LIGHTS_INTERVAL);
			
			// The start needs five intervals (2500 ms) plus the random delay, so a 734 ms delay
			// starts the race at 3234 ms. Resetting the timestamp makes getStartTime() return the
			// go moment.
			if(_startLightsCounter>4 && ((System.currentTimeMillis()-_raceStartTime)>(LIGHTS_INTERVAL*5)+_randomStartTime)) {
				_raceStarted = true;
				_raceStartTime = System.currentTimeMillis();
			}
		}
		
		return _raceStarted;
	}
	
	public void setFont(Font sfont) {
		_sFont = sfont;
	}
	
	public void setPause(boolean isPaused) {
		if(this._isPaused!=isPaused) {
			this._isPaused = isPaused;
			
			if(isPaused) {
				_pauseTime = System.currentTimeMillis();
			} else {
				// Adding the paused span keeps the elapsed-time sums in isReadyToGo() and draw()
				// from counting the pause.
				_raceStartTime+=(System.currentTimeMillis()-_pauseTime);
			}
		}
	}
	
	public void setVisible(boolean isVisible) {
		_showStartBoard = isVisible;
	}
 }
