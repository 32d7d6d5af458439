/*
 * Loads a race stage from a binary resource and holds everything placed on it: tiles, obstacles,
 * borders, collectables, effects, cars, AI players, paths and checkpoints. Most placed objects are
 * kept both in a flat Vector and in the nodes of a Grid, so adds and removes go through methods
 * that update both, and lookups such as getObstacles or getSurface read only the nodes an object
 * or point touches. loadStage clears the old stage, then readStage reads the resource section by
 * section in a fixed order. Each frame, think advances and prunes the dynamic lists. Drawing is
 * split: drawBg runs prepareDraw, which records the on-screen nodes that drawFg and drawFX then
 * reuse, so drawBg must come first.
 */
package com.lannolor.deathrace.stage;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.Camera;
import com.lannolor.deathrace.Car;
import com.lannolor.deathrace.Collectable;
import com.lannolor.deathrace.Destructive;
import com.lannolor.deathrace.Elementary;
import com.lannolor.deathrace.GameLogic;
import com.lannolor.deathrace.GameTemplate;
import com.lannolor.deathrace.Holder;
import com.lannolor.deathrace.Main;
import com.lannolor.deathrace.Obstructive;
import com.lannolor.deathrace.SharedData;
import com.lannolor.deathrace.ai.AI;
import com.lannolor.deathrace.ai.Path;
import com.lannolor.deathrace.ai.PathInfo;
import com.lannolor.deathrace.ai.PathSegment;
import com.lannolor.deathrace.exception.StageFormatException;
import com.lannolor.physics2d.Edge2D;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Shape;
import com.lannolor.physics2d.Vector2D;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * getInstance returns whichever Stage was constructed last, because the constructor overwrites the
 * static reference.
 */
public class Stage {
	// Data
	//
	private static final int NODE_SIZE = 300;
	
	// Static data
	//
	private static Stage _stage;
	
	// Constants
	//
	private static final int[] COLORS_NORMAL = {0xff8b0000, 0xfff1f1f1};
	/**
	 * Wall color pairs, chosen by getWallColors: region 1 uses the first pair, region 2 this one,
	 * and any other region the snow pair. makeWall alternates between the two entries from one
	 * wall to the next.
	 */
	private static final int[] COLORS_SAND = {0xff000000, 0xffffff00};
	private static final int[] COLORS_SNOW = {0xff404040, 0xffe52c2c};
	/**
	 * Seeded from the clock, so randomPowerup gives a different power-up layout on each load.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	/**
	 * Shared zero-length result for lane queries on a null tile, so callers can loop over it
	 * without a null check.
	 */
	private static final Edge2D[] EMPTY_LANE = new Edge2D[0];
	
	// Data
	//
	private GameTemplate _game;
	/**
	 * Background tiles cover the whole stage in a regular layout. Each one is also inserted into
	 * grid nodes and is deinit'ed by clear.
	 */
	private final Vector _bgTiles;
	private final Vector _fgTiles;
	/**
	 * Kept in ascending order of center y by insertObstacle. drawObstacles and drawObstacleShadows
	 * paint in this order.
	 */
	private final Vector _obstacles;
	private final Vector _roughness;
	/**
	 * Collectables that are live on the grid; getCollectables and the power-up drawing read them
	 * through the nodes.
	 */
	private final Vector _collectables;
	/**
	 * Delayed collectables that are not yet on the grid; thinkReadyCollectables moves each one
	 * into _collectables once it reports isAlive.
	 */
	private final Vector _readyCollectables;
	/**
	 * The user's car is inserted at index 0 during loading, and AI cars are appended after it.
	 */
	private final Vector _cars;
	private final Vector _aiCars;
	/**
	 * Static effects, also registered in every grid node their framing rectangle overlaps.
	 */
	private final Vector _sfxs;
	/**
	 * Dynamic effects, advanced in think and dropped once they report inactive.
	 */
	private final Vector _dfxs;
	/**
	 * Borders, kept in ascending order of their wall's center y by insertBorder.
	 */
	private final Vector _borders;
	/**
	 * Controllers for the cars in _aiCars: AI objects created here, or the car's own driver when
	 * addCar(Car) is used.
	 */
	private final Vector _players;
	private final Vector _paths;
	/**
	 * Bullets that hit something, kept and thought each tick until isWasted, then deinit'ed.
	 */
	private final Vector _marks;
	/**
	 * Spatial index rebuilt by readStage from the stage size and NODE_SIZE, and null after clear.
	 * Every add, remove and lookup that touches nodes needs a loaded stage.
	 */
	private Grid _grid;
	private int _width, _height;
	private Checkpoints _checkpoints;
	/**
	 * Nodes under the camera from the last prepareDraw, shared by drawFg and drawFX within the
	 * same frame.
	 */
	private Vector onscrNodes;
	
	/**
	 * The Vector capacities are only initial sizes. The checkpoints object is created once here
	 * and reused across loads, because clear does not replace it.
	 */
	public Stage(GameTemplate game) {
		_game = game;
		
		_bgTiles = new Vector(50);
		_fgTiles = new Vector(40);
		_obstacles = new Vector(100);
		_roughness = new Vector(50);
		_collectables = new Vector(20);
		_readyCollectables = new Vector(20);
		_cars = new Vector(4);
		_aiCars = new Vector(3);
		_sfxs = new Vector(100);
		_dfxs = new Vector(10);
		_borders = new Vector(100);
		_players = new Vector(3);
		_paths = new Vector(50);
		_marks = new Vector(10);
		_checkpoints = new Checkpoints();
		
		_stage = this;
	}
	
	public static Stage getInstance() {
		return _stage;
	}
	
	// Loading
	//
	public void loadStage(String path, int region,
		Car car, byte[][] aiParams, byte[] idPowerups, int numOfAIs)
	{
		// Clearing first releases the previous stage's tiles and grid, so objects from two stages
		// never mix.
		clear();
		
		// The path is resolved to a raw resource id and opened through the Android resources of
		// Main.context.
		int resid = Main.getResId(path);
		InputStream is = Main.context.getResources().openRawResource(resid);
		if (is == null)
			throw new IllegalArgumentException("Could not create stream from path: " + path);
		DataInputStream dis = new DataInputStream(is);
	
		// readStage catches its own IOException and StageFormatException section by section, so
		// this call returns normally even if the data ends early.
		readStage(dis, car, region, aiParams, idPowerups, numOfAIs);
		
	
		try {
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Resets the size, releases the grid, deinit's every tile and empties every object list.
	 * _checkpoints is left as it is.
	 */
	public void clear() {
		_width = _height = 0;
		if(_grid != null){
			_grid.deinit();
		}
		_grid = null;
		{
			int size = _bgTiles.size();
			int i;
			for (i = 0; i < size; i++)
			  ((Tile)_bgTiles.elementAt(i)).deinit();
		  _bgTiles.removeAllElements();
	  }
	  {
			int size = _fgTiles.size();
			int i;
			for (i = 0; i < size; i++)
			  ((Tile)_fgTiles.elementAt(i)).deinit();
		  _fgTiles.removeAllElements();
		}
		_obstacles.removeAllElements();
		_collectables.removeAllElements();
		_readyCollectables.removeAllElements();
		_roughness.removeAllElements();
		_sfxs.removeAllElements();
		_dfxs.removeAllElements();
		_borders.removeAllElements();
		_cars.removeAllElements();
		_aiCars.removeAllElements();
		_players.removeAllElements();
		_paths.removeAllElements();
		_marks.removeAllElements();
		
		// Emptied so that drawFg and drawFX see no nodes left over from the old stage.
		if (onscrNodes != null)
			onscrNodes.removeAllElements();

		// Counts towards the loading progress bar; the readStage sections add their own
		// increments.
		GameLogic.incProgress(2);
	}
	public int getWidth() {
		return _width;
	}
	
	public int getHeight() {
		return _height;
	}
	
	public Checkpoints getCheckpoints() {
		return _checkpoints;
	}

	public Vector getPlayers() {
		return _players;
	}

	public Vector getAICars() {
		return _aiCars;
	}

	public Vector getCars() {
		return _cars;
	}
	
	/**
	 * Collects every other car whose center is closer than the square root of radius2. Squared
	 * distances are compared, so no square root is taken; for a 100-unit radius, pass 10000. The
	 * passed car is excluded, and result is emptied first.
	 */
	public void getCars(Car car, long radius2, Vector result) {
		result.removeAllElements();
		Point2D pc = car.getCenter();
		int size = _cars.size();
		for (int i = 0; i < size; i++) {
			Car c = (Car)_cars.elementAt(i);
			if ((c != car) && (pc.dist2(c.getCenter()) < radius2))
				result.addElement(c);
		}
	}

	/**
	 * insertOn needs _grid, so tiles can only be added after readStage has created the grid.
	 */
	public void addBgTile(Tile tile) {
		_bgTiles.addElement(tile);
		tile.insertOn(_grid);
	}
	
	public void addFgTile(Tile tile) {
		_fgTiles.addElement(tile);
		tile.insertOn(_grid);
	}
	
	/**
	 * The shape is placed in y order in _obstacles, then registered in each grid node its current
	 * footprint occupies, so node-based collision queries can find it.
	 */
	public void addObstacle(Obstructive obstructive) {
		insertObstacle((Shape)obstructive, _obstacles);
		Vector nodes = obstructive.getOccupied(_grid);
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node)nodes.elementAt(i);
			node.addObstacle(obstructive);
		}
	}

	public void addObstacles(Obstructive[] obstructives) {
		int size = obstructives.length;
		for (int i = 0; i < size; i++)
			addObstacle(obstructives[i]);
	}
	
	/**
	 * A border is indexed by its wall's footprint, not by its piles.
	 */
	private void addBorder(Border border) {
		insertBorder(border, _borders);
		Vector nodes = border.getWall().getOccupied(_grid);
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node)nodes.elementAt(i);
			node.addBorder(border);
		}
	}
	
	private void addBorders(Border[] borders) {
		int size = borders.length;
		for (int i = 0; i < size; i++)
			addBorder(borders[i]);
	}
	
	/**
	 * The four per-quarter lists from makeBorder are added in order, each list front to back.
	 */
	private void addBorders(Vector[] borders) {
		int size = borders.length;
		for (int i = 0; i < size; i++) {
			Enumeration e = borders[i].elements();
			while (e.hasMoreElements())
				addBorder((Border)e.nextElement());
		}
	}

	public void addCollectable(Collectable collectable) {
		_collectables.addElement(collectable);
		Vector nodes = collectable.getOccupied(_grid);
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node)nodes.elementAt(i);
			node.addCollectable(collectable);
		}
	}
	
	/**
	 * Delayed variant: the collectable stays off the grid until thinkReadyCollectables sees it
	 * alive.
	 */
	public void addCollectable(Collectable collectable, int time) {
		_readyCollectables.addElement(collectable);
		collectable.delay(time);
	}
	
	public void addRoughness(Elementary rough) {
		_roughness.addElement(rough);
		Vector nodes = rough.getOccupied(_grid);
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node)nodes.elementAt(i);
			node.addRough(rough);
		}
	}
	
	/**
	 * The two framing corners define a rectangle, and the effect is registered in every node that
	 * rectangle overlaps.
	 */
	public void addSFX(FX fx, Grid grid) {
		_sfxs.addElement(fx);
		Point2D[] framing = fx.getFraming();
		Point2D p1 = framing[0];
		Point2D p2 = framing[1];
		Vector nodes = grid.getRNodes(p1.getX(), p1.getY(), p2.getX(), p2.getY(), true);
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node)nodes.elementAt(i);
			node.addSFX(fx);
		}
	}
	
	/**
	 * The effect is activated before it is listed, so thinkDFX does not drop it straight away as
	 * inactive.
	 */
	public void addDFX(FX fx) {
		fx.activate();
		_dfxs.addElement(fx);
	}
	
	/**
	 * Each segment is given to every foreground tile that contains either endpoint, once for each
	 * endpoint inside it. Foreground tiles must already be loaded and have had setPaths called, as
	 * readStage does.
	 */
	public void addPath(Path path) {
		_paths.addElement(path);
		int idPath = path.getId();
		PathSegment[] segments = path.getSegments();
		for (int i = 0; i < segments.length; i++) {
			PathSegment seg = segments[i];
			Point2D p1 = seg.getSegment().getA();
			Point2D p2 = seg.getSegment().getB();
			Enumeration e = _fgTiles.elements();
			while (e.hasMoreElements()) {
				Tile tile = (Tile)e.nextElement();
				if (tile.isActive(p1)) tile.addPathSegment(idPath, seg);
				if (tile.isActive(p2)) tile.addPathSegment(idPath, seg);
			}
		}
	}
	
	/**
	 * Linear insertion keyed on center y. With centers at y 10, 40 and 90, a new shape at y 40
	 * goes to index 2: ties land after equal keys, because the test is strictly less. The method
	 * returns early if the shape is met before its insertion point.
	 */
	private void insertObstacle(Shape shape, Vector vector){
		int y = shape.getCenter().getY();
		int size = vector.size();
		for (int i = 0; i < size; i++) {
			Shape s = (Shape)vector.elementAt(i);
			if (s == shape) return;
			if (y < s.getCenter().getY()) {
				vector.insertElementAt(shape, i);
				return;
			}
		}
		vector.addElement(shape);
	}
	
	/**
	 * Same ordered insertion as insertObstacle, keyed on the center y of each border's wall.
	 */
	private void insertBorder(Border border, Vector vector) {
		Shape shape = border.getWall();
		int y = shape.getCenter().getY();
		int size = vector.size();
		for (int i = 0; i < size; i++) {
			Border b = (Border)vector.elementAt(i);
			if (b == border) return;
			Shape s = b.getWall();
			if (y < s.getCenter().getY()) {
				vector.insertElementAt(border, i);
				return;
			}
		}
		vector.addElement(border);
	}
	
	/**
	 * The occupied nodes are recomputed here, so the obstacle is unregistered from the nodes it
	 * covers now.
	 */
	public void removeObstacle(Obstructive obstacle) {
		_obstacles.removeElement(obstacle);
		Vector nodes = obstacle.getOccupied(_grid);
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node)nodes.elementAt(i);
			node.removeObstacle(obstacle);
		}
	}

	public void removeCollectable(Collectable collectable) {
		_collectables.removeElement(collectable);
		Vector nodes = collectable.getOccupied(_grid);
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node)nodes.elementAt(i);
			node.removeCollectable(collectable);
		}
	}
	
	public void removeDFX(FX fx) {
		_dfxs.removeElement(fx);
	}
	
	/**
	 * Tile.initLanes is called before any lane file is read. An IOException for one id is printed,
	 * and the remaining ids are still read.
	 */
	public void readRoads(byte[] ids) {
		Tile.initLanes(ids);
		for (byte i = 0; i < ids.length; i++) {
			try {
				byte id = ids[i];
				readLanes(id);
				
				GameLogic.incProgress(2);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sections are read in this fixed order: size, background template tile, foreground tiles,
	 * paths, cars, checkpoints, borders, objects, then generated frontiers. Each section has its
	 * own try, so a failure prints a trace and loading continues from wherever the stream stopped.
	 */
	private void readStage(DataInputStream dis, Car userCar, int region, byte[][] aiParams, byte[] idPowerups, int numOfAIs) {
		// Read header
		//
		
		try{
			_width = dis.readShort();
			_height = dis.readShort();
		}catch (IOException e) {
			e.printStackTrace();
		}

		// The grid must exist before any add call below, since every add registers objects in its
		// nodes.
		_grid = new Grid(_width, _height, NODE_SIZE);
		GameLogic.incProgress(1);
		
		// Read backgroung tiles
		//
		
		try {
			// One tile record acts as a template that is repeated across the stage. With width
			// 1000 and tile width 240, ex = 1000 / 240 + 1 = 5 columns, covering up to 1200. When
			// the width divides evenly, for example 960, the fifth column starts at the stage
			// edge.
			Tile refTile = readTile(dis, false, region);
			int tw = refTile.getWidth();
			int th = refTile.getHeight();
			int ex = _width / tw + 1;
			int ey = _height / th + 1;
			int i, j;
			for (i = 0; i < ey; i++)
				for (j = 0; j < ex; j++) {
					Tile tile = new Tile(refTile, j * tw, i * th);
					addBgTile(tile);
				}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (StageFormatException e) {
			e.printStackTrace();
		}
		
		GameLogic.incProgress(2);
			
		// Read front tiles data
		//
				
		try {
			short num = dis.readShort();
			for(short i = 0; i < num; i++){
				Tile tile = readTile(dis, true, region);
				addFgTile(tile);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (StageFormatException e) {
			e.printStackTrace();
		}
		
		GameLogic.incProgress(3);
		
		// Read paths
		//
		
		try{
			// Every foreground tile is sized for the path count before addPath hands it segments.
			// Path ids run from 0 to num - 1.
			byte num= dis.readByte();
			for(int i = 0, size = _fgTiles.size(); i < size; i++){
				Tile tile = (Tile)_fgTiles.elementAt(i);
				tile.setPaths(num);
			}
			for(byte i = 0; i < num; i++){
				Path path = readPath(i, dis);
				addPath(path);
			}
		}catch (IOException e){
			e.printStackTrace();
		}
		
		GameLogic.incProgress(3);

		// Read cars
		//
		
		try{
			byte num= dis.readByte();
			// The middle path orients the cars: index 1 of 3, or 2 of 4. _paths must be non-empty
			// here.
			Path path = (Path)_paths.elementAt(_paths.size() / 2);
			int numAI = 0;
			for (byte i = 0; i < num; i++) {
				// readCar stores the record's control byte in the holder: 0 marks the user's car,
				// and a positive value is the AI level.
				Holder hidAI = new Holder(0);
				Car c = readCar(dis, path, hidAI, userCar);
				// Records with a positive control value beyond numOfAIs, or with a negative one,
				// are still read and prepared but are added to no list.
				if (hidAI.value > 0) {
					if (numAI < numOfAIs)
					{
						AI ai = new AI(hidAI.value, c, _game, this);
						// aiParams is indexed by the running AI count, so it needs a row for each
						// AI that is accepted.
						c.init(aiParams[numAI]);
						c.install(Car.PART_ARMOR, 0);
						c.install(Car.PART_ENGINE, 0);
						c.install(Car.PART_TIRES, 0);
						// The weapon gets firepower / 20 with integer division, so 59 installs level 2
						// and values under 20 install 0.
						c.install(Car.PART_WEAPON, (aiParams[numAI][Car.PARAM_FIREPOWER] / 20));
						_cars.addElement(c);
						_aiCars.addElement(c);
						_players.addElement(ai);
						numAI++;
					}
				}
				else if (hidAI.value == 0)
					_cars.insertElementAt(c, 0);
				c.prepare();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (StageFormatException e) {
			e.printStackTrace();
		}
		
		GameLogic.incProgress(2);
		
		// Read checkpoints
		//
		
		try {
			// Checkpoints are first laid out from the middle path, then refined from the stream.
			_checkpoints.setAllCheckpoints((Path)_paths.elementAt(_paths.size() / 2), _grid);		// the middle path
			_checkpoints.readCheckpoints(dis, _grid);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (StageFormatException e) {
			e.printStackTrace();
		}
		
		GameLogic.incProgress(2);
		
		// Read border objects
		//
		
		try {
			// Each border record is a pile list. Walls join consecutive piles, only the first and
			// last piles become obstacles, and the walls are added both as obstacles and inside
			// the Border objects.
			short num = dis.readShort();
			for (short i = 0; i < num; i++) {
				SolidSphere[] piles = readPiles(dis);
				Wall[] walls = makeWall(0, piles, getWallColors(region));
				addObstacle(piles[0]);
				addObstacle(piles[piles.length - 1]);
				addObstacles(walls);
				Vector[] borders = makeBorder(piles, walls);
				addBorders(borders);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (StageFormatException e) {
			e.printStackTrace();
		}
		
		GameLogic.incProgress(3);
		
		// Read game objects
		//
		try{
			// The stage's power-up ids form a pool that is drawn without replacement and refilled
			// from backup when it runs empty. idPowerups must be non-empty if the stage has a
			// power-up or crate record, because randomPowerup takes its index modulo the pool
			// size.
			Vector backup = new Vector();
			Vector powerups = new Vector();
			for (int i = 0; i < idPowerups.length; i++)
			{
				Byte id = new Byte(idPowerups[i]);
				backup.addElement(id);
				powerups.addElement(id);
			}

			short num = dis.readShort();
			for (short i = 0; i < num; i++) {
				byte id = dis.readByte();
				// Types without a case below are skipped without reading their bytes, so
				// any later records would be misread.
				switch (SharedData.getType(id)) {
					case SharedData.TYPE_POWERUP: {
							byte idpu = randomPowerup(powerups, backup);
							// readPowerup consumes the record but uses the drawn id, not one
							// stored in the stream.
							PowerUp pu = readPowerup(idpu, dis);
							addCollectable(pu);
						}
						break;
					case SharedData.TYPE_SOLIDBOX: {
							SolidBox box = readSolidBox(id, dis, region);
							// Crates carry a power-up, drawn from the same pool as
							// loose power-ups.
							if (box.getType() == SolidBox.CRATE1
							||  box.getType() == SolidBox.CRATE2)
							{
								byte idpu = randomPowerup(powerups, backup);
								box.setPowerUp(createPowerup(idpu, box.getCenter()));
							}
							addObstacle(box);
						}
						break;
					case SharedData.TYPE_SOLIDSPHERE: {
							SolidSphere sphere = readSolidSphere(id, dis, region);
							addObstacle(sphere);
						}
						break;
					case SharedData.TYPE_ROUGHBOX: {
							RoughBox rbox = readRoughBox(id, dis, region);
							addRoughness(rbox);
						}
						break;
					case SharedData.TYPE_FX: {
							FX fx = readStaticFX(id, dis, region);
							addSFX(fx, _grid);
						}
						break;
				}
			}
		}catch (IOException e){
			e.printStackTrace();
		}catch (StageFormatException e){
			e.printStackTrace();
		}
		
		GameLogic.incProgress(3);

		// Make frontiers
		//
		
		makeFrontiers(0, 0, _width, _height);
		
		GameLogic.incProgress(1);
	}
	
	/**
	 * Walks the four corners in order, so each edge from one corner to the next is cut into short
	 * walls.
	 */
	private void makeFrontiers(int x1, int y1, int x2, int y2) {
		Point2D p1 = new Point2D(x1, y1);
		Point2D p2 = new Point2D(x1, y2);
		Point2D p3 = new Point2D(x2, y2);
		Point2D p4 = new Point2D(x2, y1);
		makeSmallFrontiers(p1, p2, 19200L);
		makeSmallFrontiers(p2, p3, 19200L);
		makeSmallFrontiers(p3, p4, 19200L);
		makeSmallFrontiers(p4, p1, 19200L);
	}
	
	/**
	 * Splits the edge into pieces of seglen units of vector.len(); the last piece is shortened to
	 * the remainder. With a length of 50000 and seglen 19200, the pieces are 19200, 19200 and
	 * 11600.
	 */
	private void makeSmallFrontiers(Point2D p1, Point2D p2, long seglen) {
		Vector2D vector = new Vector2D(p1, p2);
		Vector2D segment = vector.mul(seglen).div(vector.len());
		Point2D start = p1;
		long total = vector.len();
		for (long len = 0; len < total; len += seglen) {
			if ((total - len) < seglen) {
				seglen = total - len;
				segment = vector.mul(seglen).div(vector.len());
			}
			Point2D next = start.add(segment);
			Wall w = new Wall(start, next, Wall.TYPE_CONCRETE, Wall.TRANSPARENT);
			addObstacle(w);
			start = next;
		}
	}
	
	/**
	 * A tile record is an id byte, a rotation byte, then x and y shorts. The sprite uses the
	 * remapped rotation when the image data's third entry is non-zero, while the lanes always use
	 * the raw rotation.
	 */
	private Tile readTile(DataInputStream dis, boolean tileWithLanes, int region) throws IOException, StageFormatException {
		byte id = dis.readByte();
		byte rot = dis.readByte();
		short x = dis.readShort();
		short y = dis.readShort();
		int[] tdata = Surface.getObjectType(id);
		byte temp_rot = rot;
		int[] imgdata = SharedData.getPrimaryImage(region, id);
		if(imgdata[2] != 0){
			temp_rot = mapTransform(rot);
		}
		Sprite image = loadImage(imgdata[0], imgdata[1], temp_rot);
		Tile tile = new Tile(image, x, y, image.getWidth(), image.getHeight(),
						Surface.getSurface(tdata[0]), Surface.getSurface(tdata[1]));
		
		if(tileWithLanes){
			// lane ids are shifted per region
			byte laneid = id;
			if(region == 2)
				laneid = (byte)(id-50);
			else if(region == 3)
				laneid = (byte)(id-78);
			
			// getTileDescPart throws for any rotation other than 0, 3, 5 or 6, which ends the
			// foreground tile section. Background tiles take no lane and accept any rotation.
			int r = getTileDescPart(rot);
			tile.setLeftLane(laneid, r);
			tile.setRightLane(laneid, r);
			tile.setEndPoints(tile.getLeftLane(), tile.getRightLane());
		}
		return tile;
	}
	
	/**
	 * Fixed table: 0 maps to 2, 3 to 1, 5 to 7, and anything else to 4.
	 */
	private byte mapTransform(byte rot){
		int i;
		switch(rot){
			case 0:
				i = 2;
				break;
			case 3:
				i = 1;
				break;
			case 5:
				i = 7;
				break;
			default:
				i = 4;
		}
		return (byte)i;
	}
	
	/**
	 * Per point, the record holds x and y shorts and then min and max bytes. The segments close
	 * the loop: with three points they run 0→1, 1→2 and 2→0. A count of 0 gives an empty path.
	 */
	private Path readPath(int id, DataInputStream dis) throws IOException {
		byte num = dis.readByte();
		Point2D[] points = new Point2D[num];
		PathInfo[] infos = new PathInfo[num];
		for (byte i = 0; i < num; i++) {
			short x = dis.readShort();
			short y = dis.readShort();
			points[i] = new Point2D(x, y);
			infos[i] = new PathInfo();
			
			byte minv = dis.readByte();
			byte maxv = dis.readByte();
			
			infos[i].minv = minv;
			infos[i].maxv = maxv;
		}
		PathSegment[] segments = new PathSegment[num];
		for (int i = 0; i < num; i++) {
			segments[i] = new PathSegment(points[i], points[(i + 1) % num], infos[i]);
		}
		return new Path(id, segments);
	}
	
	/**
	 * The car must already have a driver, for example one set by makeCar, since that driver is
	 * what gets registered as the player.
	 */
	public void addCar(Car car) {
		_cars.addElement(car);
		_aiCars.addElement(car);
		_players.addElement(car.getDriver());
	}
	
	/**
	 * Builds the AI the same way readStage does, but also prepares the car before it is listed.
	 */
	public void addCar(Car car, int aiLevel, byte[] params) {
		AI ai = new AI(aiLevel, car, _game, this);
		car.init(params);
		car.install(Car.PART_ARMOR, 0);
		car.install(Car.PART_ENGINE, 0);
		car.install(Car.PART_TIRES, 0);
		car.install(Car.PART_WEAPON, (params[Car.PARAM_FIREPOWER] / 20));
		car.prepare();
		_cars.addElement(car);
		_aiCars.addElement(car);
		_players.addElement(ai);
	}

	/**
	 * A car record is an id byte, x and y shorts, then a control byte. The heading comes from the
	 * vector of the path segment that findSegment picks for x and y. For control 0 the given user
	 * car is moved there, and the id is read but not used.
	 */
	private Car readCar(DataInputStream dis, Path path, Holder idAI, Car userCar) throws IOException, StageFormatException {
		byte id = dis.readByte();
		short x = dis.readShort();
		short y = dis.readShort();
		byte control = dis.readByte();
		idAI.value = control;
		
		PathSegment segment = path.getSegment(path.findSegment(x, y));
		int angle = segment.getSegment().getVector().getAngle();
		
		Car car;
		if (control == 0) {
			userCar.place(x, y, angle);
			car = userCar;
		} else {
			int type = Car.getType(id);
			int[] imgdata = SharedData.getPrimaryImage(-1, id);
			int[] dim = SharedData.getCollisionDimension(id);
			int width = dim[0];
			int height = dim[1];
			car = new Car(id, type, x, y, angle, width, height, imgdata[0], _game);
			car.loadGraphics(GameLogic.STATE_RACE);
			
			car.place(x, y, angle);
		}
		
		return car;
	}
	
	/**
	 * Builds an AI car and sets the AI as its driver without adding it to any list; addCar(Car)
	 * can register it later.
	 */
	public Car makeCar(byte id, int x, int y, int angle, byte[] params, int aiLevel) throws StageFormatException {
		Car car = createCar(id, x, y, angle);

		AI ai = new AI(aiLevel, car, _game, this);
		car.init(params);
		car.install(Car.PART_ARMOR, 0);
		car.install(Car.PART_ENGINE, 0);
		car.install(Car.PART_TIRES, 0);
		car.install(Car.PART_WEAPON, (params[Car.PARAM_FIREPOWER] / 20));
		car.setDriver(ai);
		car.prepare();
		
		return car;
	}
	
	/**
	 * Same construction as the AI branch of readCar. place is called again with the constructor's
	 * position and angle.
	 */
	private Car createCar(byte id, int x, int y, int angle) throws StageFormatException {
		int type = Car.getType(id);
		int[] imgdata = SharedData.getPrimaryImage(-1, id);
		int[] dim = SharedData.getCollisionDimension(id);
		int width = dim[0];
		int height = dim[1];
		Car car = new Car(id, type, x, y, angle, width, height, imgdata[0], _game);
		car.loadGraphics(GameLogic.STATE_RACE);
		
		car.place(x, y, angle);
		return car;
	}
	
	/**
	 * Every pile uses the fixed pile object id, so the record holds only a count short followed by
	 * x and y shorts.
	 */
	private SolidSphere[] readPiles(DataInputStream dis) throws IOException, StageFormatException {
		byte id = SharedData.ID_OBJ_PILE;
		int type = SolidSphere.getObjectType(id);
		int[] imgdata = SharedData.getPrimaryImage(-1, id);
		int[] colOffset = SharedData.getCollisionOffset(id);
		int[] colDim = SharedData.getCollisionDimension(id);
		short num = dis.readShort();
		SolidSphere[] piles = new SolidSphere[num];
		
		for (short i = 0; i < num; i++) {
			short x = dis.readShort();
			short y = dis.readShort();
			Sprite image = loadImage(imgdata[0], imgdata[1], (byte)0);
			piles[i] = new SolidSphere(x, y, type, colOffset[0], colOffset[1], colDim[0], image);
		}
		return piles;
	}
	
	/**
	 * One Border is made per wall, between piles i and i + 1, and sorted into four lists by
	 * Engine.getQuarter of the wall angle. Quarters 1 and 2 prepend and quarters 3 and 4 append,
	 * so lists 1 and 2 end up in reverse pile order. Any other quarter value is dropped.
	 */
	private Vector[] makeBorder(SolidSphere[] piles, Wall[] walls) {
		Vector[] sorted = new Vector[] {
			new Vector(10), new Vector(10), new Vector(10), new Vector(10)
		};
		int length = piles.length;
		int wnum = walls.length;
		for (int i = 0; i < wnum; i++) {
			int wi = Math.min(i, wnum - 1);
			Wall wall = walls[wi];
			Border border = new Border(piles[i], piles[i + 1], walls[wi]);
			int quarter = Engine.getQuarter(wall.getAngle());
			switch (quarter) {
				case 1:
				case 2:	sorted[quarter - 1].insertElementAt(border, 0);
					break;
				case 3:
				case 4:	sorted[quarter - 1].addElement(border);
					break;
			}
		}
		return sorted;
	}
	
	private int[] getWallColors(int region) {
		int[] colorSet;
		switch (region) {
			case 1:
				colorSet = COLORS_NORMAL;
				break;
			case 2:
				colorSet = COLORS_SAND;
				break;
			default:
				colorSet = COLORS_SNOW;
				break;
		}
		return colorSet;
	}
	
	/**
	 * n piles give n - 1 walls, each from one pile center to the next. At least two piles are
	 * needed, since piles[1] is read. Colors cycle through the array, so two colors give 0, 1, 0,
	 * 1 and so on.
	 */
	private Wall[] makeWall(int type, SolidSphere[] piles, int[] colors) {
		int cid = 0;
		long r = piles[0].getRadius() << 6;
		
		Point2D p1 = getAnchorPoint(piles[0], piles[1], piles[0], r);
		Wall[] walls = new Wall[piles.length - 1];
		int dy = 9;
		for (int i = 0; i < piles.length - 1; i++) {
			SolidSphere pile1 = piles[i];
			SolidSphere pile2 = piles[i + 1];
			SolidSphere pile3 = ((i + 2) >= piles.length) ? null : piles[i + 2];

			Point2D p2a = getAnchorPoint(pile1, pile2, pile2, r);
			Point2D p2b = getAnchorPoint(pile2, pile3, pile2, r);
			
			if ((p2b == null) || (p1.dist2(p2a) < p1.dist2(p2b))) {
			}
			
			p1 = pile1.getCenter();
			Point2D p2 = pile2.getCenter();
			walls[i] = new Wall(pile1.getICenter(), pile2.getICenter(), p1, p2, type, dy, colors[cid]);
			cid = (cid + 1) % colors.length;
			p1 = p2;
		}
		return walls;
	}

	/**
	 * Offsets ref's center along the normal of pile1→pile2, scaled by radius divided by the center
	 * distance. Returns null when pile2 is null, which happens past the last pile.
	 */
	private Point2D getAnchorPoint(SolidSphere pile1, SolidSphere pile2, SolidSphere ref, long radius) {
		Point2D d;
		if (pile2 == null)
			d = null;
		else {
			Vector2D vc = new Vector2D(pile1.getCenter(), pile2.getCenter());
			Vector2D vn = (vc.normal().mul(radius)).div(vc.len());
			d = ref.getCenter().add(vn);
		}
		return d;
	}
	
	/**
	 * The leading rotation byte and the trailing byte are read only to keep the stream aligned.
	 */
	private PowerUp readPowerup(byte id, DataInputStream dis) throws IOException, StageFormatException {
		dis.readByte();
		short x = dis.readShort();
		short y = dis.readShort();
		dis.readByte();
		PowerUp pu = createPowerup(id, x, y);
		return pu;
	}
	
	/**
	 * The power-up's size is the first collision dimension of its id.
	 */
	private PowerUp createPowerup(byte id, int x, int y) throws StageFormatException {
		int[] objdata = PowerUp.getObjectType(id);
		int[] imgdata = SharedData.getPrimaryImage(-1, id);
		int[] dim = SharedData.getCollisionDimension(id);
		Sprite image = loadImage(imgdata[0], imgdata[1], (byte)0);
		PowerUp pu = new PowerUp(x, y, dim[0], objdata[0], objdata[1], image);
		return pu;
	}
	
	private PowerUp createPowerup(byte id, Point2D center) throws StageFormatException {
		return createPowerup(id, center.getX(), center.getY());
	}

	/**
	 * Picks a random entry and removes it, then refills the pool from backup once it is empty.
	 * From a pool of 3, 7 and 9, three draws return each id once, and the fourth draw starts again
	 * from a full pool.
	 */
	private byte randomPowerup(Vector powerups, Vector backup) {
		int index = Engine.abs(random.nextInt()) % powerups.size();
		byte id = ((Byte)powerups.elementAt(index)).byteValue();
		powerups.removeElementAt(index);
		if (powerups.size() == 0)
			Engine.copyVector(backup, powerups, true);
		return id;
	}
	
	/**
	 * A record is rotation, x, y and one ignored byte. A shadow sprite is added only when the id
	 * has a secondary image, and it uses the same rotation and its own offset.
	 */
	private SolidBox readSolidBox(byte id, DataInputStream dis, int region) throws IOException, StageFormatException {
		byte rot = dis.readByte();
		short x = dis.readShort();
		short y = dis.readShort();
		dis.readByte();
		int objdata = SolidBox.getObjectType(id);
		int[] primaryImage = SharedData.getPrimaryImage(region, id);
		int[] secondaryImage = SharedData.getSecondaryImage(id);
		int[] colOffset = SharedData.getCollisionOffset(id);
		int[] colDim = SharedData.getCollisionDimension(id);
		
		Sprite imgObject = loadImage(primaryImage[0], primaryImage[1], rot);
		SolidBox box = new SolidBox(x, y, objdata, colOffset[0], colOffset[1], colDim[0], colDim[1], colDim[2], imgObject);
		if(secondaryImage[0] != -1){	// If has Shadow
			Sprite imgShadow = loadImage(secondaryImage[0], secondaryImage[1], rot);
			int[] offset = SharedData.getSecondaryOffset(id);
			box.setShadow(imgShadow, offset[0], offset[1]);
		}
		return box;
	}
	
	/**
	 * Like readSolidBox, but the collision shape uses a single dimension.
	 */
	private SolidSphere readSolidSphere(byte id, DataInputStream dis, int region) throws IOException, StageFormatException {
		byte rot = dis.readByte();
		short x = dis.readShort();
		short y = dis.readShort();
		dis.readByte();
		int objdata = SolidSphere.getObjectType(id);
		int[] primaryImage = SharedData.getPrimaryImage(region, id);
		int[] secondaryImage = SharedData.getSecondaryImage(id);
		int[] colOffset = SharedData.getCollisionOffset(id);
		int[] colDim = SharedData.getCollisionDimension(id);
		
		Sprite imgObject = loadImage(primaryImage[0], primaryImage[1], rot);
		SolidSphere sphere = new SolidSphere(x, y, objdata, colOffset[0], colOffset[1], colDim[0], imgObject);
		if(secondaryImage[0] != -1){	// If has Shadow
			Sprite imgShadow = loadImage(secondaryImage[0], secondaryImage[1], rot);
			int[] offset = SharedData.getSecondaryOffset(id);
			sphere.setShadow(imgShadow, offset[0], offset[1]);
		}
		return sphere;
	}
	
	/**
	 * Like readSolidBox, but with two collision dimensions and no shadow.
	 */
	private RoughBox readRoughBox(byte id, DataInputStream dis, int region) throws IOException, StageFormatException {
		byte rot = dis.readByte();
		short x = dis.readShort();
		short y = dis.readShort();
		dis.readByte();
		int objdata = RoughBox.getObjectType(id);
		int[] primaryImage = SharedData.getPrimaryImage(region, id);
		int[] colOffset = SharedData.getCollisionOffset(id);
		int[] colDim = SharedData.getCollisionDimension(id);
		
		Sprite imgObject = loadImage(primaryImage[0], primaryImage[1], rot);
		RoughBox box = new RoughBox(x, y, objdata, colOffset[0], colOffset[1], colDim[0], colDim[1], imgObject);
		return box;
	}

	/**
	 * The record layout matches the other objects; the effect loops indefinitely.
	 */
	private FX readStaticFX(byte id, DataInputStream dis, int region) throws IOException, StageFormatException {
		byte rot = dis.readByte();
		short x = dis.readShort();
		short y = dis.readShort();
		dis.readByte();
		int[] imgdata = SharedData.getPrimaryImage(region, id);
		Sprite image = loadImage(imgdata[0], imgdata[1], rot);
		FX fx = new FX(image, x, y, FX.LOOP_INFINITE, 4, false);
		return fx;
	}
	
	/**
	 * Resource name of a lane file; id 12 gives "e12".
	 */
	private String getTileDescFile(byte id) {
		return "" + 'e' + id;
	}
	
	/**
	 * Selects one of the four lane sets that readLanes stores per id: rotation 0 maps to 0, 3 to
	 * 2, 5 to 1 and 6 to 3. Any other rotation is a format error.
	 */
	private int getTileDescPart(byte rot) throws StageFormatException {
		int i;
		switch (rot) {
			case 0:	i = 0;
				break;
			case 3:	i = 2;
				break;
			case 5:	i = 1;
				break;
			case 6:	i = 3;
				break;
			default: throw new StageFormatException("Wrong rotation id format");
		}
		return i;
	}

	/**
	 * The file holds four rotation blocks in order, each a left count and left points followed by
	 * a right count and right points. They are stored per id through Tile's static tables.
	 */
	private void readLanes(byte id) throws IOException {
		String filePath = getTileDescFile(id);
		int resid = Main.getResId(filePath);
		InputStream is = Main.context.getResources().openRawResource(resid);
		if (is == null)
			throw new IllegalArgumentException("Could not create stream from path: " + filePath);
		DataInputStream dis = new DataInputStream(is);
		

		for (int rot = 0; rot < 4; rot++) {
			byte numLeft = dis.readByte();
			Point2D[] leftLane = readLanePoints(dis, numLeft);
			byte numRight = dis.readByte();
			Point2D[] rightLane = readLanePoints(dis, numRight);
			
			Tile.addLeftPoints(id, rot, leftLane);
			Tile.addRightPoints(id, rot, rightLane);
		}
		
		dis.close();
	}
	
	/**
	 * Each point is two shorts, created with Point2D.NORMAL.
	 */
	private Point2D[] readLanePoints(DataInputStream dis, byte num) throws IOException {
		Point2D[] points = new Point2D[num];
		for (byte i = 0; i < num; i++) {
			short rx = dis.readShort();
			short ry = dis.readShort();
			points[i] = new Point2D(rx, ry, Point2D.NORMAL);
		}
		return points;
	}
	
	
	// Graphics
	//
	private Sprite loadImage(int resid, int frame, byte rot) {
		// The sprite is fetched by resource id through GameLogic, then given the frame and the
		// transform.
		Sprite image = GameLogic.loadSprite(resid);
		image.setFrame(frame);
		image.setTransform(rot);
		return image;
	}
	
	public int getNumFgTiles() {
		return _fgTiles.size();
	}

	/**
	 * Gathers candidates from every node the element occupies, after emptying the result.
	 */
	public void getObstacles(Elementary elem, Vector objects) {
		Vector nodes = elem.getOccupied(_grid);
		getObstacles(nodes, objects);
	}
	
	public void getObstacles(Point2D p1, Point2D p2, boolean rect, Vector objects) {
		Vector nodes = _grid.getRNodes(p1.getX(), p1.getY(), p2.getX(), p2.getY(), rect);
		getObstacles(nodes, objects);
	}
	
	/**
	 * The node lists are copied into objects one after another, after objects is cleared.
	 */
	private void getObstacles(Vector nodes, Vector objects) {
		objects.removeAllElements();
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node)nodes.elementAt(i);
			Engine.copyVector(node.getObstacles(), objects, false);
		}
	}
	
	public void getRoughness(Elementary elem, Vector objects) {
		objects.removeAllElements();
		Vector nodes = elem.getOccupied(_grid);
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node)nodes.elementAt(i);
			Engine.copyVector(node.getRoughness(), objects, false);
		}
	}
	
	/**
	 * Only alive collectables are returned, each at most once even when it spans several nodes.
	 */
	public void getCollectables(Elementary elem, Vector objects) {
		objects.removeAllElements();
		
		Vector nodes = elem.getOccupied(_grid);
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Node node = (Node)nodes.elementAt(i);
			Vector vo = node.getCollectables();
			copyActiveOnly(vo, objects);
		}
	}
	
	/**
	 * Returns a fresh array, so callers may keep it even though _paths changes on the next load.
	 */
	public Path[] getPaths() {
		Path[] paths = new Path[_paths.size()];
		_paths.copyInto(paths);
		return paths;
	}

	private void copyActiveOnly(Vector src, Vector dest) {
		int size = src.size();
		for (int i = 0; i < size; i++) {
			Collectable c = (Collectable)src.elementAt(i);
			if (c.isAlive() && !dest.contains(c))
				dest.addElement(c);
		}
	}
	
	// Game logic
	public Edge2D[] getLeftLane(Tile tile) {
		Edge2D[] lane = EMPTY_LANE;
		if (tile != null)
			lane = tile.getLeftLane();
		return lane;
	}
	
	public Edge2D[] getRightLane(Tile tile) {
		Edge2D[] lane = EMPTY_LANE;
		if (tile != null)
			lane = tile.getRightLane();
		return lane;
	}
	
	/**
	 * Returns the first foreground tile in the point's node that is active at the point, or null.
	 */
	public Tile getFgTile(Point2D pc) {
		Node node = _grid.getRNode(pc.getX(), pc.getY());
		return getActiveTile(node.getFgTiles(), pc);
	}
	
	/**
	 * An example of the fallback: at a point outside every active foreground and background tile,
	 * the default surface is returned.
	 */
	public Surface getSurface(Point2D pc) {
		Node node = _grid.getRNode(pc.getX(), pc.getY());
		Tile tile = getActiveTile(node.getFgTiles(), pc);
		// Foreground tiles win; background is consulted only when no foreground tile is active at
		// the point or the active one reports no surface. With neither, the surface falls back to
		// the default one.
		Surface surface = null;
		if (tile != null)
			surface = tile.checkSurface(pc);
		if (surface == null) {
			tile = getActiveTile(node.getBgTiles(), pc);
			surface = (tile != null)?
					  tile.checkSurface(pc):
					  Surface.getSurface(Surface.TYPE_DEFAULT);
		}
		return surface;
	}
	
	/**
	 * Tiles are tested in the node's list order, so where tiles overlap, the first one listed
	 * wins.
	 */
	private Tile getActiveTile(Vector tiles, Point2D pc) {
		Tile tile;
		int size = tiles.size();
		for (int i = 0; i < size; i++) {
			tile = (Tile)tiles.elementAt(i);
			if (tile.isActive(pc))
				return tile;
		}
		return null;
	}
	
	/**
	 * The index steps back after a removal because removeObstacle shifts the later elements down
	 * by one.
	 */
	private void thinkObstacles() {
		for (int i = 0; i < _obstacles.size(); i++) {
			Obstructive obstacle = (Obstructive)_obstacles.elementAt(i);
			obstacle.think();
			if (obstacle.isDestroyed()) {
				removeObstacle(obstacle);
				i--;
			}
		}
	}
	
	private void thinkCollectables() {
		for (int i = 0; i < _collectables.size(); i++) {
			Collectable collectable = (Collectable)_collectables.elementAt(i);
			collectable.think();
			if (collectable.isDead()) {
				removeCollectable(collectable);
				i--;
			}
		}
	}
	
	/**
	 * Once a delayed collectable comes alive it moves onto the grid; the index steps back to keep
	 * the scan aligned.
	 */
	private void thinkReadyCollectables() {
		for (int i = 0; i < _readyCollectables.size(); i++) {
			Collectable collectable = (Collectable)_readyCollectables.elementAt(i);
			collectable.think();
			if (collectable.isAlive())
			{
				_readyCollectables.removeElement(collectable);
				addCollectable(collectable);
				i--;
			}
		}
	}
	
	private void thinkDFX() {
		for (int i = 0; i < _dfxs.size(); i++) {
			FX fx = (FX)_dfxs.elementAt(i);
			fx.think();
			if (!fx.isActive()) {
				removeDFX(fx);
				i--;
			}
		}
	}
	
	/**
	 * Ready collectables are promoted before thinkCollectables runs, so one that comes alive this
	 * tick gets a second think in the same tick.
	 */
	public void think() {
		thinkObstacles();
		thinkReadyCollectables();
		thinkCollectables();
		thinkDFX();
		// Marks that are wasted are deinit'ed before removal; the index steps back as in the other
		// loops.
		for (int i = 0; i < _marks.size(); i++) {
			Destructive d = (Destructive)_marks.elementAt(i);
			d.think();
			if (d.isWasted()) {
				d.deinit();
				_marks.removeElement(d);
				i--;
			}
		}
		_checkpoints.think();
	}
	
	/**
	 * The bullet is kept as a mark so that think and drawFg keep updating and drawing it until it
	 * is wasted.
	 */
	public void hit(Destructive bullet, Point2D point) {
		_marks.addElement(bullet);
		bullet.miss(point);
	}
	
	// Drawing
	//
	private void drawBgTiles(Graphics g, Vector nodes) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getBgTiles();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				Tile tile = (Tile)v.elementAt(j);
				tile.draw(g);
			}
		}
	}
	
	private void drawFgTiles(Graphics g, Vector nodes) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getFgTiles();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				Tile tile = (Tile)v.elementAt(j);
				tile.draw(g);
			}
		}
	}
	
	private void drawSFXS(Graphics g, Vector nodes) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getSFXS();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				FX fx = (FX)v.elementAt(j);
				fx.draw(g);
			}
		}
	}
	
	/**
	 * Covers every obstacle, on screen or not, in y order.
	 */
	private void drawObstacleShadows(Graphics g) {
		int size = _obstacles.size();
		for (int i = 0; i < size; i++) {
			Obstructive obstacle = (Obstructive)_obstacles.elementAt(i);
			obstacle.drawShadow(g);
		}
	}
	
	/**
	 * Because _obstacles is in ascending y order, objects lower on the stage paint over those
	 * above them.
	 */
	private void drawObstacles(Graphics g) {
		int size = _obstacles.size();
		for (int i = 0; i < size; i++) {
			Obstructive obstacle = (Obstructive)_obstacles.elementAt(i);
			// Walls and piles are not drawn in this pass.
			if ((obstacle.getEID() != Elementary.ELEMENT_SOLIDSPHERE || obstacle.getType() != SolidSphere.PILE)
			&&  obstacle.getEID() != Elementary.ELEMENT_WALL)
				obstacle.draw(g);
		}
	}

	private void drawRoughness(Graphics g, Vector nodes) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getRoughness();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				Elementary rough = (Elementary)v.elementAt(j);
				rough.draw(g);
			}
		}
	}
	
	private void drawPowerups(Graphics g, Vector nodes) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getCollectables();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				PowerUp pu = (PowerUp)v.elementAt(j);
				pu.draw(g);
			}
		}
	}
	
	private void drawFxObstacles(Graphics g) {
		int size = _obstacles.size();
		for (int i = 0; i < size; i++) {
			Obstructive obstacle = (Obstructive)_obstacles.elementAt(i);
			obstacle.drawGlobalFX(g);
		}
	}

	private void drawFxPowerups(Graphics g, Vector nodes) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getCollectables();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				PowerUp pu = (PowerUp)v.elementAt(j);
				pu.drawGlobalFX(g);
			}
		}
	}

	private void drawDFXS(Graphics g) {
		int size = _dfxs.size();
		for (int i = 0; i < size; i++) {
			FX fx = (FX)_dfxs.elementAt(i);
			fx.draw(g);
		}
	}
	
	private void drawBorders(Graphics g) {
		int size = _borders.size();
		for (int i = 0; i < size; i++) {
			Border border = (Border)_borders.elementAt(i);
			border.draw(g);
		}
	}
	
	/**
	 * Passes the visible rectangle in stage coordinates to each tile's four-int draw overload,
	 * ahead of the Graphics pass.
	 */
	private void prepareBgTiles(Vector nodes, int x1, int y1, int x2, int y2) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getBgTiles();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				Tile tile = (Tile)v.elementAt(j);
				tile.draw(x1, y1, x2, y2);
			}
		}
	}
	
	private void prepareFgTiles(Vector nodes, int x1, int y1, int x2, int y2) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getFgTiles();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				Tile tile = (Tile)v.elementAt(j);
				tile.draw(x1, y1, x2, y2);
			}
		}
	}
	
	private void prepareRoughness(Vector nodes, int x1, int y1, int x2, int y2) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getRoughness();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				Elementary rough = (Elementary)v.elementAt(j);
				rough.draw(x1, y1, x2, y2);
			}
		}
	}
	
	private void prepareObstacles(Vector nodes, int x1, int y1, int x2, int y2) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getObstacles();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				Obstructive obstacle = (Obstructive)v.elementAt(j);
				obstacle.draw(x1, y1, x2, y2);
			}
		}
	}

	private void prepareSFXS(Vector nodes, int x1, int y1, int x2, int y2) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getSFXS();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				FX fx = (FX)v.elementAt(j);
				fx.draw(x1, y1, x2, y2);
			}
		}
	}

	private void prepareCollectables(Vector nodes, int x1, int y1, int x2, int y2) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getCollectables();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				Collectable cl = (Collectable)v.elementAt(j);
				cl.draw(x1, y1, x2, y2);
			}
		}
	}
	
	private void prepareBorders(Vector nodes, int x1, int y1, int x2, int y2) {
		int len = nodes.size();
		for (int i = 0; i < len; i++) {
			Vector v = ((Node)nodes.elementAt(i)).getBorders();
			int size = v.size();
			for (int j = 0; j < size; j++) {
				Border border = (Border)v.elementAt(j);
				border.draw(x1, y1, x2, y2);
			}
		}
	}
	
	/**
	 * Negating the camera translation gives the view's top-left corner in stage coordinates; a
	 * translation of -400 with width 240 gives x from 400 to 640.
	 */
	public void prepareDraw(Camera camera) {
		int x1 = -camera.getTransX();
		int y1 = -camera.getTransY();
		int x2 = x1 + camera.getWidth();
		int y2 = y1 + camera.getHeight();

		// Stored so that drawBg, drawFg and drawFX all use the same node set within a frame.
		Vector nodes = _grid.getRNodes(x1, y1, x2, y2, true);
		onscrNodes = nodes;
		prepareBgTiles(nodes, x1, y1, x2, y2);
		prepareFgTiles(nodes, x1, y1, x2, y2);
		prepareRoughness(nodes, x1, y1, x2, y2);
		prepareObstacles(nodes, x1, y1, x2, y2);
		prepareSFXS(nodes, x1, y1, x2, y2);
		prepareCollectables(nodes, x1, y1, x2, y2);
		prepareBorders(nodes, x1, y1, x2, y2);
	}
	
	/**
	 * Paints back to front: background tiles, foreground tiles, static effects, roughness,
	 * obstacle shadows, then checkpoints.
	 */
	public void drawBg(Graphics g, Camera camera) {		
		prepareDraw(camera);

		Vector nodes = onscrNodes;
		drawBgTiles(g, nodes);
		drawFgTiles(g, nodes);
		drawSFXS(g, nodes);
		drawRoughness(g, nodes);
		drawObstacleShadows(g);
		_checkpoints.draw(g);
	}
	
	/**
	 * Paints bullet marks, then power-ups from the on-screen nodes, then every border, then the
	 * obstacles, which therefore cover the earlier layers.
	 */
	public void drawFg(Graphics g) {
		{
			int size = _marks.size();
			for (int i = 0; i < size; i++) {
				Destructive d = (Destructive)_marks.elementAt(i);
				d.drawGlobalFX(g);
			}
		}
		drawPowerups(g, onscrNodes);
		drawBorders(g);
		drawObstacles(g);
	}
	
	/**
	 * Global effects of all obstacles, then of the on-screen power-ups, then the dynamic effects,
	 * which end up on top.
	 */
	public void drawFX(Graphics g, Camera camera) {
		drawFxObstacles(g);
		drawFxPowerups(g, onscrNodes);
		drawDFXS(g);
	}
}
