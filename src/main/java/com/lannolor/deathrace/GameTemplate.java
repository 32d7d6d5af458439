/*
 * Runs one race event of a top-down car game. It loads a stage and its cars, steps a per-frame
 * state machine from the start lights through racing, the finish, the achievements list and the
 * summary, and draws the world through a camera. Each racing frame runs, in this order: AI
 * thinking, pre-move car updates, an iterative earliest-contact collision solver, post-move road,
 * surface and checkpoint tracking, then resolution of queued shots. Per-car collision and road
 * data live in Hashtables keyed by Car, and the scratch Vectors (temp, result, checked, corrected,
 * deadlock) are cleared and refilled by each step, so those steps must not be interleaved. init
 * relies on setWorldMap, setWorkshop, setFont and loadGraphics having been called first, and key
 * and touch input is turned into steering, firing and screen transitions.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.IData;
import com.lannolor.agave.MainLogic;
import com.lannolor.agave.menu.Container;
import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.ai.AI;
import com.lannolor.deathrace.exception.StageFormatException;
import com.lannolor.deathrace.stage.Checkpoint;
import com.lannolor.deathrace.stage.Checkpoints;
import com.lannolor.deathrace.stage.FX;
import com.lannolor.deathrace.stage.PowerUp;
import com.lannolor.deathrace.stage.Stage;
import com.lannolor.deathrace.stage.Surface;
import com.lannolor.deathrace.stage.Tile;
import com.lannolor.physics2d.CollisionInfo;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Engine_AABB_OOBB;
import com.lannolor.physics2d.Engine_OOBB_OOBB;
import com.lannolor.physics2d.Engine_OOBB_Sphere;
import com.lannolor.physics2d.Fraction;
import com.lannolor.physics2d.Line;
import com.lannolor.physics2d.OOBB;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Shape;
import com.lannolor.physics2d.Vector2D;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameTemplate {

	private static final int TUTORIAL_STEPS = 6;
	private static final int ANGLE_STEP = 10;

	/**
	 * Wrong-way detector states, set through setDirection. OK stops the direction timer,
	 * DISCOVERING starts a 3000 grace period, and WRONG starts a further 5000 period, after which
	 * checkForDirection asks for the player's car to be recovered.
	 */
	private static final int DIRECTION_OK = 0;
	private static final int DIRECTION_DISCOVERING = 1;
	private static final int DIRECTION_WRONG = 2;

	/**
	 * Stage regions passed to init; only REGION_SNOW changes anything here, switching the
	 * achievement text colour to black.
	 */
	public static final int REGION_NORMAL = 1;
	public static final int REGION_SAND = 2;
	public static final int REGION_SNOW = 3;

	/**
	 * Game modes. The three practice modes open in STATE_TUTORIAL, the two time attack modes load
	 * no AI cars, and MODE_RACE disables weapons on every car in init.
	 */
	public static final int MODE_PRACTICE_RACE = 1;
	public static final int MODE_NORMAL = 2;
	public static final int MODE_PUZZLE = 3;
	public static final int MODE_DEATHMATCH = 4;
	public static final int MODE_TIMEATTACK = 5;
	public static final int MODE_RACE = 6;
	public static final int MODE_PRACTICE_TIMEATTACK = 7;
	public static final int MODE_PRACTICE_DEATHMATCH = 8;

	/**
	 * States of the machine stepped by think(). START waits for the start lights, RACE runs the
	 * full simulation, and FINISH keeps simulating while the result text scrolls in.
	 * LISTACHIEVEMENTS and SUMMARY are reached by key presses once the one-second _stoper has run
	 * out, and TUTORIAL shows text steps over a still world.
	 */
	public static final int STATE_START = 1;
	public static final int STATE_RACE = 2;
	public static final int STATE_FINISH = 3;
	public static final int STATE_LISTACHIEVEMENTS = 4;
	public static final int STATE_SUMMARY = 5;
	public static final int STATE_TUTORIAL = 6;

	/**
	 * Time values in milliseconds; prepareSummary divides stoper times by 1000 to get whole
	 * seconds. The time attack limit is handed to the checkpoints as their limit, while the
	 * deathmatch limit is used both as the countdown start and as the checkpoint limit.
	 */
	private static final int TIMEATTACK_TIME_LIMIT = 99999;
	private static final int DEATHMATCH_TIME_LIMIT = 120000;
	/**
	 * Points per whole second that the player beats the optimal time by. A negative total is
	 * quartered in prepareSummary.
	 */
	private static final int OPTIMAL_TIME_BONUS = 2000;
	/**
	 * Time bonus given to the checkpoints in every mode except MODE_DEATHMATCH, scaled by 16 /
	 * GameLogic.FPS in init. For example, 3000 * 16 / 32 = 1500 at 32 FPS.
	 */
	private static final int TIME_BONUS_GLOBAL = 3000;
	/**
	 * Parameter tables passed to Car.init for the three selectable user cars, one table per car
	 * type.
	 */
	private static final byte[] PARAMETERS_CAR_BOLID = new byte[] { 20, 0, 55, 30, 20, 20 };
	private static final byte[] PARAMETERS_CAR_BUGGY = new byte[] { 10, 0, 60, 65, 30, 30 };
	private static final byte[] PARAMETERS_CAR_TAXI = new byte[] { 30, 0, 50, 20, 10, 10 };
	/**
	 * Per-track time limits, indexed by the world map's track number, so there must be 15 tracks
	 * numbered 0 to 14. Before use each value is scaled by 16 / GameLogic.FPS. For example, 20000
	 * stays 20000 at 16 FPS and becomes 10000 at 32 FPS.
	 */
	private static final int[] TIME_LIMITS_FOR_MAPS = new int[] { 20000, 10000, 15000, 15000, 10000, 15000, 20000,
			20000, 10000, 8000, 15000, 25000, 50000, 10000, 5000 };
	/**
	 * Optimal race time per track. The player's race time, cut to whole seconds, is subtracted
	 * from it to get the time bonus in prepareSummary.
	 */
	private static final int[] OPTIMAL_TIMES_FOR_RACE = new int[] { 60000, 55000, 85000, 70000, 65000, 75000, 75000,
			80000, 95000, 60000, 90000, 135000, 190000, 70000, 115000 };
	/**
	 * Optimal remaining deathmatch time per track. It is subtracted from the time left on the
	 * countdown to get the time bonus.
	 */
	private static final int[] OPTIMAL_TIMES_FOR_DEATHMATCH = new int[] { 85000, 80000, 85000, 80000, 85000, 75000,
			55000, 45000, 40000, 30000, 35000, 30000, 50000, 45000, 10000 };
	/**
	 * Indices into _userCars; each user car is built with one of these as its second constructor
	 * argument.
	 */
	public static final int USER_CAR_BOLID = 0;
	public static final int USER_CAR_BUGGY = 1;
	public static final int USER_CAR_TAXI = 2;
	/**
	 * Sizes VELOCITIES. In deathmatch, recovered cars are added back to the race only while _cars
	 * holds fewer than this many cars.
	 */
	private static final int MAX_CARS = 4;

	/**
	 * Collision engines fetched once and cast to their concrete types, so the car-car, car-sphere
	 * and box-box tests can be called directly without a mode lookup.
	 */
	private static final Engine_OOBB_OOBB engineOOBB = (Engine_OOBB_OOBB) Engine.getInstance(Engine.COLLISION_OOBB_OOBB);
	private static final Engine_OOBB_Sphere engineSphere = (Engine_OOBB_Sphere) Engine.getInstance(Engine.COLLISION_OOBB_SPHERE);
	private static final Engine_AABB_OOBB engineAABB = (Engine_AABB_OOBB) Engine.getInstance(Engine.COLLISION_AABB_OOBB);
	/**
	 * Energy percent bought with repair power-ups in this event, capped at 100. Both bought
	 * counters are reset in init and passed to the summary.
	 */
	private int _bonusIntegrityBought;
	private int _bonusSecondsBought;

	private Car _car; // users car; points to the one from cars vector

	private Font _font;
	/**
	 * Counts lost events. think() increments it on every loss and resetData zeroes it.
	 */
	private int _lostCounter;

	private int _mode;

	private boolean _pause;

	private boolean _showQuickMenu = false;
	/**
	 * Lap count handed to the checkpoints when the race starts. init sets it to 3, so
	 * setNumberOfLaps must be called after init to take effect.
	 */
	public int _numberOfLaps;
	private Sprite _imgPitStopIcon;

	private String _finishText;

	boolean sendingScore;
	private Sprite _imgSendSms;

	/**
	 * Correction or response offset recorded for each shape during the current thinkCollision
	 * call. getCorrectionVector reads it when a corrected pair is found overlapping again.
	 */
	private final Hashtable mapOffset = new Hashtable(10);
	/**
	 * Surface each car was last on. The same table object is shared with the checkpoints through
	 * setMapSurface in the constructor, so clearing it also empties what the checkpoints see.
	 */
	private final Hashtable mapSurface = new Hashtable(4);
	/**
	 * Foreground tile each car was last over, used by thinkCarsPost to detect tile changes.
	 */
	private final Hashtable mapRoad = new Hashtable(4);
	/**
	 * Roughness area currently affecting each car. The entry is removed when the car leaves it, so
	 * the Affecting can be taken off again.
	 */
	private final Hashtable mapRoughness = new Hashtable(4);
	/**
	 * Per-car lists of nearby obstacles (mapCLO), nearby cars (mapCLC) and both merged
	 * (mapCLObjects). They are created by initCollisionData and refilled at the start of each
	 * thinkCollision call.
	 */
	private final Hashtable mapCLO = new Hashtable();
	private final Hashtable mapCLC = new Hashtable();
	private final Hashtable mapCLObjects = new Hashtable();
	/**
	 * How many times each shape has been pushed apart within the current thinkCollision call; a
	 * count of 3 on the primary shape triggers deadlock handling.
	 */
	private final Hashtable mapCollisionMemory = new Hashtable();
	/**
	 * Cars already placed at a recovery spot by recoverCar that wait until no other car overlaps
	 * their recovery box. tryToRecover drains this list.
	 */
	private final Vector carsToRecover = new Vector();
	/**
	 * Solver scratch lists. checked holds the cars already tested in one search pass, corrected
	 * holds shapes pushed apart in order, and deadlock holds the cars involved in a repeated
	 * overlap.
	 */
	private final Vector checked = new Vector();
	private final Vector corrected = new Vector();
	private final Vector deadlock = new Vector();
	/**
	 * General scratch lists reused by several methods within one frame; their contents are only
	 * valid until the next method that uses them.
	 */
	private final Vector result = new Vector(30);
	private final Vector temp = new Vector(30);
	/**
	 * Always empty; passed to updateCollisionObjects to wipe a deadlocked car's collision list.
	 */
	private final Vector empty = new Vector();

	private int _powerupsCollected;
	private int _powerupsTotal;
	private int _opponentsToKill;

	private long _lastPitStopBlink = 0;
	/**
	 * Starts at -1 so the first nextTutorialStep call shows step 0.
	 */
	private int _tutorialStep = -1;
	private final int FINISH_SCROLL_SPEED = 20;
	private final int POWERUP_FRAME_TIME = 75;

	private final Random _random = new Random(System.currentTimeMillis());
	/**
	 * Pool of object ids from which respawned AI cars are drawn, after removing the ids of the AI
	 * cars still in the race.
	 */
	private final byte[] RANDOM_CAR_IDS = new byte[] { 39, 40, 41, 43, 44, 45, 47, 48, 49 };
	private final long YOU_CANT_SHOOT_TIME = 3000;
	/**
	 * Background colour of the can't-shoot banner, toggled between red and white every 500 ms by
	 * thinkPopupMessagesAnim; only the red phase paints a band.
	 */
	private int _youCantShootBkgndColor = 0xFF000000;
	private StartLights _startLights;
	private Achievements _achievements;
	private boolean _isLeftPressed;
	private boolean _isFirePressed;
	private boolean _isRightPressed;
	/**
	 * When true, think() sends a fire key event on every racing frame and the fire touch icon is
	 * not drawn.
	 */
	private boolean _isAutoFire = true;
	private boolean _isWheelOnRightSide = true;
	/**
	 * The three selectable cars built in the constructor, indexed by the USER_CAR_ constants.
	 */
	private final Car[] _userCars;
	private Sprite[] _imgTouchSteering = new Sprite[3];
	private Container _textContainer;
	// user data
	private boolean[] _tutorialsFinished;
	private int _racesFinished;
	private int[] _trackTypesCompleted;
	private int[] _tracksFinishingPlaces;
	private boolean[] _tracksCompleted;
	/**
	 * Per-car velocity snapshots, indexed like _cars. updatePosition stores them during a partial
	 * move, and thinkCollision reads them to compute collision impact.
	 */
	private final Vector2D[] VELOCITIES = new Vector2D[MAX_CARS];
	/**
	 * Time fractions of the current solver step. tc is the part of the remaining motion up to the
	 * earliest contact and tr is the rest, so tc + tr = 1. For example, contact at 3/8 gives tc =
	 * 3/8 and tr = 5/8.
	 */
	private final Fraction tc = new Fraction();
	private final Fraction tr = new Fraction();
	/**
	 * Pair of shapes from the last corrected collision. It detects the same pair overlapping twice
	 * in a row, in which case the other shape is moved instead.
	 */
	private final CollisionInfo lastCollision = new CollisionInfo();

	/**
	 * Queue of power-ups collected by the player, at most one per type. The head of the queue is
	 * shown by the popup animation and removed when its display time ends.
	 */
	private Vector _powerupsToDisplay;
	/**
	 * _timeLimitStoper counts down the time limit, _raceStoper counts elapsed race time, and
	 * _stoper is a one-second delay that ignores presses right after each post-race screen change.
	 */
	private Stoper _timeLimitStoper;
	private Stoper _raceStoper;
	private Stoper _stoper;
	/**
	 * Points earned during this event. They are shown live on top of _score and added to the
	 * summary total.
	 */
	private int _tempScore;
	/**
	 * The player's running total. It is loaded from the rankings in init and increased by each
	 * event's total in prepareSummary.
	 */
	private int _score;
	private final Stoper _stoperDirection = new Stoper(Stoper.MODE_FPS);
	private int _direction;
	private boolean _playerWon = false;
	/**
	 * Phase of the power-up popup: 0 idle, 1 thin line, 2 grey band, 3 full bar with text.
	 */
	private int _powerupFrame;
	private long _powerupDispStartTime;
	private boolean _isPitStopAnimFinshd;
	private long _pitStopBlinkIntervalFPS;
	private boolean _isYouCantShootInfoVisible;
	private int _finishTextX;
	private boolean _isFirstWin;
	private long _youCantShootStartTime;
	private int _state;
	private Interface _interface;
	private Camera _camera;
	private Stage _stage;
	private Vector _cars;
	private Vector _destructives;
	private Vector _trajectories;
	private Vector _players;
	private WorldMap _worldMap;
	private Workshop _workshop;
	private Checkpoints _checkpoints;
	private boolean stepMode;
	private boolean nextFrame;
	private Summary _summary;
	private Rankings _rankings;

	private IData _gdata;
	GameLogic gameLogic;

	private Point2D _pCollision;
	private Point2D _pShoot;
	private Line _cLine;
	private Sprite _imgCarFireSprite;
	private Sprite _imgTurnLeftSprite;
	private Sprite _imgTurnRightSprite;
	private Sprite _imgNaviBar;

	/**
	 * Y of the power-up popup bar, measured up from the screen bottom past the icon and title-bar
	 * image heights.
	 */
	private final int POWERUP_INFO_Y = GameLogic.height - 70 - 10 - GameLogic.imgData[Resources.IKONY][1]
			- GameLogic.imgData[Resources.TITLEBAR][1] - 2;
	/**
	 * Y of the can't-shoot and wrong-way banners, at 200/320 of the screen height. For example,
	 * 400 on a 640-pixel-high screen.
	 */
	private final int YOU_CANT_SHOOT_Y = GameLogic.height * 200 / 320;

	public GameTemplate(IData gdata, GameLogic g) {
		this.gameLogic = g;
		this._gdata = gdata;
		// The game area excludes the bottom navigation bar, so the camera viewport is that much
		// shorter than the screen.
		int gameHeight = MainLogic.height - GameLogic.imgData[Resources.NAVIS][1];
		_camera = new Camera(MainLogic.width, gameHeight, MainLogic.width / 4);

		_stage = new Stage(this);
		// init containers
		_cars = new Vector(MAX_CARS);
		_destructives = new Vector(10);
		_trajectories = new Vector(10);
		_players = new Vector(3);
		// The checkpoints object belongs to the stage. Handing it mapSurface shares this table by
		// reference, so later surface updates are visible to it.
		_checkpoints = _stage.getCheckpoints();
		_checkpoints.setMapSurface(mapSurface);
		stepMode = false;
		nextFrame = false;

		_startLights = new StartLights();

		_achievements = new Achievements();

		_userCars = new Car[3];
		// Each user car takes its collision size and first image from SharedData by object id,
		// then is initialised with its parameter table. An exception only prints a stack trace.
		byte id = 38;
		try {
			int[] dim = SharedData.getCollisionDimension(id);
			int[] img = SharedData.getPrimaryImage(-1, id);
			_userCars[USER_CAR_BOLID] = new Car(id, USER_CAR_BOLID, dim[0], dim[1], img[0], this);
			_userCars[USER_CAR_BOLID].init(PARAMETERS_CAR_BOLID);

			id = 42;
			dim = SharedData.getCollisionDimension(id);
			img = SharedData.getPrimaryImage(-1, id);
			_userCars[USER_CAR_BUGGY] = new Car(id, USER_CAR_BUGGY, dim[0], dim[1], img[0], this);
			_userCars[USER_CAR_BUGGY].init(PARAMETERS_CAR_BUGGY);

			id = 46;
			dim = SharedData.getCollisionDimension(id);
			img = SharedData.getPrimaryImage(-1, id);
			_userCars[USER_CAR_TAXI] = new Car(id, USER_CAR_TAXI, dim[0], dim[1], img[0], this);
			_userCars[USER_CAR_TAXI].init(PARAMETERS_CAR_TAXI);
		} catch (StageFormatException e) {
			e.printStackTrace();
		}
		// Every user car receives the same four install calls.
		resetCars(_userCars);

		// One flag per user car, all off until installCar sets one.
		_activeCars = new boolean[3];
		id = 0;
		_activeCars[id] = false;
		_activeCars[1] = false;
		_activeCars[2] = false;

		_textContainer = new Container(GameLogic.width, GameLogic.halfHeight, Resources.STRZ);
		_tutorialsFinished = new boolean[3];
		_trackTypesCompleted = new int[15];
		_tracksFinishingPlaces = new int[3 * 15];
		_powerupsToDisplay = new Vector();
		// The countdown stoper is shared with the checkpoints, which can add race time to it, and
		// with the interface, which displays it.
		_timeLimitStoper = new Stoper(Stoper.MODE_FPS, Stoper.TYPE_STOPER);
		_checkpoints.setStoper(_timeLimitStoper);
		_raceStoper = new Stoper(Stoper.MODE_FPS, Stoper.TYPE_STOPWATCH);
		_stoper = new Stoper(Stoper.MODE_FPS, Stoper.TYPE_STOPER);
		_interface = new Interface(_checkpoints, _timeLimitStoper, _raceStoper);

		_summary = new Summary(this);
		// init rankings
		_rankings = Rankings.getInstance();
	}

	public void loadGraphics() {
		// Loads the graphics used in a race. It must run before init, which positions the pit-stop
		// icon, and before draw. The three touch icons come from the same resource and are told
		// apart by the frame and transform set in positionSteeringIcons.
		_achievements.loadGraphics();
		_checkpoints.loadGraphics();
		_startLights.loadGraphics();
		_interface.loadGraphics();
		_summary.loadGraphics();
		_imgPitStopIcon = GameLogic.loadSprite(Resources.PITSTOP);
		_imgSendSms = GameLogic.loadSprite(Resources.SOFTKEYSENS);
		_imgSendSms.setPosition(GameLogic.width / 2, GameLogic.height - _imgSendSms.getHeight());
		_imgNaviBar = GameLogic.loadSprite(Resources.NAVIS);
		_imgNaviBar.setPosition(GameLogic.halfWidth - _imgNaviBar.getWidth() / 2,
				GameLogic.height - _imgNaviBar.getHeight());
		_imgCarFireSprite = GameLogic.loadSprite(Resources.TOUCH);
		_imgTurnLeftSprite = GameLogic.loadSprite(Resources.TOUCH);
		_imgTurnRightSprite = GameLogic.loadSprite(Resources.TOUCH);
		positionSteeringIcons(_isWheelOnRightSide);
	}

	public void disposeGraphics() {
		// CARS
		int size = _cars.size();
		for (int i = 0; i < size; i++) {
			Car car = (Car) _cars.elementAt(i);
			car.disposeGraphics(GameLogic.STATE_RACE);
			deinitCollisionData(car);
		}
		// other
		_achievements.disposeGraphics();
		_checkpoints.disposeGraphics();
		_startLights.disposeGraphics();
		_interface.disposeGraphics();
		_summary.disposeGraphics();
		_workshop.disposeGraphics();
		_rankings.disposeGraphics();
		// set to null small imags
		_imgPitStopIcon = null;
		_imgSendSms = null;
		_imgNaviBar = null;
		_imgCarFireSprite = null;
		_imgTurnLeftSprite = null;
		_imgTurnRightSprite = null;
		_stage.clear();
		clear();
		lastCollision.reset(); // reset last collision info
	}

	public void resetCars(Car[] cars) {
		// Applies the same four install calls to each car in the given array.
		for (int i = 0; i < cars.length; i++) {
			cars[i].install(0, 0);
			cars[i].install(2, 0);
			cars[i].install(3, 0);
			cars[i].install(1, 1);
		}
	}

	// save file new session
	public void resetData() {
		_lostCounter = 0;
	}

	public void setFont(Font font) {
		_font = font;
		_summary.setFont(font);
		_startLights.setFont(font);
	}

	public void setWorkshop(Workshop workshop) // setter
	{
		_workshop = workshop;
	}

	public String[] getHighNames(int mode) {
		return null;
	}

	public int getActiveLevel(int mode) {
		return 0;
	}

	public Car getPlayersCar() {
		return _car;
	}

	public int[] getHighPoints(int mode) {
		return null;
	}

	public String[] getLevels(int mode) {
		return null;
	}

	public void keyPressed(int key) {
	}

	public void keyReleased(int key) {
	}

	// event 0 means key pressed, 1 means key released
	public void handleKey(int key, int event) {
		// Each action is bound to two key codes handled by one case, and what it does depends on
		// _state. event 0 means pressed and event 1 released, as the comment above says.
		switch (key) {
		case 9:
		case 85:
			switch (_state) {
			case STATE_LISTACHIEVEMENTS:
				_achievements.onKeyEvent(key, event);
				break;
			case STATE_SUMMARY:
				_summary.onKeyEvent(key, event);
				break;
			case STATE_TUTORIAL:
				if (event == 0) {
					_textContainer.keyPressed(85);
				}
				break;
			}
			break;
		// LEFT
		case 11:
		case 88:
			switch (_state) {
			case STATE_RACE:
			case STATE_FINISH:
				// Steering only acts on an active car. A press turns with the car's default
				// handling, and a release straightens it with turnZero.
				if (_car.isActive()) {
					if (event == 1) {
						_car.turnZero(_car.getDefaultHandling());
					} else {
						_car.turnLeft(_car.getDefaultHandling());
					}
				}
				break;
			}
			break;

		// FIRE
		case 12:
		case 91:
			switch (_state) {
			case STATE_RACE:
				// Any event other than a release fires, which lets think() repeat held fire by
				// sending event 0 each frame.
				if (event != 1) {
					// just display the below info for user if he really wants to shoot but the anti-hack system
					// won't allow him to(e.g. he is facing the wrong direction)
					if (event == 0 && _mode == MODE_RACE && _car.isDriving() && !_isAutoFire) {
						_isYouCantShootInfoVisible = true;
						_youCantShootStartTime = System.currentTimeMillis();
					}
					// The shot is only queued in _destructives. Calls made from think() come after
					// thinkDestructives, so such shots are resolved on the next frame.
					if (!_car.isWaiting() && _car.canShoot()) {
						final Destructive d = _car.shoot();
						addDestructive(d);
					}
				}
				break;
			case STATE_FINISH:
				if (event == 0) {
					// finishRace starts the one-second _stoper, so presses within that second are
					// ignored; each later screen change restarts it.
					if (!_stoper.isTicking()) {
						_state = STATE_LISTACHIEVEMENTS;
						_achievements.notifyRaceFinish();
						_achievements.prepareAchvmList();
						_stoper.start(1000);
					}
				}
				break;
			case STATE_LISTACHIEVEMENTS:
				if (event == 0 && !_stoper.isTicking()) {
					// The fire key is passed to the achievements list before switching to the
					// summary. prepareSummary then books this event's score, and it runs only on
					// this transition.
					_achievements.onKeyEvent(key, event);
					_state = STATE_SUMMARY;
					prepareSummary();
					_stoper.start(1000);
				}
				break;
			case STATE_SUMMARY:
				if (event == 0 && !_summary.isFinished()) {
					_summary.finishSummary();
				}
				break;
			case STATE_TUTORIAL:
				if (event == 0) {
					nextTutorialStep();
				}
				break;
			}
			// Any fire press sets nextFrame, which allows one frame to advance while stepMode is
			// on; think() clears it at the end of each frame.
			nextFrame = true;
			break;

		// RIGHT
		case 13:
		case 86:
			switch (_state) {
			case STATE_RACE:
			case STATE_FINISH:
				if (_car.isActive()) {
					if (event == 1) {
						_car.turnZero(_car.getDefaultHandling());
					} else {
						_car.turnRight(_car.getDefaultHandling());
					}
				}
				break;
			}
			break;

		case 15:
		case 87:
			switch (_state) {
			case STATE_LISTACHIEVEMENTS:
				_achievements.onKeyEvent(key, event);
				break;
			case STATE_SUMMARY:
				_summary.onKeyEvent(key, event);
				break;
			case STATE_TUTORIAL:
				if (event == 0) {
					_textContainer.keyPressed(87);
				}
				break;
			}
			break;

		// Same post-race transitions as the fire key, except that the key is not passed to the
		// achievements list before the summary opens.
		case 89:
			switch (_state) {
			case STATE_FINISH:
				if (event == 0) {
					if (!_stoper.isTicking()) {
						_state = STATE_LISTACHIEVEMENTS;
						_achievements.notifyRaceFinish();
						_achievements.prepareAchvmList();
						_stoper.start(1000);
					}
				}
				break;
			case STATE_LISTACHIEVEMENTS:
				if (event == 0 && !_stoper.isTicking()) {
					_state = STATE_SUMMARY;
					prepareSummary();
					_stoper.start(1000);
				}
				break;
			case STATE_SUMMARY:
				if (event == 0 && !_summary.isFinished()) {
					_summary.finishSummary();
				}
				break;
			case STATE_TUTORIAL:
				if (event == 0) {
					nextTutorialStep();
				}
				break;
			}
			break;
		// This key only skips the running summary count.
		case 90:
			switch (_state) {
			case STATE_SUMMARY:
				if (event == 0 && !_summary.isFinished()) {
					_summary.finishSummary();
				}
				break;
			}
			break;
		}
	}

	public boolean isPaused() {
		return _pause;
	}

	public void pauseGame(boolean value) {
		// Pausing is passed on to the start lights, checkpoints and achievements. The pit-stop
		// icon drops to the bottom corner while paused, and all held touch flags and the steering
		// are cleared, so the car does not keep turning on resume.
		_pause = value;
		_startLights.setPause(_pause);
		_checkpoints.setPause(_pause);
		_achievements.setPause(_pause);
		if (_imgPitStopIcon != null) {
			if (_pause) {
				_imgPitStopIcon.setPosition(GameLogic.width - _imgPitStopIcon.getWidth(), GameLogic.height
						- _imgPitStopIcon.getHeight());
			} else {
				_imgPitStopIcon.setPosition(GameLogic.width - _imgPitStopIcon.getWidth(), GameLogic.height
						- _imgPitStopIcon.getHeight() - 70 - 10 + 2);
			}
		}
		_isLeftPressed = false;
		_isRightPressed = false;
		_isFirePressed = false;
		if (_car != null) {
			_car.turnZero(_car.getDefaultHandling());
		}
	}

	private String getStageFilePath(String name) {
		return name;
	}

	public boolean[] getTutorialsFinished() {
		return _tutorialsFinished;
	}

	public int getRacesFinished() {
		return _racesFinished;
	}

	public int[] getTypesCompleted() {
		return _trackTypesCompleted;
	}

	public int[] getTracksFinishingPlaces() {
		return _tracksFinishingPlaces;
	}

	public long getRaceTimeLeft() {
		return _timeLimitStoper.getTime();
	}

	public boolean[] getTracksCompleted() {
		return _tracksCompleted;
	}

	public void setTypesCompleted(int[] typesCompleted) {
		_trackTypesCompleted = typesCompleted;
	}

	public void setTracksCompleted(boolean[] tracks) {
		_tracksCompleted = tracks;
	}

	public void setTracksFinishingPlace(int[] finPlaces) {
		_tracksFinishingPlaces = finPlaces;
	}

	public Car[] getUserCars() {
		return _userCars;
	}

	public void installCar(int id) {
		// Marks a user car index as active; ids outside 0 to 2 throw an
		// ArrayIndexOutOfBoundsException.
		_activeCars[id] = true;
	}

	// -------------------------------------------------------------------------------------------------
	// Level loading & setup

	public void init(final int mode, final String fileName, final int region, final Car car,
			final byte[][] aiParams, final byte[] idPowerups) {
		// Prepares a new event in a fixed order. It sets the mode and tutorial state, clears the
		// previous session, loads the stage (which builds the cars), and places every car on the
		// start tile. It then resets the camera, HUD, counters and timers. _worldMap, _workshop,
		// _font and the loaded graphics must already be in place.
		_mode = mode;

		gameLogic.incGamesPlayed();

		_tutorialStep = -1;
		// If any tutorial was finished before, the step is set to 3, so the first nextTutorialStep
		// call shows step 4.
		if (_tutorialsFinished[0] || _tutorialsFinished[1] || _tutorialsFinished[2]) {
			_tutorialStep = 3;
		}

		if (mode == MODE_PRACTICE_RACE || mode == MODE_PRACTICE_TIMEATTACK || mode == MODE_PRACTICE_DEATHMATCH) {
			_state = STATE_TUTORIAL;
			nextTutorialStep();
		} else {
			_state = STATE_START;
		}

		GameLogic.incProgress(2);
		stepMode = false;

		// remove components (collision shapes etc.) stored in a previous level session
		clear();

		final String filePath = getStageFilePath(fileName);
		if (mode == MODE_DEATHMATCH || mode == MODE_PRACTICE_DEATHMATCH) {
			// Deathmatch ends when this counter reaches 0. It is decremented by player kills in
			// collisions, by bullets and by nukes, and is clamped at 0 each time.
			_opponentsToKill = _worldMap.getNumberOfOpponents();

		}

		// no AI cars in time attack
		int numberOfAIs = 3;
		if (_mode == MODE_TIMEATTACK || _mode == MODE_PRACTICE_TIMEATTACK) {
			numberOfAIs = 0;
		}

		_stage.loadStage(filePath, region, car, aiParams, idPowerups, numberOfAIs);
		_cars = _stage.getCars();
		// The first car in the stage's list is taken as the player's. tryToRespawn,
		// getPossibleCarIds and keepInCompetition treat index 0, or _car, as the player on that
		// basis.
		_car = (Car) _cars.firstElement();

		_players = _stage.getPlayers();

		_checkpoints.init(mode, _car, _stage.getAICars());

		// get start tile
		Tile startTile = _checkpoints.getTileUnderStart();
		// A 30-unit offset that becomes every car's start vector. recoverCar later rotates it by
		// the checkpoint's angle to place a recovered car relative to the checkpoint centre.
		Vector2D rv = new Vector2D(new Point2D(), new Point2D(0L, 30L));
		rv.base();
		for (int i = 0; i < _cars.size(); i++) {
			Car c = (Car) _cars.elementAt(i);
			// init the cars
			c.loadGraphics(GameLogic.STATE_RACE);
			c.setStartVector(rv);
			c.setActiveTile(startTile);
			// Seeds the tile and surface maps, so that thinkCarsPost's first change checks compare
			// against the start tile and road surface rather than null.
			mapRoad.put(c, startTile);
			mapSurface.put(c, Surface.getSurface(Surface.TYPE_ROAD));

			if (_mode == MODE_RACE) {
				c.enableWeapon(false);
			} else {
				c.enableWeapon(true);
			}
			c.place(c.getCenter().getX(), c.getCenter().getY(), c.getAngle());
		}
		// Creates each car's collision lists. thinkCollision reads them from the maps without null
		// checks, so every car in _cars needs them before the next frame.
		initCollisionData(_cars);
		_camera.setArea(_stage.getWidth(), _stage.getHeight());
		// begin at stage start
		_camera.setMaxVelocity(_car.getDefaultMaxSpeed());

		GameLogic.incProgress(2);

		if (mode != MODE_DEATHMATCH) {
			// Deathmatch gets no time bonus. Example of the scaled bonus: 3000 * 16 / 25 = 1920 at
			// 25 FPS.
			_checkpoints.setTimeBonus(TIME_BONUS_GLOBAL * 16 / GameLogic.FPS);
		}
		_numberOfLaps = 3;

		_achievements.init(_cars, _car, _font);
		// Achievement text is black on snow and white on every other region.
		_achievements.setColor(region == REGION_SNOW ? 0xFF000000 : 0xFFFFFFFF);
		GameLogic.incProgress(2);
		_tempScore = 0;
		_startLights.init();

		GameLogic.incProgress(2);
		_achievements.setCountryName(_worldMap.getTrackLocation());

		// prepare for the race
		_playerWon = false;
		_powerupFrame = 0;
		_powerupsCollected = 0;
		_powerupsTotal = 0;
		setDirection(DIRECTION_OK);

		_bonusSecondsBought = 0;
		_bonusIntegrityBought = 0;

		_raceStoper.reset();
		_timeLimitStoper.reset();

		// Smoothing is turned off for the first follow so the camera jumps straight to the
		// player's car, then turned back on for later frames.
		_camera.smooth(false);
		_camera.follow(_car);
		_camera.smooth(true);

		// The interface gets the per-track limit, scaled by 16 / FPS like the countdown in
		// initTimers.
		_interface.init(_state, mode, _worldMap.getNumberOfOpponents(), TIME_LIMITS_FOR_MAPS[_worldMap
				.getTrackNumber()] * 16 / GameLogic.FPS, _car, region);
		_imgPitStopIcon.setPosition(GameLogic.width - _imgPitStopIcon.getWidth(), GameLogic.height
				- _imgPitStopIcon.getHeight() - 70 - 10 + 3);
		_isPitStopAnimFinshd = false;
		_lastPitStopBlink = 0;
		// The pit-stop icon waits this many frames between animation runs. For example, 24 frames
		// at 32 FPS is three quarters of a second.
		_pitStopBlinkIntervalFPS = GameLogic.FPS * 3 / 4;
		_isYouCantShootInfoVisible = false;
		_isFirstWin = false;

		// Running score starts from the total stored in the rankings; _tempScore adds this event
		// on top.
		_score = _rankings.getPlayersTotalScore();
		_workshop.setGameType(mode);
		initTimers();
		_isLeftPressed = false;
		_isFirePressed = false;
		_isRightPressed = false;
	}

	private void clear() {
		// Empties every session container, map and scratch list so that nothing from the previous
		// stage survives into the next one.
		_cars.removeAllElements();
		_players.removeAllElements();
		_destructives.removeAllElements();
		_trajectories.removeAllElements();
		_powerupsToDisplay.removeAllElements();
		GameLogic.incProgress(1);
		mapSurface.clear();
		mapRoad.clear();
		mapRoughness.clear();
		mapOffset.clear();
		mapCLO.clear();
		mapCLC.clear();
		mapCLObjects.clear();
		mapCollisionMemory.clear();
		GameLogic.incProgress(1);
		carsToRecover.removeAllElements();
		checked.removeAllElements();
		corrected.removeAllElements();
		deadlock.removeAllElements();
		result.removeAllElements();
		temp.removeAllElements();
		empty.removeAllElements();
		GameLogic.incProgress(1);
	}

	private void initCollisionData(final Vector cars) {
		Enumeration e = cars.elements();
		while (e.hasMoreElements()) {
			Car car = (Car) e.nextElement();
			initCollisionData(car);
		}
	}

	private void initCollisionData(final Car car) {
		// Initial capacities are 3 nearby cars, 10 nearby obstacles and 20 merged objects; the
		// Vectors grow beyond these if needed.
		mapCLC.put(car, new Vector(3)); // close linear cars
		mapCLO.put(car, new Vector(10)); // close linear obstacles
		mapCLObjects.put(car, new Vector(20)); // close linear objects (obstacles/cars)
	}

	private void deinitCollisionData(final Car car) {
		// Removing the lists means thinkCollision must no longer see this car in _cars, or its map
		// lookups return null.
		mapCLC.remove(car);
		mapCLO.remove(car);
		mapCLObjects.remove(car);
	}

	private void deinitDestructives() {
		// Calls deinit on every queued shot and then empties the queue.
		int size = _destructives.size();
		for (int i = 0; i < size; i++) {
			final Destructive d = (Destructive) _destructives.elementAt(i);
			d.deinit();
		}
		_destructives.removeAllElements();
	}

	// Achievement stuff

	public void addAchievement(int achievement) {
		_achievements.addAchievement(achievement);
	}

	public void addDestructive(Destructive object) {
		_destructives.addElement(object);
	}

	public void addTrajectory(Trajectory trj) {
		_trajectories.addElement(trj);
	}

	public boolean isOnRoad(final Car car) {
		// A car with no recorded surface counts as being on the road.
		Surface surface = ((Surface) mapSurface.get(car));
		if (surface == null) {
			return true;
		} else {
			return (surface.getType() == Surface.TYPE_ROAD);
		}
	}

	private boolean checkCollisionTest(final Car car, final Vector objects) {
		// Returns true at the first object, scanning from the end, whose engine (chosen from the
		// pair of shape types) reports a tsCollides hit with the car. updateSpin uses it to undo a
		// rotation.
		final Shape obj = car;
		final int size = objects.size();
		int mode;
		Shape shape;
		for (int i = size - 1; i >= 0; i--) {
			shape = (Shape) objects.elementAt(i);
			mode = Engine.getMode(obj, shape);
			// get collision engine
			final Engine engine = Engine.getInstance(mode);
			// check collision
			boolean collides = engine.tsCollides(car, shape);
			if (collides) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Finds the earliest collision of the car with the given objects, skipping the shapes in <i>checked</i>.
	 */
	private CollisionInfo checkCollisionObstacleInfo(final Car car, final Vector objects, final Vector checked) {
		final Shape obj = car;
		final CollisionInfo collision = new CollisionInfo();
		// Shapes in checked are skipped. Because the caller adds each car to checked before
		// testing it, every pair of cars is tested only once per pass.
		for (int i = objects.size() - 1; i >= 0; i--) {
			Shape shape = (Shape) objects.elementAt(i);
			if (!Engine.isPresent(shape, checked)) {
				final int mode = Engine.getMode(obj, shape);
				final Engine engine = Engine.getInstance(mode);
				final CollisionInfo ci = engine.pdCollides(obj, shape);
				if (ci != null) {
					ci.cmode = mode;
					// Keeps the contact with the smallest time fraction. On equal times the one
					// found first, scanning from the end of the list, stays.
					if (collision.time == null || ci.time.lesser(collision.time)) {
						collision.setData(ci);
					}
				}
			}
		}
		return (collision.time == null) ? null : collision;
	}

	private void checkCollisionPowerup(final Car car, final Vector powerups, final Vector collided) {
		// Refills collided with every power-up sphere the car touches this frame; an empty list
		// means nothing was picked up.
		collided.removeAllElements();
		for (int i = powerups.size() - 1; i >= 0; i--) {
			final Shape shape = (Shape) powerups.elementAt(i);
			boolean collected = engineSphere.tdCollides(car, shape);
			if (collected) {
				collided.addElement(shape);
			}
		}
	}

	private void checkCollisionRoughness(final Car car, final Vector roughness, final Vector collided) {
		// Refills collided with every roughness box the car overlaps; only the first one found is
		// applied later in thinkCarsPost.
		collided.removeAllElements();
		for (int i = roughness.size() - 1; i >= 0; i--) {
			final Shape shape = (Shape) roughness.elementAt(i);
			final boolean collides = engineAABB.tdCollides(car, shape);
			if (collides) {
				collided.addElement(shape);
			}
		}
	}

	private void tryToRespawn() {
		// Replaces at most one off-screen AI car per frame, skipping index 0, which is the player.
		// Ids are computed before removal, so the removed car's own id is excluded too. The new
		// car is always placed ahead of the player.
		int size = _cars.size();
		for (int i = 1; i < size; i++) {
			Car car = (Car) _cars.elementAt(i);

			if (car.isOffScreen()) {
				byte[] respawnIds = getPossibleCarIds(_cars); // get only car IDs that are possible to be respawned
				removeAICar(car);
				Car newCar = createRandomCar(car, respawnIds);
				respawnCar(newCar, true);
				break;// respawn ONE car per frame...
			}
		}
	}

	private void tryToRecover() {
		// A waiting car is placed only when no other car overlaps its recovery box. The player's
		// car is then always made visible with smooth camera follow, while an AI car is visible
		// only if it lands inside the viewport.
		for (int i = 0; i < carsToRecover.size(); i++) {
			final Car car = (Car) carsToRecover.elementAt(i);
			if (isReadyToRecover(car)) {
				car.place();
				car.start();
				car.restore();
				if (car == _car) {
					_camera.smooth(true);
					car.setOffScreen(false);
					car.setCameraVisible(true);
				} else {
					int x1 = -_camera.getTransX();
					int y1 = -_camera.getTransY();
					int x2 = x1 + _camera.getWidth();
					int y2 = y1 + _camera.getHeight();
					boolean inRegion = car.isWithin(x1, y1, x2, y2);
					car.setOffScreen(false);
					car.setCameraVisible(inRegion);
				}
				carsToRecover.removeElement(car);
				i--; // this is needed, since now, when size of the carsToRecover vector is lower, we need to check the
				// element at the same index

				// readd the AI car if there are not enough cars
				if (_mode == MODE_DEATHMATCH && _cars.size() < MAX_CARS) {
					_stage.addCar(car);
					_checkpoints.addAICar(car);
					_achievements.initCar(car);
					initCollisionData(car);
				}
			}
		}
	}

	private boolean isReadyToRecover(final Car car) {
		// Every other car is tested against the recovery box with the box-box engine; the car
		// being recovered is skipped because its body may still sit elsewhere.
		final OOBB box = car.getRecoveryBox();
		int size = _cars.size();
		for (int i = 0; i < size; i++) {
			final Car c = (Car) _cars.elementAt(i);

			if (c != car) {
				final boolean collides = engineOOBB.tdCollides(c, box);
				if (collides) {
					return false;
				}
			}
		}
		return true;
	}

	public void recoverCar(final Car car, final Tile tile) {
		// Finished cars are never recovered. The start vector is rotated by Engine.diff of the
		// checkpoint angle and 270 and added to the checkpoint centre, and the car is turned to
		// face against the checkpoint vector. The actual placement waits in carsToRecover.
		if (!car.isFinished()) {
			Checkpoint checkpoint = tile.getCheckpoint();

			Vector2D chkVector = checkpoint.getVector();
			Vector2D dirVector = chkVector.mul(-1L);
			Point2D chkPoint = checkpoint.getCenter();
			int diff = Engine.diff(chkVector.getAngle(), 270);
			Vector2D vs = car.getStartVector();
			vs = vs.rotate(diff);
			Point2D pos = chkPoint.add(vs);
			car.setPlace(pos, dirVector.getAngle());
			car.setActiveTile(tile);
			carsToRecover.addElement(car);
		}
	}

	public void handleBoughtPowerup(final PowerUp pu) {
		switch (pu.getType()) {
		case PowerUp.POWERUP_REPAIR:
			// Adds the missing energy percent, capped at 100. For example, two repairs bought at
			// 40% energy add 60, then another 60, and the total stops at 100.
			_bonusIntegrityBought += 100 - _car.getEnergyPercent();
			if (_bonusIntegrityBought > 100) {
				_bonusIntegrityBought = 100;
			}
			break;
		case PowerUp.POWERUP_TIME:
			_bonusSecondsBought += pu.getEffect();
			break;
		}
		// A bought power-up is worth its points times 10 on the event score, then takes effect as
		// if the player had collected it.
		_tempScore += pu.getPoints() * 10;
		handlePowerup(pu, _car);
	}

	public void handlePowerup(final PowerUp pu, final Car car) {
		// The power-up is marked collected for every car. Only the player's pickups count toward
		// _powerupsTotal and the popup queue, and a type already queued is not queued again.
		pu.collect();
		boolean itsPlayersCar = false;
		if (car == _car) {
			itsPlayersCar = true;
			_powerupsTotal += 1;
			// Check for duplicate powerups and add to display
			boolean onlyPowupOfThisType = true; // temp variable
			for (int i = 0; i < _powerupsToDisplay.size(); i++) {
				if (((PowerUp) _powerupsToDisplay.elementAt(i)).getType() == pu.getType()) {
					onlyPowupOfThisType = false;
				}
			}
			if (onlyPowupOfThisType) {
				_powerupsToDisplay.addElement(pu);
			}
		}
		switch (pu.getType()) {
		case PowerUp.POWERUP_TURBO:
		case PowerUp.POWERUP_SHIELD:
		case PowerUp.POWERUP_REPAIR:
		case PowerUp.POWERUP_BONUS:
		case PowerUp.POWERUP_WEAPON:
			car.startEffect(pu);
			break;
		case PowerUp.POWERUP_TIME:
			if (itsPlayersCar) { // add time only for player's car
				// Extra time is scaled by 16 / FPS like every other time value given to the
				// checkpoints.
				_checkpoints.addRaceTime(pu.getEffect() * 16 / GameLogic.FPS);
			}
			car.startEffect(pu);
			break;
		case PowerUp.POWERUP_NUKE:
			// A nuke only works if the collecting car is inside the viewport. It then explodes
			// every other unfinished car inside the viewport. allDestroyed stays true only if no
			// other car was outside the viewport or already finished.
			final int x1 = -_camera.getTransX();
			final int y1 = -_camera.getTransY();
			final int x2 = x1 + _camera.getWidth();
			final int y2 = y1 + _camera.getHeight();
			if (car.isWithin(x1, y1, x2, y2)) {
				Car opponent;
				boolean allDestroyed = true;
				final Enumeration e = _cars.elements();
				while (e.hasMoreElements()) {
					opponent = (Car) e.nextElement();
					if (opponent != car) {
						if (opponent.isWithin(x1, y1, x2, y2) && !opponent.isFinished()) {
							// only an AI car that is not already exploding or destroyed is a kill
							if (opponent != _car && !opponent.isExploding() && !opponent.isDestroyed()) {
								_opponentsToKill -= 1;
								if (_opponentsToKill < 0) {
									_opponentsToKill = 0;
								}
							}
							opponent.explode();
						} else {
							allDestroyed = false;
						}
					}
				}
				// Vaporized is earned only when the player set off the nuke, survived it, and at
				// least one other car was in the race.
				if (allDestroyed && itsPlayersCar && !_car.isDestroyed() && !_car.isExploding() && _cars.size() > 1) {
					_achievements.addAchievement(Achievements.ACHV_VAPORIZED);
				}
			}
			break;
		case PowerUp.POWERUP_SLOW:
			// A slow power-up affects every other car regardless of where it is.
			Car opponent;
			final Enumeration e = _cars.elements();
			while (e.hasMoreElements()) {
				opponent = (Car) e.nextElement();
				if (opponent != car) {
					opponent.startEffect(pu);
				}
			}
			break;
		}
	}

	public boolean didPlayerWin() {
		return _playerWon;
	}

	public boolean hasPlayerCompletedLevel() {
		// Nonzero means at least one mode bit is set for the current track in
		// notifyTrackCompletion's bitmask.
		return (_trackTypesCompleted[_worldMap.getTrackNumber()]) > 0;
	}

	public int getLooseCounter() {
		return _lostCounter;
	}

	private void updatePosition(final Fraction tc, final Fraction tr, final Vector2D[] velocities) {
		// When tr is zero, the remaining motion has no contact, so each active car moves all of
		// it. Otherwise the car first moves only the part up to contact, and its speed is set to
		// the remaining length for the solver's next pass.
		int size = _cars.size();
		for (int i = 0; i < size; i++) {
			final Car car = (Car) _cars.elementAt(i);

			if (car.isActive()) {
				if (tr.isZero()) { // no collisions found
					// Power-ups are picked up only by driving cars and only while the player's car
					// has not finished.
					if (car.isDriving() && !_car.isFinished()) {
						collectPowerups(car);
					}
					car.move();
				} else {
					// car has already been moved part of the way before to correct
					// its position, now let it be moved the rest
					int vlen1 = car.getVLen(tc); // the part that has already been moved before
					long vtotal = car.getVelocity().len();
					// For example, a velocity of length 10 with 4 covered up to contact moves the
					// car 4 now and leaves a speed of 6 for the next pass.
					int vlen2 = (int) (vtotal - vlen1);
					// update car speed values to represent the next move phase
					int newspeed = vlen1;
					car.setSpeedF(newspeed);
					car.setVelocity(newspeed);
					velocities[i] = car.getVelocity();
					if (car.isDriving() && !_car.isFinished()) {
						collectPowerups(car);
					}
					car.move();
					newspeed = vlen2;
					car.setSpeedF(newspeed);
					car.setVelocity(newspeed);
				}
			}
		}
	}

	private void collectPowerups(final Car car) {
		// Reuses temp for the nearby collectables and result for the ones actually touched.
		final Vector powerups = temp;
		_stage.getCollectables(car, powerups);
		checkCollisionPowerup(car, powerups, result);
		Enumeration e = result.elements();
		while (e.hasMoreElements()) {
			final PowerUp pu = (PowerUp) e.nextElement();
			handlePowerup(pu, car);
			if (car == _car) {
				// add to the temporary score...
				_tempScore += _workshop.getPowerupPrice(pu.getType()) * 100;
				if (pu.getType() == PowerUp.POWERUP_BONUS) {
					_tempScore += 5000;
				}
				_powerupsCollected++;
			}
		}
	}

	private void updateSpin(final Car car, final Vector objects) {
		// Rotates the car by its whole angular speed in one step, since step equals speed and iter
		// therefore equals speed. The rotation is kept only if no angularly close object overlaps
		// the car, otherwise the saved pose is restored. For example, an angular speed of -4 gives
		// dir -1 and a rotation of -4.
		int dir = 1;
		int speed = car.getAngSpeed();
		if (speed != 0) {
			dir = Engine.sgn(speed);
			speed = Engine.abs(speed);
			int iter, step = speed * 1;
			int delta = speed - step;
			if (delta >= 0) {
				iter = step;
			} else {
				iter = speed;
			}
			// rotate car
			car.saveState();
			car.rotate(iter * dir);
			// check for collisions
			boolean collides = checkCollisionTest(car, objects);
			if (collides) {
				car.loadState();
			} else {
				car.saveState();
			}
		}
	}

	private void updateDeadlock(final Elementary elem, final Vector deadlock) {
		// Only cars enter the deadlock list, and each car only once.
		if (elem.getEID() == Elementary.ELEMENT_CAR) { // can only manage car-car deadlocks
			if (!Engine.isPresent(elem, deadlock)) {
				deadlock.addElement(elem);
			}
		}
	}

	private void updateCollisionObjects(final Vector cars, final Vector obstacles, final Vector result) {
		// The merged list holds the nearby cars first, then the nearby obstacles.
		result.removeAllElements();
		Engine.copyVector(cars, result, false);
		Engine.copyVector(obstacles, result, false);
	}

	/** Returns whether e1 is in fact only an AI car that has been pushed into the barrel.
	 * 
	 * @param e1
	 * @param e2
	 * @return */
	private boolean isAICarPushedIntoBarrel(Elementary e1, Elementary e2) {
		Car aiCar = (Car) e1;
		// Counts an AI car as a player kill when it is exploding, the touched element matches the
		// checked id and type, the player was the last car to hit it, and that hit was less than
		// half a second ago (FPS >> 1 frames).
		return e1 != _car && aiCar.isExploding() && e2.getEID() == 1 && e2.getType() == 13
				&& aiCar.getLastCollidingObject() == _car
				&& GameLogic.counter - aiCar.getTimeOfLastCollision() < (GameLogic.FPS >> 1);
	}

	/**
	 * Resolves the frame's motion by repeated passes. Each pass finds the earliest contact among
	 * all car-car and car-obstacle pairs, moves every car up to that time, applies damage and a
	 * response, and repeats with the remaining fraction until a pass finds no contact. A pair
	 * already touching at time zero after a correction is pushed apart by a stored offset instead
	 * of moving. A shape corrected three times is treated as a deadlock, and the cars involved are
	 * stopped or slowed.
	 */
	private void thinkCollision() {
		mapOffset.clear();
		mapCollisionMemory.clear();
		checked.removeAllElements();
		corrected.removeAllElements();
		deadlock.removeAllElements();
		// A frame starts with no motion done and all of it remaining.
		tc.setFraction(0L);
		tr.setFraction(1L);
		int numCars = _cars.size();
		Car car;
		int i;
		// Ensure all the cars are up new speeds
		for (i = 0; i < numCars; i++) {
			car = (Car) _cars.elementAt(i);
			// Every car's velocity is rebuilt from its current speed, so earlier partial-move
			// speeds do not carry into this frame.
			int speed = car.getSpeed();
			car.setSpeedF(speed);
			car.setVelocity(speed);
			car.updateFraming();
		}
		// For each car, search for the closest objects
		for (i = 0; i < numCars; i++) {
			car = (Car) _cars.elementAt(i);
			// find closest linear cars
			final Vector closestLinearCars = (Vector) mapCLC.get(car);
			findClosestLinearCars(car, closestLinearCars);
			// find closest linear obstacles
			final Vector closestLinearObstacles = (Vector) mapCLO.get(car);
			// temp is safe to reuse because findClosestLinearObstacles copies its picks into the
			// car's own list.
			final Vector activeObstacles = temp;
			_stage.getObstacles(car, activeObstacles);
			findClosestLinearObstacles(car, activeObstacles, closestLinearObstacles);
			// update containers of collision objects with new data
			final Vector objects = (Vector) mapCLObjects.get(car);
			updateCollisionObjects(closestLinearCars, closestLinearObstacles, objects);
		}
		// For each car, search for the closest angular objects
		Vector objects;
		for (i = 0; i < numCars; i++) {
			car = (Car) _cars.elementAt(i);
			objects = (Vector) mapCLObjects.get(car);
			// temp receives only the merged objects that are close in angle; updateSpin checks the
			// rotation against them.
			findClosestAngularObjects(car, objects, temp);

			updateSpin(car, temp);
		}
		// Check for collisions
		CollisionInfo collision;
		boolean car2car = false;
		lastCollision.reset(); // no previous collision yet
		do {
			checked.removeAllElements();
			collision = null;
			for (i = 0; i < numCars; i++) {
				car = (Car) _cars.elementAt(i);
				checked.addElement(car); // add to the already checked, so that the car won't check against itself
				// and it will only check all other cars coming after it
				final Vector clo = (Vector) mapCLObjects.get(car);
				// check for collision
				final CollisionInfo ci = checkCollisionObstacleInfo(car, clo, checked);
				// update most recent collision
				if (ci != null) {
					if (collision == null || ci.time.lesser(collision.time)) {
						collision = ci;
					}
				}
			}
			// No contact means all remaining motion is free: tc = 1 and tr = 0 let updatePosition
			// move every car fully, and the loop then ends.
			if (collision == null) { // no collisions
				tc.setFraction(1L);
				tr.setFraction(0L);
			} else {
				tc.setFraction(collision.time);
				// tr is the rest of the fraction. For example, contact time 3/8 leaves tr = 5/8.
				tr.setFraction(collision.time.denominator - collision.time.numerator, collision.time.denominator);
				if (((Elementary) collision.s2).getEID() == Elementary.ELEMENT_CAR) {
					car2car = true;
				} else {
					car2car = false;
				}
				// check if this collision has been corrected and the two shapes now collide again
				if (tc.isZero() && areCollidingAgain(collision, corrected)) {
					final Elementary e1 = (Elementary) collision.s1;
					final Elementary e2 = (Elementary) collision.s2;
					boolean sameCollision = false;
					// this check is only important for Car-Car collision, since this is the first time one really
					// collides twice in a raw
					if ((lastCollision.s1 == collision.s1 || lastCollision.s1 == collision.s2)
							&& (lastCollision.s2 == collision.s1 || lastCollision.s2 == collision.s2)) {
						sameCollision = true;
					}
					// add the 2 objects to the deadlock list if they are cars
					updateDeadlock(e1, deadlock);
					updateDeadlock(e2, deadlock);
					// find the primary shape
					final Shape s1 = getPrimaryShape(collision, corrected);
					// check what is the count the collisions of this primary object
					final Integer val = (Integer) mapCollisionMemory.get(s1);
					int counter;
					if (val == null) { // no object of this class has yet been collided
						counter = 0;
					} else {
						counter = val.intValue();
					}
					// if the collisions happens 3 times and is a deadlock, break all cars that are involved in it
					if (counter == 3) {
						Car dcar;
						if (((Car) e1).getSpeed() == 0) { // if the car that is causing deadlock is not moving, let it
															// break all
							for (int j = 0; j < deadlock.size(); j++) { // the cars included in this deadlock
								dcar = (Car) deadlock.elementAt(j);
								dcar.setActive(false);
								updateCollisionObjects(empty, empty, (Vector) mapCLObjects.get(dcar));
							}
						} else { // if the car is moving, slow down all the cars of the deadlock
							for (int j = 0; j < deadlock.size(); j++) { // the cars included in this deadlock
								dcar = (Car) deadlock.elementAt(j);
								dcar.slow(100);
								dcar.loadState();
							}
						}
					} else {
						// define the secondary shape (the object with the correction vector)
						final Shape s2 = getSecondaryShape(collision, s1);
						// get the correction vector
						final Vector2D vCorrect = getCorrectionVector(s1, s2);
						// check which is the primary shape, and if the shape is correctable, add correction
						Shape main = s1;
						if (sameCollision && ((Elementary) s2).getEID() == Elementary.ELEMENT_CAR) {
							// just change the primary shape for this collision if the collision is the same as in
							// previous iteration and if s2 is a correctable object - a moveable car
							main = s2;
						}
						mapOffset.put(main, vCorrect);
						main.setCenter(main.getCenter().add(vCorrect));
						((Car) main).updateFraming();
						// update the collision memory for the affected object...
						final Integer val1 = (Integer) mapCollisionMemory.get(main);
						int counter1;
						if (val1 == null) { // no object of this class has yet been collided
							counter1 = 0;
						} else {
							counter1 = val1.intValue();
						}
						// The counter is kept per shape and starts at 0 for a shape not yet
						// corrected in this call.
						mapCollisionMemory.put(main, new Integer(counter1 + 1));
						// update the memory of last collision
						lastCollision.setData(collision);
						// add the primary shape to the corrected list
						if (Engine.isPresent(main, corrected)) {
							corrected.removeElement(main);
							corrected.addElement(main);
						} else {
							corrected.addElement(main);
						}
					}
					// a corrected collision is checked again without moving the cars
					continue;
				} else {
					// clear the memory of last collision
					lastCollision.reset();
					corrected.removeAllElements();
					deadlock.removeAllElements();
					// add the 2 objects to the deadlock list if they are cars
					// add always all cars that collide with something, so that the deadlock vector is the largest
					// possible
					updateDeadlock((Elementary) collision.s1, deadlock);
					updateDeadlock((Elementary) collision.s2, deadlock);
				}
			}
			// get new positions of cars depending on 'tc' and 'tr' values
			updatePosition(tc, tr, VELOCITIES);
			// handle the collision (if there is one)
			if (collision != null) {
				//
				// PRIMARY CHECKS
				final Shape s1 = collision.s1;
				final Shape s2 = collision.s2;
				final Obstructive e1 = (Obstructive) s1;
				final Obstructive e2 = (Obstructive) s2;
				// Get physics collision engine
				final Engine engine = Engine.getInstance(collision.cmode);
				// Find collision point
				collision.cp = engine.findCollisionPoint(collision);
				_pCollision = collision.cp;
				// Find the collision line vector
				final Vector2D cline = engine.findCollisionLine(collision);
				collision.cline = cline;
				// Find average collision speed normal (NOT USING SURFACES)
				Vector2D v1 = VELOCITIES[_cars.indexOf(s1)];
				Vector2D v2;
				if (((Elementary) s2).getEID() == Elementary.ELEMENT_CAR) {
					v2 = VELOCITIES[_cars.indexOf(s2)];
				} else {
					v2 = s2.getVelocity();
				}
				// Calculate average collision speed
				final int vmax = (int) ((1000L * collision.time.numerator) / collision.time.denominator);
				final int vmax2 = vmax * vmax;
				// Collision impact
				final long impact = engine.getCollisionImpact(cline, v1, v2);
				// Collision Force
				int damage1 = 2, damage2 = 2;
				// If one of the cars has no driver (player car)
				if (isPlayerCollision(e1, e2)) {
					damage1 = e1.getDamage();
					damage2 = e2.getDamage();
				}
				// Calc car1 force
				final int force1 = engine.getCollisionForce(impact, vmax2, 0, damage1);
				// Calc car2 force
				final int force2 = engine.getCollisionForce(impact, vmax2, 0, damage2);
				// explosion may happen below in "if (destroyed1)"
				final boolean e1DestrBeforeCollision = ((Car) e1).isExploding();
				boolean e2ExplodingBefore = e2.getEID() == Elementary.ELEMENT_CAR && ((Car) e2).isExploding();
				// BREAKABLES CHECK
				boolean destroyed1 = e1.hit(force2, false);
				boolean destroyed2 = e2.hit(force1, false);
				if (destroyed1) {
					e1.hit(e2); // set parent who killed car
				}
				// The hit on e2 is credited to e1 only if e1 is on camera.
				if (destroyed2 && ((Car) e1).isCameraVisible()) {
					e2.hit(e1);
				}
				// count an AI car only once, when the player's car makes it explode
				if (!e2ExplodingBefore && e1 == _car && e2.getEID() == Elementary.ELEMENT_CAR && ((Car) e2).isExploding()) {
					_opponentsToKill--;
				}
				if (!e1DestrBeforeCollision && isAICarPushedIntoBarrel(e1, e2)) {
					_opponentsToKill--;
				}
				// The kill counter never goes below 0, even when several rules count the same car.
				if (_opponentsToKill < 0) {
					_opponentsToKill = 0;
				}
				((Car) e1).setLastCollidingObject(e2, GameLogic.counter);
				if (e2.getEID() == Elementary.ELEMENT_CAR) { // set which car 'destroyed' the other
					((Car) e2).setLastCollidingObject(e1, GameLogic.counter);
				}
				// If nothing was destroyed, show FX and sounds
				if (!destroyed1 && !destroyed2) {
					showCollisionFX((Car) collision.s1, (Elementary) collision.s2, collision.cp);
					// find the response data
					final Vector2D offsets[] = engine.responseCollision(collision);
					mapOffset.put(collision.s1, offsets[0]);
					mapOffset.put(collision.s2, offsets[1]);
					Car car1 = ((Car) collision.s1);
					car1.updateFraming();
					if (car2car) {
						((Car) collision.s2).updateFraming();
					}
					// SECONDARY CHECKS
					if (s1.getMass() != Shape.MASS_SOLID) {
						corrected.addElement(s1);
						// reget CLC
						final Vector closestLinearCars = (Vector) mapCLC.get(s1);
						// reget CLO
						final Vector closestLinearObstacles = (Vector) mapCLO.get(s1);
						final Vector activeObstacles = temp;
						_stage.getObstacles((Elementary) s1, activeObstacles);
						findClosestLinearObstacles((Car) s1, activeObstacles, closestLinearObstacles);
						// update CLObjects
						updateCollisionObjects(closestLinearCars, closestLinearObstacles, (Vector) mapCLObjects.get(s1));
					}
					if (s2.getMass() != Shape.MASS_SOLID) {
						corrected.addElement(s2);
						// reget CLC
						final Vector closestLinearCars = (Vector) mapCLC.get(s2);
						// reget CLO
						final Vector closestLinearObstacles = (Vector) mapCLO.get(s2);
						final Vector activeObstacles = temp;
						_stage.getObstacles((Elementary) s2, activeObstacles);
						findClosestLinearObstacles((Car) s2, activeObstacles, closestLinearObstacles);
						// update CLObjects
						updateCollisionObjects(closestLinearCars, closestLinearObstacles, (Vector) mapCLObjects.get(s2));
					}
				} else { // one is destroyed
					// remove wrecked object from CLO and CLObjects
					Vector clo = (Vector) mapCLO.get(s1);
					objects = (Vector) mapCLObjects.get(s1);
					clo.removeElement(s2);
					objects.removeElement(s2);
				}
				if (collision.s1 == _car || collision.s2 == _car) {
					_camera.smooth(true);
				}
			}
			// this will be set to null when no more collisions can be found
		} while (collision != null);
		// The solver may leave the player's velocity at a partial remaining length, so it is reset
		// to the full speed.
		_car.setVelocity(_car.getSpeed());
	}

	private void showCollisionFX(final Car car1, final Elementary elem, final Point2D cp) {
		// Sparks, a sound and crash animations appear only when both cars are on camera and both
		// allow collision effects; an obstacle counts as visible and willing.
		Car car = null;
		if (elem.getEID() == Elementary.ELEMENT_CAR) {
			car = (Car) elem;
		}
		boolean vis1 = car1.isCameraVisible(), vis2 = true;// do not wait for other car if it's not there...
		boolean show1 = car1.isToShowCollisionFX(), show2 = true;
		if (car != null) {
			show2 = car.isToShowCollisionFX();
			vis2 = car.isCameraVisible();
		}
		// only show if all cars involved in this are visible, and if both are not doing anything else...
		if (vis1 && vis2 && show1 && show2) {
			_stage.addDFX(new FX(GameLogic.loadSprite(Resources.SPARKS3), cp, 1, 1));
			if (GameLogic.getSFXPlayer().isEnabled()) {
				GameLogic.getSFXPlayer().play(4);
			}
			// trigger car animation...
			if (show1) {
				car1.startCollisionAnimation();
			}
			if (show2 && car != null) {
				car.startCollisionAnimation();
			}
		}
	}

	private boolean isPlayerCollision(final Elementary e1, final Elementary e2) {
		// Full damage factors therefore apply only when a car with no driver is on either side.
		return (e1.getEID() == Elementary.ELEMENT_CAR && ((Car) e1).getDriver() == null)
				|| (e2.getEID() == Elementary.ELEMENT_CAR && ((Car) e2).getDriver() == null);
	}

	private CollisionInfo checkCollisionDestructive(final Shape shape, final Vector objects) {
		// the destructive is always a ray
		final CollisionInfo collision = new CollisionInfo();
		long minDist = Long.MAX_VALUE;
		int mode;
		Engine engine;
		final Destructive bullet = (Destructive) shape;
		int size = objects.size();
		for (int i = 0; i < size; i++) {
			final Shape s = (Shape) objects.elementAt(i);

			if (bullet.getParent() != s) {
				mode = Engine.getMode(s);
				engine = Engine.getInstance(mode);
				final Point2D[] pts = ((Line) shape).getVertices();
				final Vector2D v = new Vector2D(pts[0], pts[1]);
				final Point2D cross = engine.rayPIntersection(s,
						pts[0] /* rayStartPoint */, v /* rayDirection */);
				CollisionInfo ci = null;
				long distance = 0;
				if (cross != null) {
					ci = new CollisionInfo();
					ci.s1 = s;
					ci.s2 = shape;
					ci.cp = cross;
					distance = pts[0].dist2(ci.cp);
				}
				// if collision was found, and is the FIRST collision, or is closer than previous collisions
				if (ci != null && (collision.cp == null || distance < minDist)) {
					minDist = distance;
					collision.setData(ci);
				}
			}
		}
		return (collision.cp == null) ? null : collision;
	}

	private void thinkDestructives() {
		// Every queued shot is resolved once and the queue is emptied at the end, so shots never
		// persist across frames. Laser rays leave a trajectory, which is drawn once and discarded
		// by drawTrajectories.
		for (int i = 0; i < _destructives.size(); i++) {
			final Destructive d = (Destructive) _destructives.elementAt(i);
			final Line line = (Line) d;
			final Point2D[] points = line.getVertices();
			// Get nearby objects
			final Vector obstacles = temp;
			_stage.getObstacles(points[0], points[1], false, obstacles);
			result.removeAllElements();
			Engine.copyVector(obstacles, result, false);
			Engine.copyVector(_cars, result, false);
			// Check for collisions
			final CollisionInfo ci = checkCollisionDestructive((Shape) d, result);
			if (ci != null) {
				final Obstructive object = (Obstructive) ci.s1;
				final Destructive bullet = (Destructive) ci.s2;
				_pShoot = ci.cp;
				// A shot that hits still counts for lasers and achievements even when its damage
				// is 0 or less.
				if (d.getDamage() > 0) { // damage force zero or less will not inflict any damage
					object.hit(bullet, ci.cp); // to add this bullet as last_hit...
				}
				// car trajectories
				if (d.getType() == Bullet.BULLET_LASER_RAY) {
					// add every bullet as a trajectory
					final int color = d.getColor();
					addTrajectory(new Trajectory(points[0], ci.cp, color));
				}
				if (object.getEID() == Elementary.ELEMENT_CAR) {
					Car car = (Car) object;
					// notify the achievements for the stats
					if (!car.isFinished()) {
						if (car.isExploding()) {
							// An exploding car counts as a kill only if the player's shot hit it
							// and the achievements do not already consider it dead for a while.
							if (!_achievements.isCarDeadForAWhile(car) && d.getParent() == _car) {
								_opponentsToKill -= 1;
								if (_opponentsToKill < 0) {
									_opponentsToKill = 0;
								}
							}
							_achievements.carIsDestroyed(car, d);
						} else {
							_achievements.carIsHit(car, d);
						}
					}

				}
			} else {
				// A miss ends at the line centre plus its vector, where the stage takes the hit.
				final Point2D hitPoint = line.getCenter().add(line.getVector());
				if (d.getDamage() > 0) { // damage force zero or less will not inflict any damage
					_stage.hit(d, hitPoint);
				}
				// car trajectories
				if (d.getType() == Bullet.BULLET_LASER_RAY) {
					final int color = d.getColor();
					addTrajectory(new Trajectory(points[0], hitPoint, color));
				}
			}
		}
		_destructives.removeAllElements();// clear destroyed objects from the area
	}

	/** Checks whether the given collision (currCI) is among the one thas have already been fixed (via corrected
	 * parameter).
	 * 
	 * @param currCI
	 * @param corrected
	 * @return */
	private boolean areCollidingAgain(final CollisionInfo currCI, final Vector corrected) {
		return Engine.isPresent(currCI.s1, corrected) || Engine.isPresent(currCI.s2, corrected);
	}

	private Vector2D getCorrectionVector(final Shape primary, final Shape secondary) {
		// get the next affected object
		Vector2D v;
		if (secondary.getMass() == Shape.MASS_SOLID) { // static objects have infinite mass
			// return opposite correction vector from the primary object
			v = ((Vector2D) mapOffset.get(primary)).mul(-1L);
		} else {
			// this returns the correction vector that is given to RESPONSE engine method as parameter
			v = (Vector2D) mapOffset.get(secondary);
		}
		return v;
	}

	private Shape getPrimaryShape(final CollisionInfo currCI, final Vector corrected) {
		// in a collision of two movable objects the one corrected earlier is primary
		Shape shape;
		// In a box-box pair of movable shapes, a shape not yet in corrected is chosen, s1 first;
		// if both are present, the earlier one wins. For example, with corrected [B, A] and s1 =
		// A, s2 = B, B is primary.
		if (currCI.cmode == Engine.COLLISION_OOBB_OOBB) {
			if (currCI.s2.getMass() != Shape.MASS_SOLID) {
				int ind1 = -1, ind2 = -1;
				for (int i = 0; i < corrected.size(); i++) {
					Shape s = (Shape) corrected.elementAt(i);

					if (s == currCI.s1) {
						ind1 = i;
					} else if (s == currCI.s2) {
						ind2 = i;
					}
				}
				shape = (ind1 == -1) ? currCI.s1 : (ind2 == -1) ? currCI.s2 : ((ind1 < ind2) ? currCI.s1 : currCI.s2);
			} else {
				shape = currCI.s1;
			}
		} else {
			shape = currCI.s1;
		}
		return shape;
	}

	/** Returns the secondary shape for this collision. */
	private Shape getSecondaryShape(final CollisionInfo currCI, final Shape primary) {
		return (currCI.s1 == primary) ? currCI.s2 : currCI.s1;
	}

	private void findClosestLinearCars(final Car car, final Vector closest) {
		// add cars only
		closest.removeAllElements();
		// An invisible or inactive car gets an empty list, so it collides with no cars this frame.
		if (car.isVisible() && car.isActive()) {

			int size = _cars.size();
			for (int i = 0; i < size; i++) {
				final Car c = (Car) _cars.elementAt(i);
				if (car != c && c.isVisible()) {
					if (engineOOBB.areCloseL(car, c)) {
						closest.addElement(c);
					}
				}
			}
		}
	}

	private void findClosestLinearObstacles(final Car car, final Vector obstacles, final Vector closest) {
		closest.removeAllElements();

		// Inactive cars get no obstacles, and invisible obstacles are never listed.
		if (car.isActive()) {
			int size = obstacles.size();
			for (int i = 0; i < size; i++) {
				final Shape s = (Shape) obstacles.elementAt(i);
				final Obstructive obstacle = (Obstructive) s;
				if (obstacle.isVisible()) {
					final Engine engine = Engine.getInstance(Engine.getMode(car, s));
					if (engine.areCloseL(car, s)) {
						closest.addElement(s);
					}
				}
			}
		}

	}

	private void findClosestAngularObjects(final Car car, final Vector clo, final Vector closest) {
		// Narrows the linear list to objects close in angle, with the engine chosen per pair; only
		// these are checked when the car spins.
		Engine engine;
		Shape shape;
		int mode;
		Shape obj;
		obj = car;
		closest.removeAllElements();
		for (int i = clo.size() - 1; i >= 0; i--) {
			shape = (Shape) clo.elementAt(i);
			mode = Engine.getMode(obj, shape);
			engine = Engine.getInstance(mode);
			if (engine.areCloseA(car, shape)) {
				closest.addElement(shape);
			}
		}
	}

	private void thinkPlayers() {
		// Every AI driver decides its inputs before the cars move.
		int size = _players.size();
		for (int i = 0; i < size; i++) {
			final AI ai = (AI) _players.elementAt(i);
			ai.think();
		}
	}

	private void removeAICar(Car car) {
		// Detaches an AI car from the checkpoints, the stage's AI list, the drivers, the
		// achievements, _cars and the collision maps.
		_checkpoints.removeAICar(car);
		_stage.getAICars().removeElement(car);
		_players.removeElement(car.getDriver());
		_achievements.notifyAboutCarRemoval(car);
		_cars.removeElement(car);
		deinitCollisionData(car);
	}

	/**
	 * Destroyed cars are removed here. Each removal is followed by i--, because removeElement
	 * shifts the later cars down. In deathmatch, a replacement car is respawned, and it joins the
	 * cars only once it is recovered.
	 */
	private void thinkCarsPre() {
		for (int i = 0; i < _cars.size(); i++) {
			Car car = (Car) _cars.elementAt(i);

			if (car.isDestroyed()) {
				// The player's destroyed car is only taken out of the race. A destroyed AI car is
				// removed and, in deathmatch, replaced by a random car that is respawned and joins
				// once recovered.
				if (car == _car) {
					_cars.removeElement(car);
					deinitCollisionData(car);
					i--;
				} else {
					byte[] respawnIds = null;
					if (_mode == MODE_DEATHMATCH) {
						respawnIds = getPossibleCarIds(_cars); // get car IDs of the cars that are possible to be
																// respawned
					}
					removeAICar(car);
					if (_mode == MODE_DEATHMATCH) {
						Car newCar = createRandomCar(car, respawnIds);
						boolean forward = randomRespawnForward(_checkpoints.getPlayersPosition());
						respawnCar(newCar, forward);
					}
					i--;
				}
			} else if (!car.isWaiting()) {
				car.thinkPre();

				if (car != _car) { // only AI cars will be treated differently when the camera seems them
					int x1 = -_camera.getTransX();
					int y1 = -_camera.getTransY();
					int x2 = x1 + _camera.getWidth();
					int y2 = y1 + _camera.getHeight();
					boolean inRegion = car.isWithin(x1, y1, x2, y2);
					car.setCameraVisible(inRegion);
				}

				// check if it is car finished...
				if (_checkpoints.hasCarFinishedRace(i)) {
					if (!car.isFinished()) { // here he should only finish once
						car.finish();
						car.setCameraVisible(true);
						car.setOffScreen(false);
					}
				}
			}

			// Smoke is added every frame for each car still reported as smoking.
			if (car.isSmoking()) {
				Point2D center = car.getCenter();
				_stage.addDFX(new FX(GameLogic.loadSprite(Resources.SMOKE1), center.getX(), center.getY(), 1, 2, true));

			}
		}

	}

	// do things that should be done after thinkCollision
	private void thinkCarsPost() {
		// Counts unfinished AI cars that are behind the player; in deathmatch a count of 3 lets
		// tryToRespawn bring one back ahead.
		int behind = 0;
		int size = _cars.size();
		for (int i = 0; i < size; i++) {
			final Car car = (Car) _cars.elementAt(i);
			result.removeAllElements();
			car.thinkPowerups();

			// think car (shoot math)
			if (!car.isWaiting()) {
				if (car.canAutoShoot()) {
					final Destructive d = car.shoot();
					addDestructive(d);
				}
				car.thinkPost(); // time out the crash animation if needed

				// Check for the road data etc.
				boolean tileHasChanged = false;
				// A null tile means the car is off the foreground tiles; the last known tile stays
				// in use.
				final Tile tile = _stage.getFgTile(car.getCenter());
				final Tile lastTile = (Tile) mapRoad.get(car);
				if (tile != null && tile != lastTile) {
					mapRoad.put(car, tile);
					tileHasChanged = true;
				}
				// get active tile...
				final Tile currentTile = (tile == null) ? lastTile : tile;
				final Surface surface = _stage.getSurface(car.getCenter());
				final Surface lastSurface = (Surface) mapSurface.get(car);
				if (car == _car && tile != null) {
					// A player who has been going the wrong way too long is recovered and skips
					// the rest of this frame's checks.
					boolean opposite = checkForDirection(car, tile); // checks for direction of car
					if (opposite) {
						car.recover();
						continue;
					}
				}
				// while the player goes the wrong way his active tile is not updated
				if ((_direction == DIRECTION_OK || car != _car) && (tileHasChanged && surface.getType() == Surface.TYPE_ROAD
						|| surface.getType() != Surface.TYPE_ROAD && lastSurface.getType() == Surface.TYPE_ROAD
						|| surface.getType() == Surface.TYPE_ROAD && lastSurface.getType() != Surface.TYPE_ROAD)) {
					if (_mode != MODE_DEATHMATCH) {
						// check if current tile coincides with the tile under the next checkpoint
						Tile checkpointTile = _checkpoints.getTileUnderNextChkpt(car);
						// Outside deathmatch the active tile never gets ahead of the next
						// checkpoint's tile.
						Tile activeTile = chooseRespawnTile(currentTile, checkpointTile);
						car.setActiveTile(activeTile);
					} else {
						car.setActiveTile(currentTile);
					}
				}

				if (_mode != MODE_DEATHMATCH) {
					if (tileHasChanged) {
						// check if current tile coincides with the tile under the next checkpoint
						final Tile checkpointTile = _checkpoints.getTileUnderNextChkpt(car);
						// Reaching the checkpoint's tile while the current tile differs means the
						// car passed it by at least one tile. AI cars are simply credited with the
						// checkpoint, while the player is recovered.
						if (car.getActiveTile() == checkpointTile) {
							int diff = diff(checkpointTile.getId(), currentTile.getId(), _stage.getNumFgTiles());
							if (Engine.abs(diff) >= 1) {
								if (car != _car) { // AI cars only count the checkpoint
									_checkpoints.countNextAICheckpoint(car);
									car.setActiveTile(currentTile); // need this otherwise it still will think tile has
																	// changed
								} else {
									car.recover();
								}
								continue;
							}
						}
					}
				}
				if (surface != lastSurface) {
					mapSurface.put(car, surface);
					// car is outside road
					if (lastSurface != null && lastSurface.getType() == Surface.TYPE_ROAD) {
						// Leaving the road starts a 5000 outside timer; coming back onto the road
						// ends it.
						car.startOutsideTime(5000);
					}
					// car is back on road
					else if (surface.getType() == Surface.TYPE_ROAD) {
						car.endOutsideTime();
					}
					// reset all surface effects/modifiers
					car.swapAffecting(lastSurface, surface);
				}
				// Check for roughness
				final Vector roughness = temp;
				_stage.getRoughness(car, roughness);
				// check collisions
				checkCollisionRoughness(car, roughness, result);
				// get first roughness
				final Affecting rough = (result.size() > 0) ? (Affecting) result.firstElement() : null;
				final Affecting lastRough = (Affecting) mapRoughness.get(car);
				// update car affectings
				if (lastRough != rough) {
					if (rough == null) {
						// clear
						mapRoughness.remove(car);
						car.removeAffecting(lastRough);
					} else {
						// swap
						mapRoughness.put(car, rough);
						car.removeAffecting(lastRough);
						car.addAffecting(rough);
					}
				}
				if (car != _car && !car.isFinished()) {
					// isBefore returns 1, -1 or 0 for an AI car ahead of, behind or level with the
					// player.
					int before = isBefore(car, _car);
					if (before == -1) {
						behind++;
					}
					keepInCompetition(car, before);
				}
			}
		}

		// Recovery runs after all cars are updated, so the recovery box test sees this frame's
		// final positions.
		tryToRecover();
		if (_mode == MODE_DEATHMATCH && behind == 3) {
			tryToRespawn();
		}
	}

	private void respawnCar(Car newCar, boolean forward) {
		// Respawns relative to the player's active tile, searching for a spot outside the current
		// viewport.
		Tile activeTile = _car.getActiveTile();
		int x1 = -_camera.getTransX();
		int y1 = -_camera.getTransY();
		int x2 = x1 + _camera.getWidth();
		int y2 = y1 + _camera.getHeight();
		respawnOnClosestTile(newCar, activeTile, forward, x1, y1, x2, y2);
	}

	private byte[] getPossibleCarIds(Vector cars) {
		// Excludes the ids of the AI cars at indices 1 and above, and keeps at most the pool
		// length minus 3 (6) ids, in pool order. For example, if the race holds ids 39, 43 and 48,
		// the list is 40, 41, 44, 45, 47, 49.
		byte[] exclude = new byte[cars.size() - 1];
		// since car at 0 is players, start indexing from 1
		for (int i = 1; i < cars.size(); i++) {
			Car car = (Car) cars.elementAt(i);
			exclude[i - 1] = car.getOID();
		}
		int size = RANDOM_CAR_IDS.length;
		byte[] ids = new byte[size - 3];
		int index = 0;
		byte id;
		for (int i = 0; i < size; i++) {
			id = RANDOM_CAR_IDS[i];
			if (!Engine.isPresent(id, exclude) && index < ids.length) {
				ids[index++] = id;
			}
		}
		return ids;
	}

	private Car createRandomCar(Car deadCar, byte[] respawnIds) {
		// The id and the AI parameter row are both picked at random. The car starts at the dead
		// car's pose with its start vector, and a format failure becomes an IllegalStateException.
		byte id = respawnIds[Engine.abs(_random.nextInt()) % respawnIds.length];
		try {
			byte[][] params = _worldMap.getAIParams();
			int index = Engine.abs(_random.nextInt()) % params.length;
			int x = deadCar.getCenter().getX();
			int y = deadCar.getCenter().getY();
			int angle = deadCar.getAngle();
			final Car newCar = _stage.makeCar(id, x, y, angle, params[index], 1);
			newCar.loadGraphics(GameLogic.STATE_RACE);
			newCar.setStartVector(deadCar.getStartVector());
			if (_mode == MODE_DEATHMATCH) {
				newCar.enableWeapon(true);
			}
			return newCar;
		} catch (StageFormatException e) {
			throw new IllegalStateException("randomCar: Couldn't create car of id=" + id);
		}
	}

	private boolean randomRespawnForward(int playerPosition) {
		// Only when the player is in position 4 is there a 1-in-4 chance of respawning behind;
		// otherwise the car always goes forward.
		boolean forward = true;
		if (playerPosition == 4) { // last
			if (Engine.abs(_random.nextInt()) % 4 < 3) {
				forward = true;
			} else {
				forward = false;
			}
		}
		return forward;
	}

	private void respawnOnClosestTile(Car car, Tile activeTile, boolean forward, int x1, int y1, int x2, int y2) {
		// The first step moves one tile without placing. Each of the next four steps places the
		// car at the following tile and stops as soon as the recovery spot lies outside the
		// viewport, so placements fall 2 to 5 tiles from the start tile.
		boolean searching = true;
		Tile nextTile = activeTile;
		for (int iter = 0; searching && iter <= 4; iter++) {
			if (forward) {
				nextTile = _checkpoints.getNextTile(nextTile);
			} else {
				nextTile = _checkpoints.getPrevTile(nextTile);
			}

			if (iter > 0) {
				recoverCar(car, nextTile);
				if (!car.isRecoveryWithin(x1, y1, x2, y2)) {
					searching = false;
				}
			}
		}
	}

	private void keepInCompetition(final Car aiCar, int before) {
		// before: 1 = AI car ahead of the player, -1 = behind, 0 = level
		boolean inRegion = true;
		if (!aiCar.isCameraVisible()) {
			int x1 = -_camera.getTransX() - 40; // left
			int y1 = -_camera.getTransY() - 40; // top
			int x2 = x1 + _camera.getWidth() + 40 + 40; // right
			int y2 = y1 + _camera.getHeight() + 40 + 40;// bottom
			inRegion = aiCar.isWithin(x1, y1, x2, y2);
		}
		if (inRegion && aiCar.isOffScreen()) { // make car ai visible again
			aiCar.setOffScreen(false);
			aiCar.restore();
		} else if (!inRegion && !aiCar.isOffScreen()) {
			// in this case he has to be speeded up or reduced in speed
			if (before == 1) {
				aiCar.setOffScreen(true);
				aiCar.slow(30, 50);
			} else if (before == -1) {
				aiCar.setOffScreen(true);
				aiCar.speedup(30, 50);
			}
		}

	}

	// compare laps and current tiles to check if car1 is in front of car2
	private int isBefore(final Car car1, final Car car2) {
		int i;
		// More laps means ahead. On equal laps the sign of the circular tile distance decides, so
		// the id wrap-around is handled by diff.
		int laps1 = _checkpoints.getLapsCount(car1);
		int laps2 = _checkpoints.getLapsCount(car2);
		if (laps1 > laps2) {
			i = 1;
		} else if (laps1 < laps2) {
			i = -1;
		} else {
			final Tile tile1 = car1.getActiveTile();
			final Tile tile2 = car2.getActiveTile();
			final int numTiles = _stage.getNumFgTiles();
			final int diff = diff(tile1.getId(), tile2.getId(), numTiles);
			i = (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
		}
		return i;
	}

	private boolean checkForDirection(final Car car, final Tile tile) {
		// R2 is compared with squared distances from dist2. Only a checkpoint within range of this
		// tile or the next one is tested, and with neither in range the direction state stays as
		// it is.
		Tile nextTile = _checkpoints.getNextTile(tile);
		Checkpoint ch2 = nextTile.getCheckpoint();
		final int R2 = 250000000;
		Checkpoint checkpoint = chooseCheckpointRegion(tile.getCheckpoint(), ch2, car, R2);
		if (checkpoint != null) {
			// Direction is only judged in STATE_RACE. Heading against the checkpoint starts a 3000
			// timer, its expiry starts a 5000 wrong-way timer, and that timer's expiry returns
			// true. Any frame heading the right way resets everything to OK.
			if ((_state == STATE_RACE) && isOppositeDirection(car.getVelocity(), checkpoint.getVector())) {
				switch (_direction) {
					case DIRECTION_OK:
						setDirection(DIRECTION_DISCOVERING); // start the timer
					break;
					case DIRECTION_DISCOVERING:
						if (_stoperDirection.isTicking()) { // so the state will not pass immediately to DIRECTION_WRONG
							if (!_stoperDirection.tick()) {
								setDirection(DIRECTION_WRONG);
								// Entering the wrong-way state hides the can't-shoot banner so the
								// wrong-way banner can be drawn.
								_isYouCantShootInfoVisible = false;
							}
						}
					break;
					case DIRECTION_WRONG:
						if (_stoperDirection.isTicking()) {
							if (!_stoperDirection.tick()) {
								return true;// should recover the car
							}
						}
					break;
				}
			} else {
				setDirection(DIRECTION_OK);
			}
		}
		return false;
	}

	public void setDirection(int state) {
		_direction = state;
		switch (state) {
			case DIRECTION_OK:
				_stoperDirection.stop();
			break;
			case DIRECTION_DISCOVERING:
				_stoperDirection.start(3000);
			break;
			case DIRECTION_WRONG:
				_stoperDirection.start(5000);
			break;
		}
	}

	// a non-negative dot product with the checkpoint vector counts as the opposite direction
	private boolean isOppositeDirection(final Vector2D v1, final Vector2D v2) {
		return v1.dot(v2) >= 0;
	}

	private Checkpoint chooseCheckpointRegion(final Checkpoint ch1, final Checkpoint ch2, final Car car,
			final int R2) {
		Checkpoint checkpoint = null;
		// The current tile's checkpoint is preferred when both are in range.
		final Point2D c1 = ch1.getCenter();
		final Point2D c2 = ch2.getCenter();
		final Point2D cc = car.getCenter();
		if (cc.dist2(c1) <= R2) {
			checkpoint = ch1;
		} else if (cc.dist2(c2) <= R2) {
			checkpoint = ch2;
		}
		return checkpoint;
	}

	private Tile chooseRespawnTile(final Tile currTile, final Tile chkTile) {
		final int currId = currTile.getId();
		final int chkId = chkTile.getId();
		final int total = _stage.getNumFgTiles();
		// Keeps the current tile only when the checkpoint tile is ahead of it. For example, with
		// 40 tiles, a checkpoint at 10 and a current tile of 8 gives diff 2, so the current tile
		// is kept; at 12 it gives -2, so the checkpoint tile is used.
		int diff = diff(chkId, currId, total);
		return (diff > 0) ? currTile : chkTile;
	}

	private int diff(final int id1, final int id2, final int total) {
		// Signed shortest distance from id2 to id1 on a circular tile order. For example, with 40
		// tiles, ids 2 and 38 give 4, and 38 and 2 give -4. On a half-way tie the wrapped value
		// wins, so 30 and 10 give -20.
		int diff1 = id1 - id2;
		int diff2 = total - Engine.abs(diff1);
		// Make diff2 negative if diff1 is positive
		if (diff1 > 0) {
			diff2 *= (-1);
		}
		// Chose the one with smaller absolute value, because it represents the shorter distance
		int diff;
		if (Engine.abs(diff1) < Engine.abs(diff2)) {
			diff = diff1;
		} else {
			diff = diff2;
		}
		return diff;
	}

	private void thinkArea() {
		// The stage is updated even while paused; only the camera follow stops.
		_stage.think();

		// Follow the player's car
		if (!_pause) {
			_camera.follow(_car);
		}
	}

	private boolean isNextStep() {
		// With stepMode off every frame advances; with it on, only frames after a fire press do.
		return (stepMode && nextFrame) || (!stepMode);
	}

	private void startRace() {
		// AI drivers start before the player's car, and workshop power-ups are applied once the
		// race begins.
		Enumeration e = _players.elements();
		while (e.hasMoreElements()) {
			final AI ai = (AI) e.nextElement();
			ai.start();
		}
		_car.start();
		_startLights.setVisible(false);
		_workshop.applyPowerups();
	}

	private void initTimers() {
		switch (_mode) {
			case MODE_TIMEATTACK:
				// The time attack countdown is cut to whole seconds. For example, 20000 * 16 / 30
				// = 10666 becomes 10000. Modes not listed, including the practice modes, start no
				// timers.
				final int startTime = TIME_LIMITS_FOR_MAPS[_worldMap.getTrackNumber()] * 16 / GameLogic.FPS;
				_timeLimitStoper.start(startTime / 1000 * 1000);
				_raceStoper.start();
				_checkpoints.setTimeLimit(TIMEATTACK_TIME_LIMIT);
			break;
			case MODE_DEATHMATCH:
				_raceStoper.start();
				_timeLimitStoper.start(DEATHMATCH_TIME_LIMIT);
				_checkpoints.setTimeLimit(DEATHMATCH_TIME_LIMIT);
			break;
			case MODE_RACE:
				_raceStoper.start();
			break;
		}
	}

	public int getConsecutiveComplTracks() {
		// Returns one plus the index of the first uncompleted track, or 0 if all 15 are completed.
		// For example, [true, true, false, ...] gives 3.
		int result = 0;
		for (int i = 0; i < 15; i++) {
			if (!_tracksCompleted[i]) {
				result = i + 1;
				break;
			}
		}
		return result;
	}

	private void notifyTrackCompletion() {
		int trackNumber = _worldMap.getTrackNumber();
		// _isFirstWin is true only if no track had any mode bit set before this win.
		_isFirstWin = true;
		for (int i = 0; i < _trackTypesCompleted.length; i++) {
			if (_trackTypesCompleted[i] > 0) {
				_isFirstWin = false;
			}
		}
		// Bit 1 marks deathmatch, 2 time attack and 4 race; each track has three place slots, and
		// the first two are set to 1 here. When all three mode bits are set (7), bit 8 is added
		// and the achievement is awarded, so it is given once per track.
		if (_mode == MODE_DEATHMATCH) {
			_trackTypesCompleted[trackNumber] = _trackTypesCompleted[_worldMap.getTrackNumber()] | 1;// first bit
			_tracksFinishingPlaces[(trackNumber * 3) + 0] = 1;
		} else if (_mode == MODE_TIMEATTACK) {
			_trackTypesCompleted[trackNumber] = _trackTypesCompleted[_worldMap.getTrackNumber()] | 2;// second bit
			_tracksFinishingPlaces[(trackNumber * 3) + 1] = 1;
		} else { // RACE
			_trackTypesCompleted[trackNumber] = _trackTypesCompleted[_worldMap.getTrackNumber()] | 4;// third bit
		}
		if (_trackTypesCompleted[trackNumber] == 7) { // if the track has been completed for all 3 game modes
			_achievements.addAchievement(Achievements.ACHV_CITY1);
			// fourth bit
			_trackTypesCompleted[trackNumber] = _trackTypesCompleted[_worldMap.getTrackNumber()] | 8;
			_tracksCompleted[trackNumber] = true;
		}
	}

	private void prepareSummary() {
		// Books the event once, on the switch to the summary: it computes the bonuses, initialises
		// the summary, stores the score in the rankings and _score, and adds bonus tokens to the
		// shop credits.
		_workshop.applyPowerups();
		int energy = _car.getEnergyPercent();
		if (energy < 0) {
			energy = 0;
		}
		int bonusTokens = _worldMap.getTokenBonusForEvent(_worldMap.getTrackNumber(), _mode, _playerWon);
		// Power-ups not picked up on the track are counted as bought.
		int powerupsBought = _powerupsTotal - _powerupsCollected;
		int currentHiscore = Rankings.getInstance().getHighscoreForEventOnTrack(_worldMap.getTrackNumber(), _mode);
		int destroyed = _worldMap.getNumberOfOpponents() - _opponentsToKill;

		// Time Bonus
		int extraTimeScore = 0;
		if (_mode == MODE_RACE) {
			// For example, an optimal time of 60000 and a race time of 52300 give 52000, a
			// difference of 8000, and 8 * 2000 = 16000 bonus.
			int raceTime = (int) _raceStoper.getTime(); // rounded down to full seconds
			if (raceTime % 1000 != 0) {
				raceTime = (raceTime / 1000) * 1000;
			}
			extraTimeScore = OPTIMAL_TIMES_FOR_RACE[_worldMap.getTrackNumber()] - raceTime;
			extraTimeScore = (extraTimeScore / 1000) * OPTIMAL_TIME_BONUS;
		} else if (_mode == MODE_DEATHMATCH) {
			// For example, 95800 left with an optimal 85000 gives 95000 - 85000 = 10000, which is
			// 20000 bonus.
			int timeLeft = (int) _timeLimitStoper.getTime();
			if (timeLeft % 1000 != 0) {
				timeLeft = (timeLeft / 1000) * 1000; // time subtraction must leave full seconds
			}
			extraTimeScore = timeLeft - OPTIMAL_TIMES_FOR_DEATHMATCH[_worldMap.getTrackNumber()];
			extraTimeScore = (extraTimeScore / 1000) * OPTIMAL_TIME_BONUS;
		}
		// A shortfall is quartered. For example, a race time of 65000 against 60000 gives -10000,
		// which becomes -2500.
		if (extraTimeScore < 0) {
			extraTimeScore /= 4;
		}
		_summary.init((int) _raceStoper.getTime(), destroyed, _achievements.getTotalAchvCount(),
				_powerupsCollected, powerupsBought, energy, bonusTokens, _tempScore, _mode,
				_worldMap.getTrackNumber(), _checkpoints.getPlayersPosition(),
				_checkpoints.getCrossedCheckpoints(_car), currentHiscore, _worldMap.getNumberOfOpponents(),
				_bonusIntegrityBought, _bonusSecondsBought, extraTimeScore);

		int totalScore = _summary.getTotalScore() + _tempScore;
		Rankings.getInstance().addScoreForEventOnTrack(_worldMap.getTrackNumber(), _mode, totalScore);
		_score += totalScore;
		Shop.setCredits(Shop.getCredits() + bonusTokens, true);
		_wantToSendSms = false;
	}

	private void finishRace() {
		// The result text starts to the right of the screen by half its width and scrolls in from
		// there.
		_state = STATE_FINISH;
		if (_playerWon) {
			_finishTextX = GameLogic.width + _font.stringWidth(GameLogic.strings[231]) / 2;
			_finishText = GameLogic.strings[231];
		} else {
			_finishTextX = GameLogic.width + _font.stringWidth(GameLogic.strings[232]) / 2;
			_finishText = GameLogic.strings[232];
		}
		_checkpoints.endRace();
		if (_mode == MODE_RACE) {
			// In race mode, second and third place show their own text, and the last-place sound
			// plays only if other cars are in the race.
			if (_checkpoints.getPlayersPosition() == 2) {
				_finishText = GameLogic.strings[278];
			}
			if (_checkpoints.getPlayersPosition() == 3) {
				_finishText = GameLogic.strings[279];
			}
			if (_checkpoints.getPlayersPosition() == _cars.size() && _cars.size() > 1) { // last place, but only if
																							// there are other cars
				if (GameLogic.getSFXPlayer().isEnabled()) {
					GameLogic.getSFXPlayer().play(10);
				}
			}
		} else {
			if (!_playerWon && GameLogic.getSFXPlayer().isEnabled()) {
				GameLogic.getSFXPlayer().play(10);
			}
		}
		// Finishing the player's car here keeps it from being finished twice when it already
		// crossed the line.
		if (!_car.isFinished()) {
			_car.finish();
		}
		_isLeftPressed = false;
		_isFirePressed = false;
		_isRightPressed = false;
		// For one second after the finish, presses are ignored.
		_stoper.start(1000);
	}

	private void thinkPopupMessagesAnim() {
		// The popup head shows phase 1 for 75 ms, phase 2 until 150 ms, and phase 3 until 1500 ms,
		// then leaves the queue so the next one starts.
		long timeDifference;
		if (!_powerupsToDisplay.isEmpty()) {
			if (_powerupFrame == 0) {
				_powerupFrame = 1;
				_powerupDispStartTime = System.currentTimeMillis();
			}
			timeDifference = System.currentTimeMillis() - _powerupDispStartTime;
			if (_powerupFrame == 1 && timeDifference > POWERUP_FRAME_TIME) {
				_powerupFrame = 2;
			}
			if (_powerupFrame == 2 && timeDifference > 2 * POWERUP_FRAME_TIME) {
				_powerupFrame = 3;
			}
			if (_powerupFrame == 3 && timeDifference > 20 * POWERUP_FRAME_TIME) {
				_powerupFrame = 0;
				_powerupsToDisplay.removeElementAt(0);
			}
		}
		if (_isYouCantShootInfoVisible) {
			// The can't-shoot banner blinks every 500 ms and hides after 3000 ms.
			timeDifference = System.currentTimeMillis() - _youCantShootStartTime;
			if (timeDifference > YOU_CANT_SHOOT_TIME) {
				_isYouCantShootInfoVisible = false;
			} else {
				if ((timeDifference / 500) % 2 == 0) {
					_youCantShootBkgndColor = 0xFFFF0000; // red
				} else {
					_youCantShootBkgndColor = 0xFFFFFFFF; // white
				}
			}
		}
	}

	private void thinkPitStopAnim() {
		// The icon advances every second frame until its last frame, then rests at frame 0 for
		// _pitStopBlinkIntervalFPS frames before running again.
		if (_isPitStopAnimFinshd) {
			if (GameLogic.counter - _lastPitStopBlink > _pitStopBlinkIntervalFPS) {
				_isPitStopAnimFinshd = false;
			}
		} else {
			if (GameLogic.counter % 2 == 0) {
				_imgPitStopIcon.nextFrame();
			}
			if (_imgPitStopIcon.getFrame() == _imgPitStopIcon.getRawFrameCount() - 1) {
				_isPitStopAnimFinshd = true;
				_imgPitStopIcon.setFrame(0);
				_lastPitStopBlink = GameLogic.counter;
			}
		}
	}

	public void think() {
		// One frame of the state machine; nextFrame is cleared at the end of every frame.
		switch (_state) {
			case STATE_START:
				if (_startLights.isReadyToGo()) {
					// The lap count must already be set when the lights go green, because it is
					// read here.
					_state = STATE_RACE;
					_checkpoints.startRace(_numberOfLaps);
					startRace();
					_interface.startRace();
				}
				_car.thinkPowerups();
				thinkArea();
				thinkPitStopAnim();
				break;
			case STATE_RACE:

				if (!_pause) {
					// say to all players to think
					thinkPlayers();
					thinkCarsPre();
					// look for collisions: moves and changes the direction of colliding objects
					thinkCollision();
					// end: think the movement of all cars
					thinkCarsPost();
					// think the destructives
					thinkDestructives();
					// think hit explosion animation
					thinkPopupMessagesAnim();
					// think time bonus or time limit
					_timeLimitStoper.tick();
					_raceStoper.tick();
					_interface.think();
				}
				// repeat the held touch controls every frame
				if (_isLeftPressed) {
					handleKey(88, 0);
				}
				if (_isRightPressed) {
					handleKey(86, 0);
				}
				if (_isFirePressed || _isAutoFire) {
					handleKey(91, 0);
				}
				switch (_mode) {
					case MODE_DEATHMATCH:
						// Deathmatch ends when the player explodes, all opponents are killed, or
						// the countdown stops. The event is won only if no opponents are left.
						if (_car.isExploding() || (!_car.isExploding() && (_opponentsToKill == 0 || !_timeLimitStoper.isTicking()))) {
							// count wins
							_playerWon = (_opponentsToKill == 0);
							// state
							finishRace();
							if (_playerWon) {
								_achievements.addAchievement(Achievements.ACHV_DEATHBRINGER);
								notifyTrackCompletion();
							} else {
								_lostCounter++;
							}
						}
					break;
					case MODE_TIMEATTACK:
						// Time attack ends on explosion, finishing, or the countdown stopping. It
						// is won only with time left and the car intact, and medals follow the
						// checkpoints' position.
						if (_car.isExploding() || (!_car.isExploding() && (_car.isFinished() || !_timeLimitStoper.isTicking()))) {
							// count wins
							final long timeLeft = _timeLimitStoper.getTime();
							if (timeLeft <= 0 || _car.isExploding()) {
								_playerWon = false;
							} else {
								_playerWon = true;
							}
							finishRace();
							if (timeLeft > 0 && !_car.isExploding()) {
								switch (_checkpoints.getPlayersPosition()) {
									case 1:
										_achievements.addAchievement(Achievements.ACHV_GOLD);
										_achievements.addAchievement(Achievements.ACHV_SPEED);
									break;
									case 2:
										_achievements.addAchievement(Achievements.ACHV_SILVER);
									break;
									case 3:
										_achievements.addAchievement(Achievements.ACHV_BRONZE);
									break;
								}
							}
							if (_playerWon) {
								notifyTrackCompletion();
							} else {
								_lostCounter++;
							}
						}
					break;
					case MODE_RACE:
						// The race ends when the player explodes or finishes. It is won only if
						// the checkpoints report the player winning and the car is intact.
						if (_car.isExploding() || _car.isFinished()) {
							// count wins
							if (_checkpoints.isPlayerWinning()) {
								if (_car.isExploding()) {
									_playerWon = false;
								} else {
									_playerWon = true;
								}
							} else {
								_playerWon = false;
							}
							finishRace();
							if (!_car.isExploding()) {
								switch (_checkpoints.getPlayersPosition()) {
									case 1:
										_achievements.addAchievement(Achievements.ACHV_GOLD);
										_achievements.addAchievement(Achievements.ACHV_RACE);
									break;
									case 2:
										_achievements.addAchievement(Achievements.ACHV_SILVER);
									break;
									case 3:
										_achievements.addAchievement(Achievements.ACHV_BRONZE);
									break;
								}
							}
							if (_playerWon) {
								notifyTrackCompletion();
							} else {
								_lostCounter++;
							}
							// Slot 2 keeps the best race place for the track, where 0 means no
							// place has been recorded yet.
							int lastPlace = _tracksFinishingPlaces[(_worldMap.getTrackNumber() * 3) + 2];
							if (lastPlace == 0) {
								lastPlace = 4;
							}
							int place = _checkpoints.getPlayersPosition();
							if (lastPlace > place) {
								_tracksFinishingPlaces[(_worldMap.getTrackNumber() * 3) + 2] = place;
							}
						}
					break;
				}
				_achievements.think();
				// think blink pit stop
				thinkPitStopAnim();
				// think area
				thinkArea();
			break;
			// After the finish the simulation keeps running, so the AI cars finish their laps
			// while the text scrolls 20 pixels per frame to the centre.
			case STATE_FINISH:
				thinkPlayers();
				// look for collisions: moves and changes the direction of colliding objects
				thinkCarsPre();
				thinkCollision();
				thinkCarsPost();
				thinkDestructives();
				thinkPopupMessagesAnim();
				thinkPitStopAnim();
				_achievements.think();
				// think area
				thinkArea();
				// scroll
				if (_finishTextX > GameLogic.halfWidth) {
					_finishTextX -= FINISH_SCROLL_SPEED;
				}
				if (_finishTextX < GameLogic.halfWidth) {
					_finishTextX = GameLogic.halfWidth;
				}
				// think timer
				_stoper.tick();
			break;
			case STATE_LISTACHIEVEMENTS:
				_achievements.think();
				_stoper.tick();
			break;
			case STATE_SUMMARY:
				_stoper.tick();
				_summary.think();
			break;
			case STATE_TUTORIAL:
				_interface.think();
				thinkArea();
				thinkPitStopAnim();
				int tutHMargin = 5;
				// The tutorial text box is kept just below the interface.
				_textContainer.setPosition(tutHMargin, _interface.getY() + _interface.getHeight(_mode) + 5);
			break;
		}
		nextFrame = false;
	}

	private final boolean[] _activeCars;

	// DRAWING
	private void drawCars(final Graphics g) {
		// Cars hidden as off-screen by keepInCompetition are not drawn.
		int size = _cars.size();
		for (int i = 0; i < size; i++) {
			final Car car = (Car) _cars.elementAt(i);

			if (!car.isOffScreen()) {
				car.draw(g);
			}
		}
	}

	private void drawPlayers(final Graphics g) {
		final Enumeration e = _players.elements();
		while (e.hasMoreElements()) {
			final AI ai = (AI) e.nextElement();
			ai.draw(g);
		}
	}

	private void drawTrajectories(final Graphics g) {
		int size = _trajectories.size();
		for (int i = 0; i < size; i++) {
			final Trajectory trj = (Trajectory) _trajectories.elementAt(i);
			trj.draw(g);
		}
		// Trajectories are discarded right after drawing, so each laser ray shows for a single
		// frame.
		_trajectories.removeAllElements();
	}

	private void drawCarsLocalFX(final Graphics g) {
		int size = _cars.size();
		for (int i = 0; i < size; i++) {
			final Car car = (Car) _cars.elementAt(i);
			car.drawLocalFX(g);
		}
	}

	private void drawCarsGlobalFX(final Graphics g) {
		int size = _cars.size();
		for (int i = 0; i < size; i++) {
			final Car car = (Car) _cars.elementAt(i);
			car.drawGlobalFX(g);
		}
	}

	private void drawAchievementsList(final Graphics g) {
		GameLogic.drawBackgroundImg(g);
		GameLogic.drawMapBackgroundImg(g);
		// The title is lower-cased with its first letter capitalised.
		String title = GameLogic.strings[143].toLowerCase();
		char[] titleChars = title.toCharArray();
		titleChars[0] = Character.toUpperCase(titleChars[0]);
		title = String.valueOf(titleChars);
		g.setColor(0xFFFFFFFF);
		g.drawString(title, GameLogic.halfWidth, (GameLogic.topBarHeight - _font.getHeight()) / 2, Graphics.TOP
				| Graphics.HCENTER);
		// The list is clipped to its area below the map background, and the previous clip is
		// restored afterwards.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// 414 is the height of the achievements list area
		g.setClip(0, GameLogic.mapBackgroundY + 3, GameLogic.width, 414 - 3 - 3);
		_achievements.drawList(g);

		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void nextTutorialStep() {
		// Skips the steps already seen. Step 0 is skipped to 1 if any tutorial was finished, step
		// 1 jumps to 4 in the practice mode whose tutorial was finished, and step 5 becomes 6,
		// which has no text, if any tutorial was finished.
		_tutorialStep++;
		if (_tutorialStep == 0) { // if during step 0 case the tutorial is already finished, skip to step 1
			if (_tutorialsFinished[0] || _tutorialsFinished[1] || _tutorialsFinished[2]) {
				_tutorialStep = 1;
			}
		}
		if ((_mode == MODE_PRACTICE_TIMEATTACK && _tutorialsFinished[0])
				|| (_mode == MODE_PRACTICE_RACE && _tutorialsFinished[1])) {
			if (_tutorialStep == 1) {
				_tutorialStep = 4;
			}
		}
		if (_tutorialStep == 5) {
			if (_tutorialsFinished[0] || _tutorialsFinished[1] || _tutorialsFinished[2]) { // a tutorial done...
				_tutorialStep = 6;
			}
		}
		String tutText = "";
		switch (_tutorialStep) {
			case 0:
				tutText = GameLogic.strings[257];
			break;
			case 1:
				if (_mode == MODE_PRACTICE_RACE || _mode == MODE_PRACTICE_TIMEATTACK) {
					tutText = GameLogic.strings[121];
				}
				if (_mode == MODE_PRACTICE_DEATHMATCH) {
					tutText = GameLogic.strings[126];
				}
			break;
			case 2:
				tutText = GameLogic.strings[122];
			break;
			case 3:
				tutText = GameLogic.strings[123];
			break;
			case 4:
				if (_mode == MODE_PRACTICE_RACE) {
					tutText = GameLogic.strings[125];
				} else if (_mode == MODE_PRACTICE_DEATHMATCH) {
					tutText = GameLogic.strings[128];
				} else { // timeattack
					tutText = GameLogic.strings[129];
				}
			break;
			case 5:
				tutText = GameLogic.strings[246];
			break;
		}
		int tutHMargin = 5;
		// The text box fills the space between the interface and the bottom icons.
		int iconsH = GameLogic.height - GameLogic.icons.getHeight() - 70 - 10 - _interface.getY()
				- _interface.getHeight(_mode);
		_textContainer.setVAnchor(2);
		_textContainer.setSize(GameLogic.width - tutHMargin * 2, iconsH);
		_textContainer.setText(tutText, "Tutorial", 1, _font, null, 4);
		_textContainer.setHeader(null);
		_textContainer.setTextColors(-1, -1);
		_textContainer.setPosition(tutHMargin, _interface.getY() + _interface.getHeight(_mode) + 5);
	}

	private void drawTutorial(final Graphics g) {
		_textContainer.draw(g);
	}

	private void drawPopupMessagesAnim(final Graphics g) {
		// The label for phase 3 is looked up in GameLogic.strings by offset from the head
		// power-up's type.
		if (_powerupFrame > 0) {
			switch (_powerupFrame) {
				case 1:
					g.setColor(0xFFFFFFFF);
					g.fillRect(0, POWERUP_INFO_Y + GameLogic.imgTitleBar.getWidth() / 2 - 2, GameLogic.width,
							4);
				break;
				case 2:
					g.setColor(0xFF808080);
					g.fillRect(0, POWERUP_INFO_Y, GameLogic.width, GameLogic.imgTitleBar.getWidth());
				break;
				case 3:
					for (int i = 0; i < GameLogic.width / GameLogic.imgTitleBar.getWidth() + 1; i++) {
						GameLogic.imgTitleBar.setPosition(GameLogic.imgTitleBar.getWidth() * i, POWERUP_INFO_Y);
						GameLogic.imgTitleBar.paint(g);
					}
					g.setColor(0xFFFFFFFF);
					// A blue band blinks over the bar every 400 ms unless the game is paused.
					if (System.currentTimeMillis() / 400 % 2 == 0 && !_pause) {
						int barOffset = 3;
						g.setColor(0xFF2222EE);
						g.fillRect(0, POWERUP_INFO_Y + barOffset, GameLogic.width,
								GameLogic.imgTitleBar.getHeight() - (barOffset << 1));
					}
					g.setColor(0xFFFFFFFF);
					int stringY = POWERUP_INFO_Y + (GameLogic.imgTitleBar.getWidth() - _font.getHeight()) / 2;
					g.drawString(GameLogic.strings[((PowerUp) _powerupsToDisplay.elementAt(0)).getType()
							+ 209], GameLogic.halfWidth, stringY, Graphics.TOP | Graphics.HCENTER);
				break;
			}
		}
		if (_isYouCantShootInfoVisible) {
			for (int i = 0; i < GameLogic.width / GameLogic.imgTitleBar.getWidth() + 1; i++) {
				GameLogic.imgTitleBar.setPosition(GameLogic.imgTitleBar.getWidth() * i, YOU_CANT_SHOOT_Y);
				GameLogic.imgTitleBar.paint(g);
			}
			// Only the red phase of the blink paints a band behind the text.
			if (_youCantShootBkgndColor == 0xFFFF0000) {
				g.setColor(_youCantShootBkgndColor);
				int barOffset = 3;
				g.fillRect(0, YOU_CANT_SHOOT_Y + barOffset, GameLogic.width, GameLogic.imgTitleBar.getHeight()
						- (barOffset << 1));
			}
			int stringY = YOU_CANT_SHOOT_Y + (GameLogic.imgTitleBar.getWidth() - _font.getHeight()) / 2;
			g.setColor(0xFFFFFFFF);
			g.drawString(GameLogic.strings[260], GameLogic.halfWidth, stringY,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawFinishText(final Graphics g) {
		// A row of title-bar tiles is drawn across the middle of the screen, and the text is
		// centred on it at the scrolling x.
		int posY = (GameLogic.height - GameLogic.imgTitleBar.getHeight()) / 2;
		for (int i = 0; i < GameLogic.width / GameLogic.imgTitleBar.getWidth() + 1; i++) {
			GameLogic.imgTitleBar.setPosition(GameLogic.imgTitleBar.getWidth() * i, posY);
			GameLogic.imgTitleBar.paint(g);
		}
		posY += (GameLogic.imgTitleBar.getHeight() - _font.getHeight()) / 2;
		g.setColor(0xFFFFFFFF);
		g.drawString(_finishText, _finishTextX, posY, Graphics.TOP | Graphics.HCENTER);
	}

	public void drawSteeringBar(final Graphics g) {
		_imgNaviBar.paint(g);
		// The fire icon is not drawn while auto-fire is on.
		if (!_isAutoFire) {
			_imgCarFireSprite.paint(g);
		}
		_imgTurnLeftSprite.paint(g);
		_imgTurnRightSprite.paint(g);
	}

	public void draw(final Graphics g) { // The main drawing method
		g.setFont(_font);

		// The summary and achievement screens replace the world. Every other state draws the world
		// translated by the camera, then the HUD in screen coordinates.
		if (_state == STATE_SUMMARY) {
			_summary.draw(g);
			g.setColor(0xFFFFFFFF);
			g.drawString(GameLogic.strings[10], 1,
					GameLogic.height - 1 - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
			if (!_isFirstWin) {
				g.drawString(GameLogic.strings[11], GameLogic.width
						- g.getFont().stringWidth(GameLogic.strings[11]) - 2, GameLogic.height
						- 1 - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
			}

			if (canDisplaySmsIcon()) {
				_imgSendSms.setPosition(GameLogic.width / 2 - _imgSendSms.getWidth() / 2, GameLogic.height
						- _imgSendSms.getHeight());
				_imgSendSms.paint(g);
			}
		} else if (_state == STATE_LISTACHIEVEMENTS) {
			drawAchievementsList(g);
		} else {
			// Move world coordinates, then draw
			final int tx = _camera.getTransX();
			final int ty = _camera.getTransY();
			g.translate(tx, ty);
			g.setClip(-tx, -ty, _camera.getWidth(), _camera.getHeight());
			// draw the Stage
			_stage.drawBg(g, _camera);
			drawCars(g);
			drawCarsLocalFX(g);
			_stage.drawFg(g); // draw only front layers...
			_stage.drawFX(g, _camera);
			drawTrajectories(g);
			drawCarsGlobalFX(g);
			// reset coordinates and clipping
			g.setClip(-tx, -ty, GameLogic.width, GameLogic.height);
			g.translate(-tx, -ty);
			// draw starting lights
			_startLights.draw(g);
			// The wrong-way banner gives way to the can't-shoot banner when both are due.
			if (_direction == DIRECTION_WRONG && !_isYouCantShootInfoVisible) {
				for (int i = 0; i < GameLogic.width / GameLogic.imgTitleBar.getWidth() + 1; i++) {
					GameLogic.imgTitleBar.setPosition(GameLogic.imgTitleBar.getWidth() * i, YOU_CANT_SHOOT_Y);
					GameLogic.imgTitleBar.paint(g);
				}
				g.setColor(0xFFFFFFFF);
				if (System.currentTimeMillis() / 500 % 2 == 0 && !_pause) {
					int barOffset = 3;
					g.setColor(0xFFFFFF00);
					g.fillRect(0, YOU_CANT_SHOOT_Y + barOffset, GameLogic.width, GameLogic.imgTitleBar.getHeight()
							- (barOffset << 1));
					g.setColor(0xFF000000);
				}
				int stringY = YOU_CANT_SHOOT_Y + (GameLogic.imgTitleBar.getWidth() - _font.getHeight()) / 2;
				g.drawString(GameLogic.strings[242], GameLogic.halfWidth, stringY,
						Graphics.TOP | Graphics.HCENTER);
			}
			if (_state == STATE_FINISH) {
				drawFinishText(g);
			}
			_achievements.draw(g);
			drawSteeringBar(g);
			_interface.draw(g, _tutorialStep, _score + _tempScore, _opponentsToKill);
			if (_state == STATE_TUTORIAL) {
				drawTutorial(g);
			}
			if (canDisplayQuickMenu()) {
				_imgPitStopIcon.paint(g);
			}
			drawPopupMessagesAnim(g);
		}
	}

	private boolean isInSpriteArea(final int x, final int y, final Sprite sprite) {
		// Edges count as inside the sprite.
		return (x >= sprite.getX() && x <= sprite.getX() + sprite.getWidth() && y >= sprite.getY() && y <= sprite
				.getY()
				+ sprite.getHeight());
	}

	public boolean isInFireContinueArea(final int x, final int y) {
		// The bottom 70 pixels of the middle third of the screen, active only during STATE_FINISH.
		return _state == STATE_FINISH && y > GameLogic.height - 70 && x >= GameLogic.width / 3
				&& x < GameLogic.width * 2 / 3;

	}

	private boolean isSteerLeftArea(final int x, final int y) {
		return isInSpriteArea(x, y, _imgTurnLeftSprite);
	}

	private boolean isFireArea(final int x, final int y) {
		return isInSpriteArea(x, y, _imgCarFireSprite);
	}

	private boolean isSteerRightArea(final int x, final int y) {
		return isInSpriteArea(x, y, _imgTurnRightSprite);
	}

	public void pointerReleased(final int x, final int y) {
		if (_state == STATE_TUTORIAL) {
			_textContainer.pointerReleased(x, y);
		} else if (_state == STATE_RACE) {
			// With multi-touch, releasing one control frees only that control, while a release
			// elsewhere frees all. Without multi-touch any release frees all controls and
			// straightens the car.
			if (Main.getInstance().isMultiTouch()) {
				if (isSteerLeftArea(x, y)) {
					_isLeftPressed = false;
					_car.turnZero(_car.getDefaultHandling());
				} else if (isSteerRightArea(x, y)) {
					_isRightPressed = false;
					_car.turnZero(_car.getDefaultHandling());
				} else if (isFireArea(x, y)) {
					_isFirePressed = false;
				} else {
					_isLeftPressed = false;
					_isRightPressed = false;
					_isFirePressed = false;
					_car.turnZero(_car.getDefaultHandling());
				}
			} else {
				_isLeftPressed = false;
				_isRightPressed = false;
				_isFirePressed = false;
				_car.turnZero(_car.getDefaultHandling());
			}
		} else if (_state == STATE_LISTACHIEVEMENTS) {
			_achievements.pointerReleased(x, y);
		}
	}

	public void pointerPressed(final int x, final int y) {
		if (_state == STATE_TUTORIAL) {
			_textContainer.pointerPressed(x, y);
		} else if (_state == STATE_LISTACHIEVEMENTS) {
			_achievements.pointerPressed(x, y);
		} else if (_state == STATE_RACE) {
			// Left and right steering exclude each other. Without multi-touch, touching any
			// control also clears the others, and touching fire straightens the car.
			if (Main.getInstance().isMultiTouch()) {
				if (isSteerLeftArea(x, y)) {
					_isLeftPressed = true;
					_isRightPressed = false;
				} else if (isSteerRightArea(x, y)) {
					_isRightPressed = true;
					_isLeftPressed = false;
				} else if (isFireArea(x, y)) {
					_isFirePressed = true;
				}
			} else {
				if (isSteerLeftArea(x, y)) {
					_isLeftPressed = true;
					_isRightPressed = false;
					_isFirePressed = false;
				} else if (isSteerRightArea(x, y)) {
					_isRightPressed = true;
					_isLeftPressed = false;
					_isFirePressed = false;
				} else if (isFireArea(x, y)) {
					_isRightPressed = false;
					_isLeftPressed = false;
					_isFirePressed = true;
					_car.turnZero(_car.getDefaultHandling());
				}
			}
		} else if (_state == STATE_SUMMARY) {
			// Touching between the map background and the bottom icons skips the running summary
			// count.
			if (y < GameLogic.height - GameLogic.icons.getHeight() && y > GameLogic.mapBackgroundY) {
				if (!_summary.isFinished()) {
					_summary.finishSummary();
				}
			}
		}
	}

	public void pointerDragged(final int x, final int y) {
		if (_state == STATE_TUTORIAL) {
			_textContainer.pointerDragged(x, y);
		} else if (_state == STATE_RACE) {
			// Dragging above the control bar counts as a release.
			if (y < GameLogic.height - 70) { // above the steering bar
				pointerReleased(x, y);
			} else {
				// With multi-touch, dragging onto a control presses it and dragging off all
				// controls frees them. Without multi-touch, dragging onto fire clears every flag,
				// and dragging anywhere else acts as a press.
				if (Main.getInstance().isMultiTouch()) {
					if (isFireArea(x, y) || isSteerLeftArea(x, y) || isSteerRightArea(x, y)) {
						pointerPressed(x, y);
					} else {
						_isLeftPressed = false;
						_isRightPressed = false;
						_isFirePressed = false;
						_car.turnZero(_car.getDefaultHandling());
					}
				} else {
					if (isFireArea(x, y)) {
						_isLeftPressed = false;
						_isRightPressed = false;
						_isFirePressed = false;
					} else {
						pointerPressed(x, y);
					}
				}
			}
		} else if (_state == STATE_LISTACHIEVEMENTS) {
			_achievements.pointerDragged(x, y);
		}
	}

	public void save(int dataIndex, boolean defaultData) {
		_gdata.save(String.valueOf(dataIndex), dataIndex);
	}

	public void load(int dataIndex, boolean defaultData) {
	}

	public boolean isGameFinished() {
		return false;
	}

	public int getMode() {
		return _mode;
	}

	public int getScore() {
		return _score;
	}

	public byte[] getAchievements() {
		return _achievements.getAchievementsCount();
	}

	public int getAchievementsCount() {
		return _achievements.getTotalAchvCount();
	}

	public int getScoreForLastEvent() {
		return _summary.getTotalScore() + _tempScore;
	}

	public void setScore(int score) {
		this._score = score;
	}

	public void setTutorialsFinished(boolean[] tutorials) {
		_tutorialsFinished = tutorials;
	}

	public void setRacesFinished(int num) {
		_racesFinished = num;
	}

	public void setWorldMap(WorldMap worldMap) {
		_worldMap = worldMap;
	}

	public void setNumberOfLaps(int laps) {
		_numberOfLaps = laps;
	}

	private boolean isLastTutorialStep() {
		// The tutorial ends at step 4 once any tutorial was finished, or at step 5 otherwise.
		return (_tutorialStep == 4 && (_tutorialsFinished[0] || _tutorialsFinished[1] || _tutorialsFinished[2]))
				|| _tutorialStep == 5;
	}

	public boolean isLevelFinished() {
		// A summary ends only after its count has finished and the one-second delay has passed.
		return (_state == STATE_SUMMARY && (!_stoper.isTicking() && _summary.isFinished()))
				|| (_state == STATE_TUTORIAL && isLastTutorialStep());
	}

	private boolean _wantToSendSms;

	public void setSmsQuestion(boolean value) {
		_wantToSendSms = value;
	}

	public boolean isWillingToSendSms() {
		return _wantToSendSms;
	}

	public boolean isTutorialActive() {
		return _state == STATE_TUTORIAL;
	}

	public boolean canDisplaySmsIcon() {
		// The icon needs a nonzero event score, at least one finished race, and a win.
		return getScoreForLastEvent() != 0 && getRacesFinished() >= 1 && didPlayerWin();
	}

	public boolean canDisplayQuickMenu() {
		return _state != STATE_SUMMARY && _state != STATE_FINISH && _state != STATE_LISTACHIEVEMENTS
				&& !isTutorialActive();
	}

	public boolean isFirstWin() {
		return _isFirstWin;
	}

	public boolean isRaceStarted() {
		return _state == STATE_RACE;
	}

	public boolean isAfterRace() {
		return _state == STATE_LISTACHIEVEMENTS || _state == STATE_SUMMARY;
	}

	public boolean canDisplayBottomIcons() {
		return isTutorialActive() || _state == STATE_RACE || _state == STATE_FINISH
				|| _state == STATE_LISTACHIEVEMENTS || _state == STATE_START;
	}

	public boolean isAutoFire() {
		return _isAutoFire;
	}

	public void setAutoFire(final boolean isAutoFireEnabled) {
		_isAutoFire = isAutoFireEnabled;
	}

	public boolean isWheelOnRightSide() {
		return _isWheelOnRightSide;
	}

	public void setWheelOnRightSide(boolean isWheelOnRightSide) {
		_isWheelOnRightSide = isWheelOnRightSide;
		// Outside a race the icons are placed by loadGraphics using the stored flag.
		if (gameLogic.getGameState() == GameLogic.STATE_RACE) {
			positionSteeringIcons(isWheelOnRightSide);
		}
	}

	public void positionSteeringIcons(boolean isWheelOnRightSide) {
		// All three touch icons share one resource, so every slot is one fire-icon width wide.
		// With the wheel on the right, fire sits at the left edge and the turn icons take the two
		// rightmost slots; otherwise the layout is mirrored. The right-turn icon reuses the
		// left-turn frame with a different transform.
		int yPos = GameLogic.height - GameLogic.imgData[Resources.TOUCH][1];
		_imgCarFireSprite.setTransform(0);
		_imgCarFireSprite.setFrame(1);
		if (isWheelOnRightSide) {
			_imgCarFireSprite.setPosition(0, yPos);
		} else {
			_imgCarFireSprite.setPosition(GameLogic.width - _imgCarFireSprite.getWidth(), yPos);
		}
		_imgTurnLeftSprite.setFrame(0);
		if (isWheelOnRightSide) {
			_imgTurnLeftSprite.setPosition(GameLogic.width - _imgCarFireSprite.getWidth() * 2, yPos);
		} else {
			_imgTurnLeftSprite.setPosition(0, yPos);
		}
		_imgTurnRightSprite.setTransform(2);
		_imgTurnRightSprite.setFrame(0);
		if (isWheelOnRightSide) {
			_imgTurnRightSprite.setPosition(GameLogic.width - _imgCarFireSprite.getWidth(), yPos);
		} else {
			_imgTurnRightSprite.setPosition(_imgCarFireSprite.getWidth(), yPos);
		}
	}
}
