/*
 * Tracks race progress on a ring of checkpoints laid along the AI path, and ranks the player
 * against the AI cars. setAllCheckpoints builds one checkpoint per path tile. readCheckpoints then
 * keeps only the checkpoints nearest the stage's listed points, puts a new start checkpoint at
 * index 0 and renumbers tile ids so the start tile is 0. Each think call tests the player and
 * every AI car against its next checkpoint, advances pass counters and, once the player finishes,
 * fixes the finishing place. AI state lives in lists parallel to the shared _aiCars vector, keyed
 * by index. loadGraphics must precede both builders, readCheckpoints snaps to what
 * setAllCheckpoints made, and startRace reads the final checkpoint count.
 */
package com.lannolor.deathrace.stage;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.Car;
import com.lannolor.deathrace.GameLogic;
import com.lannolor.deathrace.GameTemplate;
import com.lannolor.deathrace.Resources;
import com.lannolor.deathrace.Stoper;
import com.lannolor.deathrace.ai.Path;
import com.lannolor.deathrace.ai.PathSegment;
import com.lannolor.deathrace.exception.StageFormatException;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Checkpoints {

	/**
	 * The AI cars vector passed to setAICars; a car's index here is its key into _aiCheckedPoints,
	 * _aiNextCheckpoint and _aiFinDists.
	 */
	private Vector _aiCars;
	
	/**
	 * While BEFORE_RACE, hasCarFinishedRace is false for every car; AFTER_RACE stops draw from
	 * showing the next checkpoint.
	 */
	private int _raceState;
	private final int BEFORE_RACE = 0;
	private final int DURING_RACE = 1;
	private final int AFTER_RACE = 2;
	
	/**
	 * Player pass counter, starting at 1 in init because the start line counts as already passed;
	 * crossed checkpoints are this minus 1.
	 */
	private int _checkCounter;
	
	/**
	 * Total passes for the race, checkpoints times laps; a car has finished once its counter
	 * exceeds it, e.g. 4 checkpoints and 3 laps give 12, finished at 13.
	 */
	private int _lastCheckpoint;
	/**
	 * Index in _checkpoints of the player's next checkpoint, kept equal to _checkCounter modulo
	 * the checkpoint count.
	 */
	private int _nextCheckpoint;

	private Car _player;
	private Hashtable _mapSurface;
	
	/**
	 * Highest pass counter reached by any AI car; lets getPlayersPosition and isPlayerWinning
	 * settle the clear-lead case without a full comparison.
	 */
	private int _aiMaxCheckpoint;
	
	/**
	 * Distance to the next checkpoint centre below which the final-lap tie-break switches to each
	 * car's nearest vertex from the start line.
	 */
	private final int ACCURATE_DIST_CALC = 80 * 120;
		
	/**
	 * Overshoot beyond the finish line of the player's farthest vertex, written by
	 * getCarsVertexFarthestFromChkpt on the final pass.
	 */
	private long _playerFinDist;
	/**
	 * Same overshoot for each AI car by index, so at most three AI cars fit; think zeroes it every
	 * frame, so only crossings made in that frame stay nonzero.
	 */
	private long[] _aiFinDists = new long[] {0, 0, 0};
	
	/**
	 * Counts AI cars whose pass counter went from _lastCheckpoint upward, that is cars that
	 * crossed the finish.
	 */
	private int _aiCarsFinishedNum;
	/**
	 * -1 until the player's place is fixed by think or endRace; once set, getPlayersPosition
	 * returns it and thinkPlayer stops counting crossings.
	 */
	private int _finishingPlace;
	
	private int _mode;
	
	/**
	 * Position in _tilesInOrder of the start tile; getNextTile and getPrevTile add it to turn a
	 * start-relative id back into a position.
	 */
	private int _startTileIndex;
	
	private Sprite _imgStart;
	private Sprite _imgCheckpoint;

	private Vector _aiNextCheckpoint = new Vector();
	private Vector _aiCheckedPoints = new Vector();
	/**
	 * The checkpoint ring; index 0 is the start and finish line once readCheckpoints has run.
	 */
	private Vector _checkpoints = new Vector();

	/**
	 * Path tiles in path order; each tile's id equals its position here until readCheckpoints
	 * shifts the ids to be relative to the start tile.
	 */
	private Vector _tilesInOrder = new Vector();
	
	/**
	 * Compared against a length shifted right by 6, so it is in units of 64 length units.
	 */
	private final int MIN_DIST_CHECKPOINTS = 75;
	
	private Stoper _raceStoper;	
	private int _timeLimit;
	private boolean _isPaused;
	/**
	 * False when the stage lists no checkpoints; draw and think then do nothing and the getters
	 * return null or 0.
	 */
	private boolean _hasAnyCheckpoints;
	
	/**
	 * _aiCars and _mapSurface are the caller's own Vector and Hashtable objects, so clearing them
	 * here empties them for the caller as well.
	 */
	public void disposeGraphics () {
		_aiCars.removeAllElements();
		_aiNextCheckpoint.removeAllElements();
		_aiCheckedPoints.removeAllElements();
		
		for (int i = 0, size = _checkpoints.size(); i < size; ++i) {
			( (Checkpoint)_checkpoints.elementAt(i) ).deinit();
		}
		
		_checkpoints.removeAllElements();
		_tilesInOrder.removeAllElements();
		
		_mapSurface.clear();
		
		_imgStart = null;
		_imgCheckpoint = null;
	}
	
	public boolean hasAnyCheckpoints() {
		return _hasAnyCheckpoints;
	}
	
	public Tile getTileUnderStart() {
		return _hasAnyCheckpoints ? ((Checkpoint)_checkpoints.elementAt(0)).getTile() : null;
	}
	
	/**
	 * The start line is always drawn. The previous checkpoint plays its check animation only after
	 * a real crossing (counter above 1), and the next checkpoint arrow shows until the race ends.
	 */
	public void draw (Graphics g) {
		if (_hasAnyCheckpoints && _mode != GameTemplate.MODE_DEATHMATCH) {
			_imgStart.paint(g);
			
			if (_checkCounter != 0) {			
				Checkpoint prevCheckpoint = (Checkpoint)_checkpoints.elementAt(
						(_checkCounter - 1) % _checkpoints.size() );
	
				if (!prevCheckpoint.isCheckAnimOver() && _checkCounter > 1) 
						prevCheckpoint.draw(g);
				
				if (_raceState != AFTER_RACE) 
					((Checkpoint)_checkpoints.elementAt(_nextCheckpoint)).draw(g);
			}
		}
	}	
	
	/**
	 * Trace with 4 checkpoints: starting at counter 1 and next 1, three crossings reach counter 4
	 * and next 0. Crossing the start then gives counter 5 and next 1, i.e. one lap.
	 */
	public void countNextPlayerCheckpoint () {
		// In time attack every crossing after the first one adds its time bonus, except the one that
		// brings the counter to the final value.
		if (_mode == GameTemplate.MODE_TIMEATTACK && _raceState == DURING_RACE 
				&& _checkCounter != 0 && _checkCounter != _lastCheckpoint) {
			// The bonus is the one of the checkpoint being crossed, read before _nextCheckpoint
			// advances.
			addRaceTime ( ( (Checkpoint)_checkpoints.elementAt(_nextCheckpoint) ).getTimeBonus() );
		}
				
		++_checkCounter;
		
		((Checkpoint)_checkpoints.elementAt(_nextCheckpoint)).check(true);

		// Wraps to 0 after the last index, so the start line becomes the next target at the end of
		// every lap.
		_nextCheckpoint = _checkCounter % _checkpoints.size();
		
		((Checkpoint)_checkpoints.elementAt(_nextCheckpoint)).check(false);
		
		if ( GameLogic.getSFXPlayer().isEnabled() ) {
			GameLogic.getSFXPlayer().play(3);
		}
		
	}
	
	/**
	 * The car must be in _aiCars. The equality test catches the finish pass exactly once, because
	 * afterwards the counter exceeds _lastCheckpoint and thinkAICars stops testing the car.
	 */
	public void countNextAICheckpoint (Car aiCar) {		
		int carIndex = _aiCars.indexOf(aiCar);
		int aiPoints = ((Integer)_aiCheckedPoints.elementAt(carIndex)).intValue();
		
		if (aiPoints == _lastCheckpoint) ++_aiCarsFinishedNum;
						
		++aiPoints;
				
		_aiCheckedPoints.setElementAt( new Integer(aiPoints), carIndex );	
		_aiMaxCheckpoint = Math.max(aiPoints, _aiMaxCheckpoint); 
						
		_aiNextCheckpoint.setElementAt( 
				new Integer(aiPoints % _checkpoints.size() ), carIndex );
		
	}

	/**
	 * Clamps the stoper so it never passes the mode's ceiling: 99999 in time attack, 5999999 in
	 * deathmatch, otherwise _timeLimit. E.g. a limit of 60000, a stoper at 55000 and an add of
	 * 10000 adds 5000. A stoper already above the ceiling is pulled back down to it.
	 */
	public void addRaceTime (int time) {
		int maxTime = _timeLimit;
		
		if (_mode == GameTemplate.MODE_TIMEATTACK) maxTime = 99999;
		if (_mode == GameTemplate.MODE_DEATHMATCH) maxTime = 5999999;
		
		int i = (time + _raceStoper.getTime() > maxTime) 
			? maxTime -  (int)_raceStoper.getTime() : time;
		
		_raceStoper.addTime(i);
	}
	
	/**
	 * Each checkpoint is built with the sprite held in _imgCheckpoint at call time. The tile and
	 * checkpoint are linked both ways after every add, since addCheckpoint may rebuild the first
	 * checkpoint and relinks it itself.
	 */
	public void setAllCheckpoints (Path path, Grid grid) {
		_checkpoints.removeAllElements();
		_tilesInOrder.removeAllElements();
		
		//find all tiles which are on path
		_tilesInOrder = findTilesOnPath(path, grid);						
				
		for (int i = 0, size = _tilesInOrder.size(); i < size; ++i) {
			Tile tile = (Tile)_tilesInOrder.elementAt(i);			

			addCheckpoint( tile, 0 );
			Checkpoint lastCheckpoint = (Checkpoint)_checkpoints.lastElement();
			
			tile.setCheckpoint( lastCheckpoint );
			lastCheckpoint.setTile(tile);
		}		
	}
	
	public void setMapSurface (Hashtable mapSurface) {
		_mapSurface = mapSurface;
	}
		
	/**
	 * True when the car's next target is index 0, the start and finish line.
	 */
	private boolean isNextCheckpointAtStart (Car car) { 
		boolean res;

		if (car == _player) {			
			res = (_nextCheckpoint == 0);
		} else {
			int carIndex = _aiCars.indexOf(car);
			res = ( ( (Integer)_aiNextCheckpoint.elementAt(carIndex) ).intValue() == 0);			
		}
		
		return res;
	}
	
	/**
	 * Takes the start point of each path segment and the active tile under it. A tile is added
	 * only when it differs from the tile added last and from the first tile, e.g. segments over A,
	 * A, B, C, A give A=0, B=1, C=2. Ids are set to the insertion position.
	 */
	private Vector findTilesOnPath (Path path, Grid grid) {
		Vector result = new Vector();
		
		PathSegment[] segments = path.getSegments();
		
		Tile prevTile = null;
		
		for (int segNum = 0; segNum < segments.length; ++segNum) {
			Point2D pt = segments[segNum].getSegment().getA();
						
			Tile tile = getTileUnderPoint(pt, grid);			

			if (prevTile == null || (prevTile != null 
					&& (tile != prevTile && tile != ((Tile)result.elementAt(0)) ) 
				) 
			) {
				tile.setId(result.size());
				result.addElement(tile);
				
				prevTile = tile;
			}
		}
		
		return result;
	}

	/**
	 * Finds the grid node by coordinates and returns the first of its foreground tiles whose
	 * isActive accepts the point, or null when none does.
	 */
	private Tile getTileUnderPoint (Point2D pt, Grid grid) {
		Tile result = null;
		
		Node node = grid.getRNode( pt.getX(), pt.getY() );						
		Vector tiles = node.getFgTiles();

		// verify which tile is under current path tile center (check area)
		for (int tileNum = 0; tileNum < tiles.size(); ++tileNum) {
				Tile tile = (Tile)tiles.elementAt(tileNum);
				
				if ( tile.isActive(pt) ) {
					result = tile;
					
					break;
				}
			}
		
		return result;
	}
	
	/**
	 * The stream holds a signed byte count, then per entry two shorts for x and y and one byte of
	 * bonus, scaled by 1000. Needs the checkpoints from setAllCheckpoints to snap to and the
	 * sprites from loadGraphics.
	 */
	public void readCheckpoints (DataInputStream dis,
		Grid grid) throws IOException, StageFormatException {
		
		byte howManyChkpts = dis.readByte();
		
		if (howManyChkpts == 0) 
		{			
			
			_hasAnyCheckpoints = false;
			
		} else {
			
			_hasAnyCheckpoints = true;
			
			Vector newCheckpoints = new Vector();
			
			for (int i = 0; i < howManyChkpts; ++i) {
				short x = dis.readShort();
				short y = dis.readShort();
				
				Point2D pt = new Point2D(x, y);
				
				int index = getChkPointClosestTo(pt);
				
				int bonusTime = dis.readByte() * 1000;
				
				Checkpoint newChkpt;
				
				// Entries after the first reuse the generated Checkpoint objects, which keep their
				// tile links.
				if (i == 0) {
					// the start gets its own new checkpoint placed at the read point
					newChkpt = new Checkpoint( ((Checkpoint)_checkpoints.elementAt(index)).getVector(),
							pt, bonusTime, _imgCheckpoint );
					
					newChkpt.setTile( getTileUnderPoint(pt, grid) );
				} else 
					newChkpt = (Checkpoint)_checkpoints.elementAt(index);
			
				newCheckpoints.addElement(newChkpt);
			}			
			
			// Tiles keep the per-tile checkpoints set on them by setAllCheckpoints, and
			// getPlayersPosition still reads them through getCheckpoint. So the ranking keeps
			// per-tile resolution after the ring is cut down.
			_checkpoints.removeAllElements();
			_checkpoints = newCheckpoints;
			
			// === set position for start ===
			
			Point2D pt = ( (Checkpoint)_checkpoints.elementAt(0) ).getCenter();
			
			int startX = pt.getX(), startY = pt.getY();
			
			_imgStart.setTransform(Sprite.TRANS_NONE);
			
			// For a vertical start the sprite is drawn with TRANS_MIRROR_ROT270, so its on-screen
			// width is its image height and the offsets swap, e.g. a 40 by 8 image moves x by 4
			// and y by 20.
			if( ( (Checkpoint)_checkpoints.elementAt(0) ).isHorizontal() ) {
				startX -= _imgStart.getWidth() / 2;
				startY -= _imgStart.getHeight() / 2;
			} else {
				startY -= _imgStart.getWidth() / 2;
				startX -= _imgStart.getHeight() / 2;
				
				_imgStart.setTransform(Sprite.TRANS_MIRROR_ROT270);
			}
	
			_imgStart.setPosition(startX, startY);
			
			// === renumber tile ids so that the start tile gets id 0
			int startId = ((Checkpoint)_checkpoints.elementAt(0)).getTile().getId();						
			
			// New id is (position + size - startId) mod size, relying on ids still equal to
			// positions. E.g. 10 tiles with the start at position 3 give diff 7: position 3
			// becomes 0, 4 becomes 1 and 2 becomes 9.
			int diff = _tilesInOrder.size() - startId;
			
			int tilesNum = _tilesInOrder.size();
			
			for (int tile = 0; tile < tilesNum; ++tile)
				( (Tile)_tilesInOrder.elementAt(tile) ).setId((tile + diff) % tilesNum);
										
			_startTileIndex = _tilesInOrder.indexOf( ((Checkpoint)_checkpoints.elementAt(0)).getTile() );
		}
	}
	
	/**
	 * Find checkpoint in _checkpoints which is closest to given point 
	 * @param pt point to which you want to find closest checkpoint
	 * @return index od checkpoint in _checkpoint vector
	 */
	
	public int getChkPointClosestTo (Point2D pt) {
		long dist = Long.MAX_VALUE;
		int chkptIndex = 0;
		
		for (int i = 0, size = _checkpoints.size(); i < size; ++i) {
			Vector2D vPtToChkPt = new Vector2D( pt, ( (Checkpoint)_checkpoints.elementAt(i) ).getCenter() );
			
			long len2 = vPtToChkPt.len2();
			
			// Compares squared lengths, so no square root is needed; the strict test keeps the
			// earliest of equally near checkpoints, and an empty ring yields 0.
			if (len2 < dist) {
				dist = len2;
				chkptIndex = i;
			}
		}
		
		return chkptIndex;
	}
	
	/**
	 * Overwrites the bonus of every checkpoint, the start included.
	 */
	public void setTimeBonus (int time) {
		for (int i = 0; i < _checkpoints.size(); ++i) {
			((Checkpoint)_checkpoints.elementAt(i)).setTimeBonus(time);
		}
	}
	
	public void setPause (boolean pause) {
		if (_isPaused != pause) _isPaused = pause;
	}
	
	public void setPlayerCar (Car car) {
		_player = car;
	}
		
	public void setTimeLimit (int raceTimeLim) { _timeLimit = raceTimeLim;}

	public void setStoper (Stoper stoper) {
		_raceStoper = stoper;
	}
	
	/**
	 * Uses the current checkpoint count, so it must follow readCheckpoints, e.g. 4 checkpoints and
	 * 3 laps give 12.
	 */
	public void startRace (int laps) {		
		_raceState = DURING_RACE;

		_lastCheckpoint = _checkpoints.size() * laps;		
	}
	
	/**
	 * Both counters start at 1 so the start line at index 0 counts as passed and the first target
	 * is index 1. setAICars, run within this method, leaves _aiMaxCheckpoint at 1.
	 */
	public void init (int mode, Car player, Vector aiCars) {
		_aiMaxCheckpoint = 0;
		_finishingPlace = -1;
		
		setAICars(aiCars);
		setPlayerCar(player);
		
		_raceState = BEFORE_RACE;
		
		_checkCounter = 1;
		_nextCheckpoint = 1;
						
		_aiCarsFinishedNum = 0;
		
		_mode = mode;
	}	
		
	/** Checkpoint center is in middle of tile
	 * @param tile
	 */
	
	private void addCheckpoint ( Tile tile, int whichEndPoint ) {
		// The tile's end points are read as two pairs, indices 0 and 1 for end 0 and indices 2 and
		// 3 for end 1; the checkpoint centre is the midpoint of one pair.
		Point2D prevPoint = null;
		
		int endP = whichEndPoint;
				
		Point2D[] endPoints = tile.getEndPoints();
		
		if (_checkpoints.size() > 0) {
			prevPoint = ((Checkpoint)_checkpoints.lastElement()).getCenter();
			
			Vector2D tmpVector = new Vector2D(endPoints[0], prevPoint);

			Vector2D vTmpToPrev = new Vector2D(endPoints[2], prevPoint);
									
			// if last checkpoint is too close remove it and make new one
			if ( (_checkpoints.size() == 1 && tmpVector.len() >> 6 < MIN_DIST_CHECKPOINTS)
					|| vTmpToPrev.len() >> 6 < MIN_DIST_CHECKPOINTS) {
				Tile firstTile = (Tile)_tilesInOrder.firstElement();
				
				_checkpoints.removeAllElements();
				
				addCheckpoint(firstTile, 1);								
				firstTile.setCheckpoint((Checkpoint)_checkpoints.firstElement());
				((Checkpoint)_checkpoints.firstElement()).setTile(firstTile);
												
				prevPoint = ((Checkpoint)_checkpoints.firstElement()).getCenter();
				
				tmpVector = new Vector2D(endPoints[0], prevPoint);
				
				vTmpToPrev = new Vector2D(endPoints[2], prevPoint);

			}

			// Chooses end 1 when point 2 lies nearer the previous centre than point 0; on a tie
			// the caller's whichEndPoint stands.
			if ( tmpVector.len() > vTmpToPrev.len() ) endP = 1;
		}
		
		// Half of the chosen pair's span, added to its first point to give the midpoint.
		Vector2D tmpVector = new Vector2D( endPoints[endP * 2], tile.getEndPoints()[(endP * 2) + 1] ).div(2L);
		
		Point2D tmpPoint = new Point2D(	endPoints[endP * 2].getX() + tmpVector.getX(),
				endPoints[endP * 2].getY() + tmpVector.getY()  );	
			
		// Half span times 3/2 is three quarters of the span, then passed through normal(); the
		// rotate call uses the vector's angle truncated to a multiple of 10, e.g. 47 gives 40.
		tmpVector = tmpVector.mul(3L).div(2L).normal();
		
		tmpVector = tmpVector.rotate( (tmpVector.getAngle() / 10) * 10);
								
		if (_checkpoints.size() > 0) 
			prevPoint = ((Checkpoint)_checkpoints.lastElement()).getCenter();
		
		if (prevPoint != null) {
			Vector2D vTmpToPrev = new Vector2D ( tmpPoint, prevPoint );
						
			// if the checkpoint vector points backwards, turn it around
			if( vTmpToPrev.getAngle(tmpVector) > 90 ) {
				tmpVector = tmpVector.mul(-1L);				
			}
			
			Checkpoint chk = (Checkpoint)_checkpoints.elementAt(0);
			
			// While only the start exists, its own vector gets the same test against the vector
			// from this new centre to it and is reversed if needed.
			if (_checkpoints.size() == 1 && vTmpToPrev.getAngle( chk.getVector() ) > 90) {				
				chk.setVector( chk.getVector().mul(-1L) );				
			}
		}
					
		Checkpoint checkpoint = 
			new Checkpoint( tmpVector, tmpPoint, 0, _imgCheckpoint );
	
		_checkpoints.addElement(checkpoint);
	}	
		
	/**
	 * Appends counters at 1, the start values setAICars uses, at the end of both parallel lists.
	 */
	public void addAICar (Car car) {
		_aiCheckedPoints.addElement( new Integer(1) );
		_aiNextCheckpoint.addElement( new Integer(1) );		
	}
	
	public void setAICars (Vector cars) {
		_aiCars = cars;
		
		_aiCheckedPoints.removeAllElements();
		_aiNextCheckpoint.removeAllElements();
		
		for (int i = 0; i < cars.size(); ++i) {
			_aiCheckedPoints.addElement( new Integer(1) );
			_aiNextCheckpoint.addElement( new Integer(1) );
		}
		
		_aiMaxCheckpoint = 1;
	}
	
	/**
	 * Laps come from (counter - 1) / checkpoint count, e.g. counter 5 with 4 checkpoints is 1 lap;
	 * 0 when the stage has no checkpoints.
	 */
	public int getLapsCount (Car car) {
		int i;
		
		if (car == _player) {
			i = !_hasAnyCheckpoints ? 0 : (_checkCounter - 1) / _checkpoints.size();
		} else {
			if ( _hasAnyCheckpoints ) {				
				int carIndex = _aiCars.indexOf(car);			
				
				i = ( ((Integer)_aiCheckedPoints.elementAt(carIndex) ).intValue() - 1
						) / _checkpoints.size();
			} else i = 0;
		}
				
		return i;
	}
	
	public Tile getTileUnderNextChkpt (Car car) {
		int i;
		
		if (car == _player) {
			i = _nextCheckpoint;
		} else {
			int carNum = _aiCars.indexOf(car);
			
			i = ((Integer)_aiNextCheckpoint.elementAt(carNum)).intValue();
		}
		
		Checkpoint nextCheckpoint = (Checkpoint)_checkpoints.elementAt(i);
		
		return nextCheckpoint.getTile();
	}
	
	/**
	 * Counters start at 1, so the count of crossings is one less.
	 */
	public int getCrossedCheckpoints (Car car) {
		int i;
		
		if (car == _player) {
			i = _checkCounter - 1;
		} else {
			int carIndex = _aiCars.indexOf(car);
			
			i = ((Integer)_aiCheckedPoints.elementAt(carIndex) ).intValue() - 1;
		}
				
		return i;
	}
	
	/**
	 * The id is start-relative, so the next id is shifted back by _startTileIndex. With 10 tiles
	 * and the start at 3, position 9 has id 6, next id 7, giving position 0. Before
	 * readCheckpoints the shift is 0.
	 */
	public Tile getNextTile (Tile tile) {
		
		int nextTileIndex = (tile.getId() + 1) % _tilesInOrder.size();
		nextTileIndex = (_startTileIndex + nextTileIndex) % _tilesInOrder.size();
				
		return (Tile)_tilesInOrder.elementAt(nextTileIndex);
	}
	
	public Tile getPrevTile (Tile tile) {
		// Adding the size before subtracting keeps the value non-negative, so id 0 maps to id size
		// - 1.
		int prevTileIndex = (tile.getId() + _tilesInOrder.size() - 1) % _tilesInOrder.size();
		prevTileIndex = (_startTileIndex + prevTileIndex) % _tilesInOrder.size();
		
		return (Tile)_tilesInOrder.elementAt(prevTileIndex);
	}

	/**
	 * Starts at 1 and adds one for each AI car judged ahead. A fixed finishing place is returned
	 * capped at AI count plus 1, and a pass counter above every AI's returns 1 at once.
	 */
	public int getPlayersPosition () {
		int position = 1;
																			
		if (!_hasAnyCheckpoints) position = 0;
		else
		
		if (_finishingPlace > -1) {
			
			if (_finishingPlace > _aiCars.size() + 1) _finishingPlace = _aiCars.size() + 1;
			
			position = _finishingPlace;
		
		} else 
		if (_checkCounter > _aiMaxCheckpoint) {
			position = 1;
		} else {
			
			int playerLaps = (_checkCounter - 1) / _checkpoints.size();
			int playerTileId = _player.getActiveTile().getId();
			
			// A car on the start tile whose next target is the start is ending its lap, so it is
			// ranked as tile size, after all tiles. A car on the last tile whose next target is 1
			// has just crossed the start, so it ranks as tile 0.
			if (playerTileId == 0 && _nextCheckpoint == 0) playerTileId = _tilesInOrder.size();
			else
			if (playerTileId == _tilesInOrder.size() - 1 && _nextCheckpoint == 1) playerTileId = 0;
			
			// Past the start line geometrically before the counter has moved: counted as already
			// on the next lap at tile 0.
			if (_nextCheckpoint == 0 && 
					(playerTileId == _tilesInOrder.size() || playerTileId == _tilesInOrder.size() - 1) &&
					( (Checkpoint)_checkpoints.elementAt(0) ).isPointAfter( _player.getCenter() ) ) {
				
				playerTileId = 0;
				++playerLaps;
			}
								
			for (int i = 0; i < _aiCars.size(); ++i) {
				// Reset for each AI car so the on-road advance below does not pile up across cars.
				int tempPlayerTileId = playerTileId;
								
				Car aiCar = (Car)_aiCars.elementAt(i);
				
				// Destroyed AI cars never rank ahead; finished ones always do. A player with more
				// laps falls through every equal-lap test below, so that car is not counted.
				if ( !aiCar.isDestroyed() ) {
					
					if ( aiCar.isFinished() ) ++position;
					else {						
						
						int aiNextPoint = ((Integer)_aiNextCheckpoint.elementAt(i)).intValue();
						int aiLaps = (((Integer)_aiCheckedPoints.elementAt(i)).intValue() - 1) / _checkpoints.size();
						int aiId = aiCar.getActiveTile().getId();
						
						if (aiId == 0 && aiNextPoint == 0) aiId = _tilesInOrder.size();
						else
						if (aiId == _tilesInOrder.size() - 1 && aiNextPoint == 1) aiId = 0;
						
						if (playerLaps < aiLaps) ++position;
						else {
							Surface s = (Surface)_mapSurface.get(_player);
							boolean isPlayerOnRoad;
							
							// A car with no surface entry, or on a non-road surface, counts as off
							// road.
							if (s != null && s.getType() == Surface.TYPE_ROAD) isPlayerOnRoad = true; 
							else isPlayerOnRoad = false;
							
							Surface s1 = (Surface)_mapSurface.get(aiCar);
							boolean isAIOnRoad;
							
							if (s1 != null && s1.getType() == Surface.TYPE_ROAD) isAIOnRoad = true; 
							else isAIOnRoad = false;														

							boolean isAIAfterCheckpoint = getNextTile( aiCar.getActiveTile() ).getCheckpoint().isPointAfter(aiCar.getCenter() );
														
							Checkpoint chkpt = getNextTile( _player.getActiveTile() ).getCheckpoint();
							Point2D chkptCenter = chkpt.getCenter();
							
							boolean isPlayerAfterCheckpoint = chkpt.isPointAfter( _player.getCenter() );						
							
							// A car on road that is already past its next tile's checkpoint is
							// moved up one tile id, which separates cars sharing a tile.
							if (isPlayerAfterCheckpoint && isPlayerOnRoad) ++tempPlayerTileId;
							if (isAIAfterCheckpoint && isAIOnRoad) ++aiId;
														
							if( (playerLaps == aiLaps && tempPlayerTileId < aiId) ) ++position;
							else
							if( (playerLaps == aiLaps && tempPlayerTileId == aiId) ) {
								
								// An off-road car past the checkpoint measures against the one two
								// tiles ahead; the AI's replacement overwrites the player's, so
								// both distances use one point.
								if (!isPlayerOnRoad && isPlayerAfterCheckpoint) 
									chkptCenter = getNextTile( getNextTile( _player.getActiveTile() ) ).getCheckpoint().getCenter();
								
								if (!isAIOnRoad && isAIAfterCheckpoint) 
									chkptCenter = getNextTile( getNextTile( aiCar.getActiveTile() ) ).getCheckpoint().getCenter();
															
								long distPlayer = new Vector2D ( _player.getCenter(), chkptCenter ).len(),
									distAICar = new Vector2D ( aiCar.getCenter(), chkptCenter).len(); 
																
								// On the player's final pass and near the line, both distances
								// become the absolute distance from the start line to each car's
								// nearest vertex.
								if (_checkCounter == _lastCheckpoint
										&& distPlayer < ACCURATE_DIST_CALC) {
									
									Checkpoint nextAIChkpt = (Checkpoint)_checkpoints.elementAt(0);

									distPlayer = 
										Engine.abs( 
												nextAIChkpt.getDistanceFromPoint( 
														getCarsVertexClosestTo(nextAIChkpt, _player) 
												) );
									
									distAICar = 
										Engine.abs( 
												nextAIChkpt.getDistanceFromPoint( 
														getCarsVertexClosestTo(nextAIChkpt, aiCar) 
												) ); 
								}							
								
								// Only a strictly nearer AI car ranks ahead; equal distances keep
								// the player in front.
								if (distAICar < distPlayer) ++position;
							}
						}
					}
				}
			}
		}
		
		return position;
	}
	
	public Checkpoint getStartCheckpoint() {
		return _hasAnyCheckpoints ? (Checkpoint)_checkpoints.elementAt(0) : null;
	}
	
	/**
	 * Index 0 is the player and index i is AI car i - 1; finished means the counter exceeds
	 * _lastCheckpoint, e.g. 13 when it is 12.
	 */
	public boolean hasCarFinishedRace (int index) {
		return _raceState == BEFORE_RACE ? false
			: index == 0 ? _checkCounter > _lastCheckpoint
			: ( ( (Integer)_aiCheckedPoints.elementAt(index - 1) ).intValue() > _lastCheckpoint );		
	}
	
	/**
	 * A crossing needs the test point within the checkpoint vector's length of the centre and on
	 * the side where the vector dotted with (centre - point) is not negative. The car must also
	 * face against the vector, or face along it with velocity not along it; a zero facing dot
	 * never counts.
	 */
	private boolean isCarCrossingCheckpoint (Checkpoint chkpt, Car car) {
		boolean result = false;
			
		Vector2D checkVector = chkpt.getVector();
		
		// AI cars get a larger capture radius; mul returns a new vector, so the checkpoint's own
		// stays as it is.
		if (car != _player) checkVector = checkVector.mul(2L);
		
		int nextCheckpoint; 
		
		if (car == _player) {
			nextCheckpoint = _checkCounter;
		} else {
			int carIndex = _aiCars.indexOf(car);
			
			nextCheckpoint = ((Integer)_aiCheckedPoints.elementAt(carIndex)).intValue();
		}

		Point2D carPoint;
		
		// last pass (finish line)
		if (nextCheckpoint == _lastCheckpoint) {
			carPoint = getCarsVertexFarthestFromChkpt(chkpt, car);			
		} else carPoint = car.getCenter();

		if (carPoint == null) {
			
			result = false;
		
		} else {
		
			Vector2D vCarToChkpt = new Vector2D( carPoint, chkpt.getCenter() );
								
			if ( vCarToChkpt.len2() < checkVector.len2() && checkVector.dot(vCarToChkpt) >= 0) {
				if ( car.getDirection().dot(checkVector) < 0 							
						|| (
								car.getDirection().dot(checkVector) > 0
								&& 
								car.getVelocity().dot(checkVector) <= 0
						)						
				) {
					
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * True when the player's counter exceeds every AI's, false when it is below the best AI's, and
	 * the full ranking decides a tie.
	 */
	public boolean isPlayerWinning() {
		return (_checkCounter > _aiMaxCheckpoint ) ? true
			: _checkCounter == _aiMaxCheckpoint ? getPlayersPosition() == 1
			: false; 
	}
	
	public void endRace() {
		// With no place fixed yet the player is placed last, after every AI car.
		if (_finishingPlace == -1) _finishingPlace = _aiCars.size() + 1;
		
		_raceState = AFTER_RACE;
	}
		
	public void loadGraphics () {
		_imgStart = GameLogic.loadSprite(Resources.FINISHLINE);
		_imgCheckpoint = GameLogic.loadSprite(Resources.CHECKPOINTARROW);
	}

	/**
	 * The car must still be in _aiCars for its index to be found. The maximum is rebuilt from the
	 * remaining counters and is 0 when none remain.
	 */
	public void removeAICar (Car car) {
		int carNum = _aiCars.indexOf(car);
		
		_aiCheckedPoints.removeElementAt(carNum);
		_aiNextCheckpoint.removeElementAt(carNum);
		
		_aiMaxCheckpoint = 0;
		
		for (int i = 0; i < _aiCheckedPoints.size(); ++i) {
			_aiMaxCheckpoint = Math.max( ((Integer)_aiCheckedPoints.elementAt(i)).intValue(), _aiMaxCheckpoint );
		}
	}
	
	/**
	 * Picks the vertex with the smallest absolute signed distance to the checkpoint line.
	 */
	private Point2D getCarsVertexClosestTo (Checkpoint chkpt, Car car) {
		Point2D[] framing = car.getVertices(true);

		long minDist = Long.MAX_VALUE;		
		Point2D result = null;
						
		for (int i = 0; i < framing.length; ++i) {
			long distFromChkpt = chkpt.getDistanceFromPoint( framing[i] ); 
					
			if ( Engine.abs(distFromChkpt) < minDist) {
				minDist = Engine.abs(distFromChkpt);			
				result = framing[i];
			}
		}
		
		return result;
	}
	
	/**
	 * car information + checkpoint where car is crosses
	 * @param chkPt checkpoint data
	 * @param car 
	 * @return car framing vertex which is farthest from checkpoint line
	 */
	
	private Point2D getCarsVertexFarthestFromChkpt (Checkpoint chkPt, Car car) {
		// Only vertices with a positive signed distance, beyond the line, are candidates; null
		// means the car has not reached it.
		Point2D[] framing = car.getVertices(true);

		long maxDist = 0;		
		Point2D result = null;
						
		for (int i = 0; i < framing.length; ++i) {
			long distFromChkpt = chkPt.getDistanceFromPoint( framing[i] ); 

			if ( distFromChkpt > 0 ) {
				if (distFromChkpt > maxDist) {
					maxDist = distFromChkpt;			
					result = framing[i];
				}
			}
		}
		
		// car finished race
		if (result != null) {
			if (car == _player) {
				_playerFinDist = maxDist;
			} else {
				int carIndex = _aiCars.indexOf(car);

				// Keeps the largest overshoot seen within the frame; think clears these before the
				// AI pass.
				_aiFinDists[carIndex] = Math.max(_aiFinDists[carIndex], maxDist);
			}
		}
		
		return result;
	}
	
	private void thinkPlayer () {
		Checkpoint nextCheckpoint = (Checkpoint)_checkpoints.elementAt(_nextCheckpoint);
							
		// Once a finishing place is fixed, the player's crossings are no longer counted.
		if (_finishingPlace == -1 && isCarCrossingCheckpoint(nextCheckpoint, _player)) {
			countNextPlayerCheckpoint();
		}
		
		if (_checkCounter > 0) {
			Checkpoint prevCheck = (Checkpoint)_checkpoints.elementAt(
					(_checkCounter - 1) % _checkpoints.size());
			
			if (!prevCheck.isCheckAnimOver()) prevCheck.think();
		}

		((Checkpoint)_checkpoints.elementAt(_nextCheckpoint)).think();			
	}
	
	private void thinkAICars () {
		for (int i = 0; i < _aiCars.size(); ++i) {			
			int aiNextPoint = ((Integer)_aiNextCheckpoint.elementAt(i)).intValue(); 
			
			Checkpoint nextCheckpoint = (Checkpoint)_checkpoints.elementAt( aiNextPoint );
				
			Car aiCar = (Car)_aiCars.elementAt(i);
			// Finished or exploding AI cars are skipped, so their counters stop moving.
			if ( !hasCarFinishedRace(i + 1) && isCarCrossingCheckpoint(nextCheckpoint, aiCar) && !aiCar.isExploding() ) {
				countNextAICheckpoint(aiCar);
			}										
		}
	}
	
	public void think() {		
		if (_hasAnyCheckpoints && _mode != GameTemplate.MODE_DEATHMATCH) {
			thinkPlayer();
								
			// Cleared between the player and AI passes, so only finish overshoots from this frame
			// are compared with the player's.
			_aiFinDists[0] = _aiFinDists[1] = _aiFinDists[2] = 0;

			thinkAICars();
			
			// --- Calculate finishing place ---																				
			if (hasCarFinishedRace(0) && _finishingPlace == -1) {
				int playersPlace = 1, aiCarsFinishing = 0;
				
				for (int i = 0; i < _aiFinDists.length; ++i) {
					if (_aiFinDists[i] > 0) ++aiCarsFinishing;
					
					if (_playerFinDist < _aiFinDists[i] && _aiFinDists[i] > 0) ++playersPlace;
				}
				
				// AI cars already counted as finished, plus one, plus each AI car whose overshoot
				// this frame beats the player's.
				_finishingPlace = _aiCarsFinishedNum + playersPlace;
			}
		}
	}
}
