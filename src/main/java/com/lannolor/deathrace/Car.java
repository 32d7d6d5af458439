/*
 * Simulates one race car: its upgrade-derived handling figures, steering and skidding motion,
 * oriented collision box, damage and smoke, timed power-up effects, weapon, explosion and drawing.
 * Part levels from install or load add table percentages to the base parameters,
 * determineRealParams turns them into default figures, and determineMomentParams folds the active
 * Affecting modifiers into the moment figures used while driving. Per frame, thinkPre derives the
 * angular step from spin and tire deflection, and thinkPost updates the velocity angle and speed
 * and then calls think for timers, marks, smoke and explosion; move, rotate, saveState and
 * loadState update or restore the geometry. Setup needs init before install, setPlace before
 * place(), loadGraphics before place (orientation sets sprite frames), and install before prepare.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.IData;
import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.ai.AI;
import com.lannolor.deathrace.exception.StageFormatException;
import com.lannolor.deathrace.stage.FX;
import com.lannolor.deathrace.stage.Grid;
import com.lannolor.deathrace.stage.PowerUp;
import com.lannolor.deathrace.stage.Tile;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Engine_OOBB_OOBB;
import com.lannolor.physics2d.Fraction;
import com.lannolor.physics2d.OOBB;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Shape;
import com.lannolor.physics2d.SimpleOOBB;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

public class Car implements OOBB, Obstructive {

	/**
	 * Car types select the per-type percentage tables and the mass and steering limit chosen in
	 * the constructor; getType maps stage ids onto them.
	 */
	public static final int CAR_BOLID			= 0x00;
	public static final int CAR_BUGGY			= 0x01;
	public static final int CAR_TAXIBUS			= 0x02;

	/**
	 * Part indices are also positions in _currParts and in the semicolon list that save writes and
	 * load reads back.
	 */
	public static final int PART_ARMOR			= 0x00;
	public static final int PART_WEAPON			= 0x01;
	public static final int PART_ENGINE			= 0x02;
	public static final int PART_TIRES			= 0x03;
	
	/**
	 * Parameter indices are the column positions in every percentage table row and in _currParams
	 * and _initParams.
	 */
	public static final int PARAM_RESISTANCE	= 0x00;
	public static final int PARAM_FIREPOWER		= 0x01;
	public static final int PARAM_SPEED			= 0x02;
	public static final int PARAM_ACCEL			= 0x03;
	public static final int PARAM_HANDLING		= 0x04;
	public static final int PARAM_SKID			= 0x05;
	private static final int CAR_PARAMS			= 0x06;
	
	private static final int CAR_PARTS			= 0x04;
	public static final int NUM_TYPES			= 0x03;

	/**
	 * maksymalna predkosc
	 */
	public static final int VMAX				= 1000;
	
	/**
	 * Each DEFAULT/DELTA pair feeds determineRealParams as parameter * DELTA / 100 + DEFAULT, so a
	 * speed parameter of 40 gives 40 * 750 / 100 + 600 = 900.
	 */
	private static final int DEFAULT_SPEED		= 600;
	private static final int DELTA_SPEED		= 750;
	
	private static final int DEFAULT_ACCELERATION	= 36;
	private static final int DELTA_ACCELERATION		= 36;
	
	private static final int DEFAULT_HANDLING		= 10;
	private static final int DELTA_HANDLING			= 10;
	
	private static final int DEFAULT_SKID			= 220;
	private static final int DELTA_SKID				= 220;
	
	/**
	 * Energy is derived with MAX_PARAM_VALUE as multiplier in determineRealParams: resistance 50
	 * gives 50 * 100 / 100 + 150 = 200.
	 */
	private static final int DEFAULT_ENERGY		= 150;
	private static final int DELTA_ENERGY		= 100;
	
	private static final int MAX_PARAM_VALUE	= 100;
	
	/**
	 * Rows are part levels 0 to 5 and columns follow the PARAM_ order; installPart adds one whole
	 * row to _currParams, so a level outside 0..5 throws ArrayIndexOutOfBoundsException.
	 */
	private static final byte[][] PERCENT_BOLID_ARMOR		= {//resistance,fire,speed,acceleration,handling,skid
																{0, 0, 0, 0, 0, 0},
																{10, 0, 0, 0, 0, 0},
																{20, 0, 0, 0, 0, 0}, 
																{30, 0, 0, 0, 0, 0},
																{40, 0, 0, 0, 0, 0},
																{50, 0, 0, 0, 0, 0},
												};	
	private static final byte[][] PERCENT_BUGGY_ARMOR		= {//resistance,fire,speed,acceleration,handling,skid
																{0, 0, 0, 0, 0, 0},
																{10, 0, 0, 0, 0, 0},
																{20, 0, 0, 0, 0, 0}, 
																{30, 0, 0, 0, 0, 0},
																{40, 0, 0, 0, 0, 0},
																{50, 0, 0, 0, 0, 0},
												};	
	private static final byte[][] PERCENT_TAXIBUS_ARMOR		= {//resistance,fire,speed,acceleration,handling,skid
																{0, 0, 0, 0, 0, 0},
																{10, 0, 0, 0, 0, 0},
																{20, 0, 0, 0, 0, 0},
																{30, 0, 0, 0, 0, 0},
																{40, 0, 0, 0, 0, 0},
																{50, 0, 0, 0, 0, 0},
												};	

	/**
	 * Engine levels raise speed first; note that level 5 adds acceleration but no handling, while
	 * level 4 adds 15 handling.
	 */
	private static final byte[][] PERCENT_BOLID_ENGINE		= {//resistance,fire,speed,acceleration,handling,skid 
																{0, 0, 0, 0, 0, 0},
																{0, 0, 10, 0, 0, 0},
																{0, 0, 20, 0, 5, 0}, 
																{0, 0, 30, 5, 10, 0},
																{0, 0, 35, 10, 15, 0},
																{0, 0, 40, 15, 0, 0},
												};	
	private static final byte[][] PERCENT_BUGGY_ENGINE		= {//resistance,fire,speed,acceleration,handling,skid 
																{0, 0, 0, 0, 0, 0},
																{0, 0, 10, 0, 0, 0},
																{0, 0, 20, 0, 5, 0}, 
																{0, 0, 30, 5, 10, 0},
																{0, 0, 35, 10, 15, 0},
																{0, 0, 40, 15, 0, 0},
												};	
	private static final byte[][] PERCENT_TAXIBUS_ENGINE	= {//resistance,fire,speed,acceleration,handling,skid 
																{0, 0, 0, 0, 0, 0},
																{0, 0, 10, 0, 0, 0},
																{0, 0, 20, 0, 5, 0}, 
																{0, 0, 30, 5, 10, 0},
																{0, 0, 35, 10, 15, 0},
																{0, 0, 40, 15, 0, 0},
												};	

	/**
	 * Tire levels raise acceleration, handling and skid together, skid fastest.
	 */
	private static final byte[][] PERCENT_BOLID_TIRES		= {//resistance,fire,speed,acceleration,handling,skid 
																{0, 0, 0, 0, 0, 0},
																{0, 0, 0, 10, 10, 15},
																{0, 0, 0, 20, 20, 30}, 
																{0, 0, 0, 25, 25, 45},
																{0, 0, 0, 30, 30, 55},
																{0, 0, 0, 35, 35, 70},
												};	
	private static final byte[][] PERCENT_BUGGY_TIRES		= {//resistance,fire,speed,acceleration,handling,skid 
																{0, 0, 0, 0, 0, 0},
																{0, 0, 0, 10, 10, 15},
																{0, 0, 0, 20, 20, 30}, 
																{0, 0, 0, 25, 25, 45},
																{0, 0, 0, 30, 30, 55},
																{0, 0, 0, 35, 35, 70},
												};	
	private static final byte[][] PERCENT_TAXIBUS_TIRES		= {//resistance,fire,speed,acceleration,handling,skid 
																{0, 0, 0, 0, 0, 0},
																{0, 0, 0, 10, 10, 15},
																{0, 0, 0, 20, 20, 30}, 
																{0, 0, 0, 25, 25, 45},
																{0, 0, 0, 30, 30, 55},
																{0, 0, 0, 35, 35, 70},
												};	

	/**
	 * One weapon table serves all car types; the same level also picks the weapon class in
	 * installWeapon.
	 */
	private static final byte[][] PERCENT_WEAPON			= {//resistance,fire,speed,acceleration,handling,skid 
																{0, 0, 0, 0, 0, 0},
																{0, 20, 0, 0, 0, 0},
																{0, 40, 0, 0, 0, 0}, 
																{0, 60, 0, 0, 0, 0},
																{0, 80, 0, 0, 0, 0},
																{0, 100, 0, 0, 0, 0},
												};	
	
	private static final int MAX_ENERGY				= 250;
	
	/**
	 * checkEnergy compares these against absolute energy, not percent: at or below 80 gives smoke
	 * level 2, at or below 40 level 3.
	 */
	private static final int ENERGY_MEDIUM			= 80;
	private static final int ENERGY_LOW				= 40;
	
	/**
	 * Smoke levels select the puff interval in smoke(); NO_SMOKE is zero so "level > NO_SMOKE"
	 * means any smoke.
	 */
	private static final int SMOKE_LEVEL_1			= 0x01;
	private static final int SMOKE_LEVEL_2			= 0x02;
	private static final int SMOKE_LEVEL_3			= 0x03;
	private static final int NO_SMOKE				= 0x0000;
	
	/**
	 * Tires 0 and 3 are the steered pair: only they get a maximum deflection and turn calls.
	 */
	private static final int FRONT_LEFT				= 0x00;
	private static final int REAR_LEFT				= 0x01;
	private static final int REAR_RIGHT				= 0x02;
	private static final int FRONT_RIGHT			= 0x03;
	
	private static final int TURN_LEFT				= 0x01;
	private static final int TURN_RIGHT				= 0x02;
	
	private static final int DIVIDER				= 64;
	
	/**
	 * The state moves WAIT to DRIVE in start, DRIVE to EXPLODE in explode, and EXPLODE to
	 * DESTROYED in think once the explosion ends.
	 */
	private static final int STATE_WAIT				= 0x00;
	private static final int STATE_DRIVE			= 0x01;
	
	private static final int SPRITE_FRAMES			= 18;
	private static final int SPRITE_ANGLE_FRAME		= 5;
	private static final int STATE_EXPLODE			= 0x02;
	private static final int STATE_DESTROYED		= 0x03;
	
	/**
	 * Frames during which isToShowCollisionFX stays false after startCollisionAnimation.
	 */
	private static final int COUNTER_COLLISION_FX	= 15;
	
	/**
	 * Minimum number of thinkPost frames between two skid sounds.
	 */
	private static final int SFX_SKID_BREAK			= 20;
	
	/**
	 * Damage this car deals on collision, read via getDamage; the constructor sets the player
	 * value and setDriver the AI one.
	 */
	private static final int PLAYER_COLLISION_DMG	= 10;
	private static final int AI_COLLISION_DMG		= 5;
	
	/**
	 * Caps on incoming non-full damage in hit(int, boolean), player and AI cars respectively.
	 */
	private static final int MAX_AI_ALLOWED_DMG		= 20;
	private static final int MAX_PLAYER_ALLOWED_DMG	= 10;
	
	/**
	 * One shared collision engine instance serves the within tests and the inelastic spin
	 * calculation.
	 */
	private static final Engine_OOBB_OOBB engineOOBB = (Engine_OOBB_OOBB) Engine.getInstance(Engine.COLLISION_OOBB_OOBB);

	// podstawowe parametry obiektu
	private byte _oid;
	private int _type;
	private GameTemplate _game;
	
	// parametry geometryczne
	private final Vector2D _sdimension;
	/**
	 * _dimension is the raw size shifted left by 6 (times 64) and is what setPlace builds the
	 * recovery box from; _sdimension keeps the unscaled width and height.
	 */
	private final Vector2D _dimension;
	/**
	 * Corner offsets from the center, rotated to the car angle; _baseVectors keep unrotated copies
	 * for _basePoints.
	 */
	private final Vector2D[] _vectors;
	private Point2D _center;
	/**
	 * Snapshot fields written by saveState and copied back by loadState.
	 */
	private Point2D _buffCenter;

	/**
	 * Vector from corner 1 to corner 0 of the rotated box, i.e. along the car's length; used as
	 * the facing for shooting and aiming.
	 */
	private Vector2D _dir;
	private Vector2D _buffDir;

	private final Vector2D[] _baseVectors;

	// promien okreslajacy kolo.
	private final long _radius2;
	/**
	 * Length of a corner offset, i.e. half the box diagonal; updateFraming pads the framing box by
	 * it.
	 */
	private final long _radius;

	private boolean _visible;
	/**
	 * Projectiles that hit this car; think advances them and drops each one once it reports
	 * wasted, and drawLocalFX draws them relative to the car.
	 */
	private final Vector _marks;
	/**
	 * Ordered list of speed modifiers; determineMomentParams applies them in insertion order.
	 */
	private final Vector _affecting;

	/**
	 * Current parameters: _initParams plus the rows of every installed part. Stored as bytes, so
	 * each sum must stay within -128..127.
	 */
	private final byte[] _currParams = new byte[CAR_PARAMS];
	/**
	 * Set by init and read by install, so init must run before the first install or load; the
	 * array is held by reference.
	 */
	private byte[] _initParams;
	
	/**
	 * Installed level for each PART_ index.
	 */
	private final int[] _currParts = new int[CAR_PARTS];
	
	// parametry ruchu statycznie zdefiniowane
	private int _dFriction;
	/**
	 * The _d fields are default figures from determineRealParams (friction from setFriction or
	 * slow(int)); the _m fields below are the same after the affecting modifiers.
	 */
	private int _dEnergy;
	private int _dSkid;
	/**
	 * Per-frame skid increment from the skid parameter; determineRealSkid accumulates it.
	 */
	private int _deltaSkid;
	private int _dHandling;
	private int _dAcceleration;
	private int _dMaxSpeed;
		
	private int _energy;
	/**
	 * Frames between smoke puffs; _smokeCounter counts down to it.
	 */
	private int _smokeSpeed;
	private int _smokeCounter;
	
	private long _inertia;
	private int _mass;
	private int _elasticity;
	private int _speed;
	private int _speedF;
	/**
	 * Extra angular step from impacts; thinkPre moves it toward zero by 2 per frame.
	 */
	private int _spin;
	/**
	 * Total angular step for the frame: spin before decay plus tire influence.
	 */
	private int _angSpeed;
	
	private int _ctrCollisionAnimation;
	
	/**
	 * While set, thinkPre turns the steered tires back toward zero each frame.
	 */
	private boolean _normAngle;
	
	private boolean _offscreen;
	private boolean _camvisible;
	
	private boolean _isTurboOn;
	
	private Tire[] _tires;

	private Weapon _weapon;
	
	/**
	 * After place, attach or move this is the same Point2D object as _center, so the weapon shoots
	 * and draws from the moving center.
	 */
	private Point2D _pwc;
	/**
	 * Weapon offset vector, rotated in 5-degree steps of the car angle.
	 */
	private Vector2D _vWeapon;
	
	private int _smokeLevel;
		
	private int _turn;
	
	/**
	 * Per-frame displacement; setVelocity builds it from _direction, the velocity angle and a
	 * speed.
	 */
	private Vector2D _velocity;

	/**
	 * _carAngle is the body heading and _velAngle the direction of travel, both kept in 0..359 by
	 * changeAngle; their difference is the slip that drives skid sound, friction and velocity
	 * turning.
	 */
	private int _carAngle;
	private int _velAngle;
	
	// parametry ruchu dynamicznie definiowane
	private int _mFriction;
	private int _mMaxSpeed;
	private int _mAcceleration;

	private Tile _activeTile;
	
	private Vector2D _vStartVector;
	
	/**
	 * Placement box created by setPlace; place() restores the car from it and isRecoveryWithin
	 * tests its center.
	 */
	private OOBB _recoveryBox;
	
	private AI _driver;
	
	private boolean _active;
	private Elementary _lastCollidingObject;
	private long _lastCollisionTime;
	
	/**
	 * Anchor point for the deadlock check; reused and overwritten by each startDeadlockTime.
	 */
	private Point2D _pointDeadlock = new Point2D();
	
	private PowerUp _puTurbo;
	private PowerUp _puShield;
	private PowerUp _puSlow;
	private PowerUp _puWeapon;
	
	/**
	 * Percent of incoming damage removed in doDamage while a shield runs.
	 */
	private int _boostShieldPercent;
	
	/**
	 * The speedup modifier is kept here so a slow effect can remove it and stopSlowEff can add it
	 * back.
	 */
	private Affecting _affSpeedup;
	private Affecting _affSlow;
	
	/**
	 * One reused instance each: calling speedup or slow with percentages again reinitialises the
	 * same object, which changes a modifier already in _affecting in place.
	 */
	private AffectingInstance _affSpeedupInst;
	private AffectingInstance _affSlowInst;
	
	private final Vector2D _tmpVector = new Vector2D(); 
	private final Vector2D _ruAim = new Vector2D();

	// dane okreslajace oddzialywanie pocisku na gracza.
	private int _collisionDamage;
	/**
	 * _cNum / _cDiv scale incoming non-full damage: 1/2 for the player, 1/1 after setDriver.
	 */
	private int _maxAllowedDamage;
	private int _cNum;
	private int _cDiv;
	
	private boolean _enabledWeapon;

	private int _resId;
	private Sprite _image;
	/**
	 * Reused result array of getSpriteParams; its contents change on every call.
	 */
	private final int[] data = new int[2];
	/**
	 * Scratch array for determineMomentParams.
	 */
	private final int[] params = new int[CAR_PARAMS];
	
	private int _buffCarAngle;
	
	private Point2D[] _basePoints = new Point2D[4]; 
	private Point2D[] _currPoints = new Point2D[4];
	
	/**
	 * Frames left before another skid sound may play.
	 */
	private int fireSkidFXCounter = 0;
	/**
	 * hit(int, boolean) clears this so no skid sound starts in that frame's thinkPost; thinkPost
	 * sets it again after its check.
	 */
	private boolean fireSkidFXFlag;

	// pola zwiazane z zapobieganiem deadlock'a.
	private boolean _checkDeadlock = false;

	/**
	 * FPS-mode stopers advance once per tick() call; each timed effect and each recovery check has
	 * its own.
	 */
	private Stoper _stoperTurbo;
	private Stoper _stoperShield;
	private Stoper _stoperSlow;
	private Stoper _stoperRecovery;
	private Stoper _stoperDeadlock;
	
	private Point2D[] _buffCurrPoints = new Point2D[4];
	private Point2D[] _buffDynamicFraming = new Point2D[2];
	
	/**
	 * Min and max corners of the box that updateFraming stretches along the velocity.
	 */
	private Point2D[] _dynamicFraming = new Point2D[2];
	
	private boolean _finish = false;
	
	/**
	 * Explosion effect, created only by explode; think and drawGlobalFX use it while exploding.
	 */
	private FX _explosion;
	
	/**
	 * Power-ups whose visual effect is running; thinkPowerups drops the finished ones.
	 */
	private final Vector _powerups = new Vector();
	
	private Point2D _tmpPoint = new Point2D();
	
	private int _state;
	private Stoper _stoperWeapon;
	
	private final Vector2D[] _buffVectors = new Vector2D[4];
	
	/**
	 * Squared radius for the deadlock check, compared against the squared distance from the
	 * anchor.
	 */
	private long SHR2 = Engine.square(640L);
	
	
	/**
	 * Position and angle arguments are not used here; placement happens later through setPlace and
	 * place.
	 */
	public Car(byte oid, int type, int cx, int cy, int angle, int width, int height, int frames, GameTemplate game) {

		this(oid, type, width, height, frames, game);
	}
	
	/**
	 * Builds geometry, tires, timers and mass from the type; parameters, graphics and placement
	 * come from later calls.
	 */
	public Car(byte oid, int type, int w, int h, int frames, GameTemplate game) {
		
		// podstawowe parametry obiektu.
		_oid = oid;
		_type = type;

		_game = game;
		
		// parametry geometryczne obiektu.
		int shw = w << 6; 
		int shh = h << 6;
		
		// A 20 by 40 car gets _sdimension (20, 40) and _dimension (1280, 2560).
		_sdimension = new Vector2D((long) w, (long) h);
		_dimension = new Vector2D((long) shw, (long) shh);

		_vectors = new Vector2D[4];
		// Corner offsets put the length h along x and the width w along y; integer division
		// truncates, so an odd h of 41 gives offsets of 20.
		_vectors[0] = new Vector2D(h / 2, -w / 2);
		_vectors[1] = new Vector2D(-h / 2, -w / 2);
		_vectors[2] = new Vector2D(-h / 2, w / 2);
		_vectors[3] = new Vector2D(h / 2, w / 2);
		
		_vectors[0].base();
		_vectors[1].base();
		_vectors[2].base();
		_vectors[3].base();

		_center = new Point2D();
		_buffCenter = new Point2D();
		_dir = new Vector2D();
		_buffDir = new Vector2D();
		
		_dynamicFraming[0] = new Point2D();
		_dynamicFraming[1] = new Point2D();
		
		_buffDynamicFraming[0] = new Point2D();
		_buffDynamicFraming[1] = new Point2D();

		_baseVectors = new Vector2D[4];
		
		// Base vectors are copied before any rotation, so they stay axis-aligned.
		for (int i = 0; i < _baseVectors.length; i++) {

			_baseVectors[i] = new Vector2D(_vectors[i].x, _vectors[i].y);

			_currPoints[i] = new Point2D();
			_buffCurrPoints[i] = new Point2D();
			
			_basePoints[i] = new Point2D();
			_buffVectors[i] = new Vector2D();
		}

		_tires = new Tire[4];
		// Tire positions along the length axis at a sixth of the length from the center.
		_tires[0] = new Tire(new Vector2D(-h / 6, 0));
		_tires[1] = new Tire(new Vector2D(h / 6, 0));
		_tires[2] = new Tire(new Vector2D(h / 6, 0));
		_tires[3] = new Tire(new Vector2D(-h / 6, 0));
		
		// Radius comes from the unscaled corner offsets, not from _dimension.
		_radius2 = _vectors[0].len2();
		_radius = _vectors[0].len();
		
		_visible = true;
		_marks = new Vector(10);
		_affecting = new Vector(5);
		_elasticity = 65;	// Cx

		_stoperTurbo = new Stoper(Stoper.MODE_FPS);
		_stoperShield = new Stoper(Stoper.MODE_FPS);
		_stoperSlow = new Stoper(Stoper.MODE_FPS);
		_stoperRecovery = new Stoper(Stoper.MODE_FPS);
		_stoperDeadlock = new Stoper(Stoper.MODE_FPS);
		_stoperWeapon = new Stoper(Stoper.MODE_FPS);
		
		_resId = frames;
		
		int maxDeflection = 0;

		// Mass is fixed point: bolid 1000 * 64 / 10 = 6400, buggy 5760, taxibus 7040. An unknown
		// type leaves mass and maximum deflection at 0.
		switch (_type) {
			case CAR_BOLID:{ //bolid
				_mass = 1000 * 64 / 10;
				maxDeflection = 30;
				break;
			}
			case CAR_BUGGY:{ //buggy
				_mass = 900 * 64 / 10;
				maxDeflection = 35;
				break;
			}
			case CAR_TAXIBUS:{ //taxibus
				_mass = 1100 * 64 / 10;
				maxDeflection = 25;
				break;
			}
		}
		
		// Inertia is mass * 10 * 1.5, e.g. 6400 gives 96000; getInertia raises it further at low
		// speed.
		_inertia = _mass * 10;
		_inertia = (_inertia * 150) / 100;
		
		// Only the steered pair gets a deflection limit.
		_tires[0].setMaxDeflection(maxDeflection);
		_tires[3].setMaxDeflection(maxDeflection);

		// Player defaults; setDriver switches them to the AI values.
		_collisionDamage = PLAYER_COLLISION_DMG;
		_maxAllowedDamage = MAX_PLAYER_ALLOWED_DMG;
		
		_cNum = 1;
		_cDiv = 2;
		
		_affSpeedupInst = new AffectingInstance();
		_affSlowInst = new AffectingInstance();
	}
	
	/**
	 * Loads the car sprite and, in race state, the weapon's graphics; must run before place, which
	 * sets sprite frames.
	 */
	public void loadGraphics(int state) {
		
		_image = GameLogic.loadSprite(_resId);
		// Centring the reference pixel lets drawCar place the sprite by the car center.
		_image.defineReferencePixel(_image.getWidth() >> 1, _image.getHeight() >> 1);
		
		// The race state also loads or frees the weapon graphics. Any other state touches only the
		// car sprite.
		switch(state) {
		
			case GameLogic.STATE_RACE: {
				
				if (_weapon != null) {
					_weapon.loadGraphics();
				}

				break;
			}			
		}
	}

	/**
	 * Frees the car sprite; the car cannot be drawn or oriented until loadGraphics runs again.
	 */
	public void disposeGraphics(int state) {

		GameLogic.disposeImage(_resId);
		
		_image = null;
		
		switch(state) {
		
			// In the race state, releasing graphics also drops all references to the stage:
			// power-ups, tile, driver, recovery box and effects. The car must be placed and
			// prepared again before use.
			case GameLogic.STATE_RACE: {
				
				if (_weapon != null) {
					_weapon.disposeGraphics();
				}
				
				_marks.removeAllElements();
				_powerups.removeAllElements();
				
				_puTurbo = null;
				_puShield = null;
				_puSlow = null;
				_puWeapon = null;
				
				_explosion = null;
				_activeTile = null;
				_lastCollidingObject = null;
				
				_driver = null;
				_recoveryBox = null;
				
				break;
			}
		}
	}

	/**
	 * Maps stage object ids to car types in groups of four; any other id throws
	 * StageFormatException.
	 */
	public static int getType(int id) throws StageFormatException {
		
		switch(id) {
		
			case 38:
			case 39:
			case 40:
			case 41:
				return CAR_BOLID;
				
			
			case 42:
			case 43:
			case 44:
			case 45:

				return CAR_BUGGY;
				
			case 46:
			case 47:
			case 48:
			case 49:
				return CAR_TAXIBUS;
				
			default:
				throw new StageFormatException("No car type for id=" + id);
		}
	}
	
	/**
	 * Later install and load calls rebuild _currParams from this array.
	 */
	public void init(byte[] parameters) {
		
		_initParams = parameters;
	}

	
	public OOBB getRecoveryBox() {
		
		return _recoveryBox;
	}

	/**
	 * Energy as a percent of the energy a fully armoured car would get. Example: initial
	 * resistance 0 and armour level 2 give _dEnergy 170, against (0 + 50) + 150 = 200, so 85.
	 */
	public int getResistancePercent() {
		
		// The bolid table is the fallback when the type matches no case.
		byte[][] currPercent = PERCENT_BOLID_ARMOR;

		switch (_type) {
		
			case CAR_BOLID: {
				
				currPercent = PERCENT_BOLID_ARMOR;
				break;
			}
			case CAR_BUGGY: {
				
				currPercent = PERCENT_BUGGY_ARMOR;
				break;
			}
			case CAR_TAXIBUS: {
				
				currPercent = PERCENT_TAXIBUS_ARMOR;
				break;
			}
		}

		return ((_dEnergy * 100) / (((_initParams[PARAM_RESISTANCE] + currPercent[5][PARAM_RESISTANCE]) * MAX_PARAM_VALUE / 100) + DEFAULT_ENERGY));
	}


	/**
	 * Stores the spawn or recovery box; place() and recover rely on it.
	 */
	public void setPlace(Point2D center, int angle) {
		
		_recoveryBox = SimpleOOBB.createNew(center, _dimension, angle);
	}
	
	public void setActive(boolean active) {
		
		_active = active;
	}
	
	public boolean isActive() {
		
		return _active;
	}

	public void setOffScreen(boolean v) {
		
		_offscreen = v;
	}
	
	public void setCameraVisible(boolean v) {
		
		_camvisible = v;
	}
	
	/**
	 * Requires setPlace first; otherwise _recoveryBox is null.
	 */
	public void place() {
		
		Point2D center = _recoveryBox.getCenter();
		place(center.getX(), center.getY(), _recoveryBox.getAngle());
	}
	
	/**
	 * Puts the car at a position and heading and resets motion, tires, collision memory and the
	 * boxes, then marks it active.
	 */
	public void place(int x, int y, int angle) {
		
		_center.setPoint(x, y);
		// Alias, not a copy: the weapon point follows later center changes.
		_pwc = _center;
		// Reference direction along x with length 1.5 * length * 64, e.g. length 40 gives 3840;
		// setVelocity and getAimVector divide by its length to scale it.
		_direction = new Vector2D(_center, _center.add((_sdimension.y * 3 / 2) << 6, 0));
		_direction.base();
		_dirLen = _direction.len();

		_carAngle = angle;
		_velAngle = angle;
		
		// Rotating the corners must precede the box updates below; updateCarOrientation needs the
		// sprite from loadGraphics.
		rotateTo(angle);
		updateCarOrientation(angle);
		
		_speed = 0;
		_speedF = 0;
		_angSpeed = 0;
		_spin = 0;
		_velocity = new Vector2D(0, 0);
		
		_tires[0].reset();
		_tires[3].reset();
		_tires[1].reset();
		_tires[2].reset();

		_normAngle = false;

		saveState();
		// Recomputes the moment figures with the current modifiers after placement.
		determineMomentParams();
		
		updateBaseBox();
		updateCurrBox();
		updateFraming();

		// The AI driver recalculates against the new position.
		if (_driver != null) {

			_driver.recalculate();
		}

		_lastCollidingObject = null;
		_lastCollisionTime = 0;
		_ctrCollisionAnimation = 0;
		setActive(true);
		
		// Weapon state resets only when the weapon is present and enabled.
		if (_weapon != null && _enabledWeapon) {

			_weapon.reset();
		}
	}

	/**
	 * Resets the car for a new race: full energy, waiting state, timers stopped, effects, marks
	 * and modifier lists cleared. Requires install to have set _dEnergy.
	 */
	public void prepare() {
		
		_state = STATE_WAIT;
		_finish  = false;
		_energy = _dEnergy;
		_speed = 0;
		_spin = 0;
		_visible = true;
		setOffScreen(false);
		setCameraVisible(true);
		// setFriction(1) gives a default friction of (1 << 6) / 16 = 4.
		setFriction(1);
		_velocity = new Vector2D(0, 0);
		_smokeLevel = NO_SMOKE;
		_smokeSpeed = 0;
		_smokeCounter = NO_SMOKE;
		_boostShieldPercent = 0;
		
		_tires[0].reset();
		_tires[3].reset();
		_tires[1].reset();
		_tires[2].reset();

		_normAngle = false;
		
		_stoperTurbo.stop();
		_stoperShield.stop();
		_stoperSlow.stop();
		_stoperWeapon.stop();
		_stoperRecovery.stop();
		_stoperDeadlock.stop();
		_isTurboOn = false;
		
		_marks.removeAllElements();
		// Clearing _affecting drops active modifiers; _affSpeedup and _affSlow still reference
		// their instances.
		_affecting.removeAllElements();
		_powerups.removeAllElements();
		
		if (_driver != null) {

			_driver.prepare();
		}
		
		updateBaseBox();
		updateCurrBox();
		updateFraming();
		saveState();	
		determineMomentParams();
	}

	/**
	 * Reads a semicolon list of part levels, entry i going to part i, and installs each. A
	 * non-number throws NumberFormatException and more than four entries overflow _currParts.
	 */
	public void load(IData data, int recordId) {
		
		Vector v = GameLogic.parseBy(data.loadAsString(recordId), ";");
		
		int size = v.size();
		
		for (int i = 0; i < size; i++) {

			String element = (String) v.elementAt(i);
			int level = Integer.parseInt(element);
			
			install(i, level);
		}
	}
	
	/**
	 * Writes the four part levels in PART_ order, each followed by ';', e.g. "2;1;3;0;", which
	 * load reads back.
	 */
	public void save(IData data, int recordId) {
		
		StringBuffer buff = new StringBuffer();
		
		buff.append(_currParts[PART_ARMOR]).append(';');
		buff.append(_currParts[PART_WEAPON]).append(';');
		buff.append(_currParts[PART_ENGINE]).append(';');
		buff.append(_currParts[PART_TIRES]).append(';');
		
		data.save(buff.toString(), recordId);
	}
	
	public void startCollisionAnimation() {
	
		_ctrCollisionAnimation = COUNTER_COLLISION_FX;
	}

	public void startOutsideTime(int time) {
		
		_stoperRecovery.start(time);
	}

	/**
	 * Remembers where the car stood; think calls recover if it stays within range until the time
	 * runs out.
	 */
	public void startDeadlockTime(int time, Point2D point) {
		
		_pointDeadlock.setPoint(point);
		
		_checkDeadlock = true;
		_stoperDeadlock.start(time);
	}
	
	public void endOutsideTime() {
		
		_stoperRecovery.stop();
	}
	
	public void endDeadlockTime() {
		
		_checkDeadlock = false;
		_stoperDeadlock.stop();
	}
	
	/**
	 * Ustawia samochod w aktualnie ustawionym kaflu.
	 */
	public void recover() {
		
		endOutsideTime();
		endDeadlockTime();
		
		// Both timers stop first so think cannot trigger another recovery; the game gets the tile
		// last set by setActiveTile, which is null after disposeGraphics in race state.
		_game.recoverCar(this, _activeTile);
	}
	
	public void setActiveTile(Tile tile) {
		
		_activeTile = tile;
	}
	
	public Tile getActiveTile() {

		return _activeTile;
	}
	
	public void setStartVector(Vector2D v) {

		_vStartVector = v;
	}

	public Vector2D getStartVector() {

		return _vStartVector;
	}
	
	/**
	 * Marks the car as AI controlled: lower collision damage dealt, a higher cap on incoming
	 * damage, and incoming damage no longer halved.
	 */
	public void setDriver(AI driver) {
		
		_driver = driver;

		_collisionDamage = AI_COLLISION_DMG;
		_maxAllowedDamage = MAX_AI_ALLOWED_DMG;

		_cNum = 1;
		_cDiv = 1;
	}
	
	public AI getDriver() {
		
		return _driver;
	}
	
	public byte[] getDefaultParameters() {
		
		return _initParams;
	}

	public byte[] getParameters() {
		
		return _currParams;
	}
	
	public int[] getParts() {
		
		return _currParts;
	}
	
	/**
	 * Copies element by element; the length of carPercent bounds the copy, so newPercent must be
	 * at least as long.
	 */
	private void setPercent(byte[] carPercent, byte[] newPercent) {

		for (int i = 0; i < carPercent.length; i++) {

			carPercent[i] = newPercent[i];
		}
	}
	
	/**
	 * Sets one part level, then rebuilds every parameter from _initParams and all four installed
	 * parts. Example: armour 2 and engine 3 give resistance +20, speed +30, acceleration +5 and
	 * handling +10 over the initial values.
	 */
	public void install(int part, int level) {

		_currParts[part] = level;
		
		for (int i = 0; i < CAR_PARAMS; i++) {
			
			_currParams[i] = _initParams[i];
		}
		
		installArmor(_type, _currParts[PART_ARMOR]);
		installEngine(_type, _currParts[PART_ENGINE]);
		installTires(_type, _currParts[PART_TIRES]);
		installWeapon(_currParts[PART_WEAPON]);
		
		determineRealParams();
	}
	
	/**
	 * Adds one table row to the current parameters; callers must start from freshly copied initial
	 * values, as install does, or parts would add up twice.
	 */
	private void installPart(int level, byte[][] percents) {
		
		_currParams[PARAM_RESISTANCE] += percents[level][PARAM_RESISTANCE];
		_currParams[PARAM_FIREPOWER] += percents[level][PARAM_FIREPOWER];
		_currParams[PARAM_SPEED] += percents[level][PARAM_SPEED];
		_currParams[PARAM_ACCEL] += percents[level][PARAM_ACCEL];
		_currParams[PARAM_HANDLING] += percents[level][PARAM_HANDLING];
		_currParams[PARAM_SKID] += percents[level][PARAM_SKID];
	}
	
	private void installArmor(int type, int level) {

		switch(type) {
		
			case CAR_BOLID: {
				
				installPart(level, PERCENT_BOLID_ARMOR);
				break;
			}
			
			case CAR_BUGGY: {
				
				installPart(level, PERCENT_BUGGY_ARMOR);
				break;
			}
			
			case CAR_TAXIBUS: {
				
				installPart(level, PERCENT_TAXIBUS_ARMOR);
				break;
			}
		}
	}
	
	private void installEngine(int type, int level) {
		
		switch(type) {
		
			case CAR_BOLID: {
				
				installPart(level, PERCENT_BOLID_ENGINE);
				break;
			}
			
			case CAR_BUGGY: {
				
				installPart(level, PERCENT_BUGGY_ENGINE);
				break;
			}
			
			case CAR_TAXIBUS: {
				
				installPart(level, PERCENT_TAXIBUS_ENGINE);
				break;
			}
		}
	}
	
	private void installTires(int type, int level) {
		
		switch(type) {
		
			case CAR_BOLID: {
				
				installPart(level, PERCENT_BOLID_TIRES);
				break;
			}
			
			case CAR_BUGGY: {
				
				installPart(level, PERCENT_BUGGY_TIRES);
				break;
			}
			
			case CAR_TAXIBUS: {
				
				installPart(level, PERCENT_TAXIBUS_TIRES);
				break;
			}
		}
	}
	
	/**
	 * Adds the weapon row and attaches a new weapon object for levels 1 to 5; level 0 and unknown
	 * levels attach nothing.
	 */
	private void installWeapon(int level) {
		
		installPart(level, PERCENT_WEAPON);

		Weapon weapon = null;
		
		switch(level) {
		
			case 0:
				weapon = null;
				break;
				
			case 1:
				weapon = new Weapon(Weapon.WEAPON_PISTOL);
				break;

			case 2:
				weapon = new Weapon(Weapon.WEAPON_MACHINEGUN);
				break;

			case 3:
				weapon = new Weapon(Weapon.WEAPON_FIREGUN);
				break;

			case 4:
				weapon = new Weapon(Weapon.WEAPON_LAUNCHER);
				break;

			case 5:
				weapon = new Weapon(Weapon.WEAPON_LASER);
				break;
		}
		
		if (weapon != null) {
		
			attach(weapon);
		}
	}
	
	/**
	 * Example: speed 30, acceleration 5, handling 10, skid 15 give max speed 825, acceleration 37,
	 * handling 11 and a skid delta of 33. The skid accumulator restarts at 0.
	 */
	private void determineRealParams() {

		_dEnergy = (_currParams[PARAM_RESISTANCE] * MAX_PARAM_VALUE / 100) + DEFAULT_ENERGY;
		_dMaxSpeed = (_currParams[PARAM_SPEED] * DELTA_SPEED / 100) + DEFAULT_SPEED;
		_dAcceleration = (_currParams[PARAM_ACCEL] * DELTA_ACCELERATION / 100) + DEFAULT_ACCELERATION;
		_dHandling = (_currParams[PARAM_HANDLING] * DELTA_HANDLING / 100) + DEFAULT_HANDLING;
		_deltaSkid = (_currParams[PARAM_SKID] * DELTA_SKID / 100);
		_accSkid = 0;
	}

	private int _accSkid;
	
	/**
	 * Adds the delta to the accumulator, returns the full sum plus 220, and keeps only the
	 * remainder mod 64. With delta 66: first call returns 286 and keeps 2, next returns 288 and
	 * keeps 4.
	 */
	private int determineRealSkid(int deltaSkid) {

		_accSkid += deltaSkid;
		
		int value = _accSkid;
		
		_accSkid = _accSkid % 64;
		
		int skid = value + DEFAULT_SKID;
		
		return skid;
	}
	
	public void enableWeapon(boolean v) {
		
		_enabledWeapon = v;
	}
	
	
	/**
	 * Shows the power-up and records it, then applies it by type; a turbo extends a running turbo,
	 * while shield, weapon and slow replace a running one of their kind.
	 */
	public void startEffect(PowerUp pu) {

		pu.showEffect();
		_powerups.addElement(pu);

		switch (pu.getType()) {

			// turbo
			case PowerUp.POWERUP_TURBO: {

				if (_stoperTurbo.isTicking()) {

					// A running turbo is only lengthened; its modifier is not added a second time.
					_stoperTurbo.addTime(pu.getTime());
				} else {

					startTurboEff(pu);
					_puTurbo = pu;
				}

				break;
			}
			
			// shield
			case PowerUp.POWERUP_SHIELD: {

				if (_stoperShield.isTicking()) {

					stopShieldEff(_puShield);
				}

				startShieldEff(pu);
				_puShield = pu;
				break;
			}
			
			// repair
			case PowerUp.POWERUP_REPAIR: {

				startRepairEff(pu);
				break;
			}
			
			// weapon
			case PowerUp.POWERUP_WEAPON: {
				
				// Without a weapon the boost is skipped, but the power-up stays in _powerups for
				// its visual effect.
				if (hasWeapon()) {

					if (_stoperWeapon.isTicking()) {

						stopWeaponEff(_puWeapon);
					}

					startWeaponEff(pu);
					_puWeapon = pu;
				}

				break;
			}
			
			// slow
			case PowerUp.POWERUP_SLOW: {

				if (_stoperSlow.isTicking()) {

					stopSlowEff(_puSlow, true);
				}

				startSlowEff(pu);
				_puSlow = pu;
				break;
			}
		}
	}
	
	/**
	 * The power-up itself is the Affecting added to the modifier list.
	 */
	private void startTurboEff(PowerUp pu) {

		_stoperTurbo.start(pu.getTime());
		addAffecting(pu);
		_isTurboOn = true;
	}
	
	private void startShieldEff(PowerUp pu) {

		_stoperShield.start(pu.getTime());
		_boostShieldPercent = pu.getEffect();
	}
	
	/**
	 * A slow suspends the speedup modifier; stopSlowEff puts it back.
	 */
	private void startSlowEff(PowerUp pu) {

		_stoperSlow.start(pu.getTime());
		
		if (_affSpeedup != null) {

			removeAffecting(_affSpeedup);
		}
		
		addAffecting(pu);
	}
	
	/**
	 * Example: _dEnergy 200, energy 120 and a 50 percent repair give 220, capped at 200;
	 * checkEnergy then updates the smoke level.
	 */
	private void startRepairEff(PowerUp pu) {

		int percent = pu.getEffect();

		_energy += (_dEnergy * percent) / 100;
		_energy = Math.min(_energy, _dEnergy);
		checkEnergy(_energy, _smokeLevel);
	}
	
	/**
	 * Requires a weapon; startEffect checks hasWeapon before calling this.
	 */
	private void startWeaponEff(PowerUp pu) {
		
		_stoperWeapon.start(pu.getTime());
		
		int percent = pu.getEffect();
		_weapon.boost(percent);
	}
	
	/**
	 * Removes the stored turbo's modifier and drops the given power-up from the drawn list.
	 */
	private void stopTurboEff(PowerUp pu) {
		
		_isTurboOn = false;
		removeAffecting(_puTurbo);
		
		_powerups.removeElement(pu);

		_puTurbo = null;
	}

	private void stopShieldEff(PowerUp pu) {
		
		_boostShieldPercent = 0;

		_powerups.removeElement(pu);
		_puShield = null;
	}

	private void stopWeaponEff(PowerUp pu) {
		
		_weapon.boost(0);
		_powerups.removeElement(pu);
		_puWeapon = null;
	}

	/**
	 * The speedup modifier comes back only if one is remembered.
	 */
	private void stopSlowEff(PowerUp pu, boolean forced) {
		
		removeAffecting(_puSlow);
		
		_powerups.removeElement(pu);
		_puSlow = null;
		
		if (_affSpeedup != null) {
		
			addAffecting(_affSpeedup);
		}
	}
	
	// Obstructive
	public int getID() {
		
		return Shape.SHAPE_OOBB;
	}

	// Obstructive
	public int getEID() {
	
		return Elementary.ELEMENT_CAR;
	}

	// Obstructive, Elementary
	public byte getOID() {
		
		return _oid;
	}
	
	// Elementary
	public int getType() {
		
		return _type;
	}
	
	/**
	 * Picks a transform per 90-degree quarter and a frame counting down in 5-degree steps.
	 * Example: 135 degrees gives quarter 1 and frame 17 - 45 / 5 = 8; 0 gives frame 17 and 89
	 * gives frame 0. The angle must be non-negative.
	 */
	private int[] getSpriteParams(int carAngle) {
		
		int area = (carAngle % 360) / 90;

		// transformacja sprite'a zalezna od cwiartki kata
		switch(area) {
		
			case 0: {
				
				data[0] = 0;
				break;
			}
			
			case 1: {
				
				data[0] = 6;
				break;
			}
			
			case 2: {
				
				data[0] = 3;
				break;
			}
			
			case 3: {
				
				data[0] = 5;
				break;
			}
		}
		
		int frame = (SPRITE_FRAMES-1) - ((carAngle % 90) / SPRITE_ANGLE_FRAME);
		
		
		data[1] = frame;

		return data;
	}

	/**
	 * Every change to the modifier list recomputes the moment figures at once.
	 */
	public void addAffecting(Affecting a) {
		
		_affecting.addElement(a);
		determineMomentParams();
	}
	
	public void removeAffecting(Affecting a) {

		_affecting.removeElement(a);
		determineMomentParams();
	}
	
	/**
	 * a1 may be null; a2 is added even if already present.
	 */
	public void swapAffecting(Affecting a1, Affecting a2) {

		if (a1 != null) {

			_affecting.removeElement(a1);
		}
		
		_affecting.addElement(a2);
		determineMomentParams();
	}
	
	/**
	 * Starts from the default figures and passes them through each modifier in order, each seeing
	 * the previous result. Only speed, acceleration and friction are kept. Example: a speedup of
	 * 50 percent turns max speed 600 into 900.
	 */
	private void determineMomentParams() {
		
		params[0] = _dMaxSpeed;
		params[1] = _dAcceleration;
		params[2] = _dFriction;
		params[3] = _dHandling;
		params[4] = _dSkid;
		
		int size = _affecting.size();
		
		for (int i = 0; i < size; i++) {
			
			Affecting aff = (Affecting) _affecting.elementAt(i);
			
			int[] result = aff.contact(params[0], params[1], params[2], params[3]);
			
			params[0] = result[0];
			params[1] = result[1];
			params[2] = result[2];
			params[3] = result[3];
		}

		_mMaxSpeed = params[0]; 
		_mAcceleration = params[1];
		_mFriction = params[2];
	}

	/*
	 * Zastanowic sie nad redukcja ilosci operacji dzielenia przesunieciami bitowymi itp.
	 */
	public void setFriction(int friction) {		

		// The value is kept in _memFriction so thinkPost can restore it after a slow(int) raised
		// the friction.
		_dFriction = (friction << 6) / 16;
		_memFriction = _dFriction;		
	}

	private int _memFriction;
	private int _memMaxSpeed;
	
	public void setLastCollidingObject(Elementary object, long time) {
		
		_lastCollidingObject = object;
		_lastCollisionTime = time;
	}
	
	public Elementary getLastCollidingObject() {
		
		return _lastCollidingObject;
	}
	
	public long getTimeOfLastCollision() {
		
		return _lastCollisionTime;
	}
	
	
	/**
	 * Resets friction to its default before recomputing the moment figures.
	 */
	public void speedup() {

		setFriction(1);
		determineMomentParams();
	}

	/**
	 * Adds the speedup modifier only when no slow power-up is active; otherwise it is only
	 * remembered for later.
	 */
	public void speedup(int accelPercent, int speedPercent) {
		
		_affSpeedupInst.init(speedPercent, accelPercent, 0);
		
		Affecting a = _affSpeedupInst;
			
		_affSpeedup = a;
		
		if (_puSlow == null) {
			
			addAffecting(a);
		}
	}
	
	/**
	 * Sets default friction from acceleration: acceleration 36 and percent 60 give 36 * 160 / 100
	 * = 57, which exceeds acceleration, so thinkPost slows the car.
	 */
	public void slow(int percent) {

		_dFriction = ((_dAcceleration * (percent + 100)) / 100);
		
		// At 100 percent the car stops at once: speeds, velocity and front tire are zeroed.
		if (percent == 100) {
			
			setSpeed(0);
			setSpeedF(0);
			setVelocity(0);
			_tires[0].setNeutral();
			_normAngle = false;			
		}

		determineMomentParams();
	}
	
	/**
	 * A positive friction percent puts the modifier into slow mode; a zero one makes it a speedup.
	 */
	public void slow(int frictionPercent, int speedPercent) {

		_affSlowInst.init(speedPercent, 0, frictionPercent);
		
		Affecting a = _affSlowInst;

		_affSlow = a;
		
		addAffecting(a);
	}
	
	// disable both speedup and slow down
	public void restore() {
		
		if (_affSlow != null) {
			
			removeAffecting(_affSlow);
			_affSlow = null;
		}
		if (_affSpeedup != null) {
			
			removeAffecting(_affSpeedup);
			_affSpeedup = null;
		}
		
	}
	
	/**
	 * Begins driving with default friction.
	 */
	public void start() {

		_state = STATE_DRIVE;
		speedup();
	}

	/**
	 * A speed percent of 0 makes max speed 0 and friction 130 percent of acceleration, so the car
	 * coasts to a stop.
	 */
	public void finish() {
		
		_finish = true;
		
		slow(30, 0);
	}

	private Vector2D _direction;
	
	private long _dirLen;

	public int getDeflection() {
		
		// Front tire angle; positive means turning left and negative turning right, as the two
		// checks below use.
		return _tires[0].getAngle(); 
	}
	
	public boolean isTurningLeft() {
		
		return _tires[0].getAngle() > 0; 
	}
	
	public boolean isTurningRight() {
		
		return _tires[0].getAngle() < 0; 
	}
	
	// Obstructive
	public boolean isVisible() {

		return _visible;
	}

	public boolean isWaiting() {

		return _state == STATE_WAIT;
	}
	
	public boolean isDriving() {
		
		return _state == STATE_DRIVE;
	}
	
	public boolean isExploding() {
		
		return _state == STATE_EXPLODE;
	}
	
	// Obstructive, Destructive
	public boolean isDestroyed() {
		
		return _state == STATE_DESTROYED;
	}
	
	public boolean isFinished() {

		return _finish;
	}

	public boolean isSmoking() {

		// True for one frame per cycle: with smoke speed 7 the counter runs 7 down to 0, then
		// restarts, so once every 8 think calls.
		return _smokeLevel > 0 && _smokeCounter == 0;
	}
	
	public boolean isWithin(int left, int top, int right, int bottom) {

		Point2D center = getCenter();
		
		// Tests only the center point against the rectangle, not the whole box.
		return engineOOBB.testWithin(center.getX(), center.getY(), left, top, right, bottom);
	}
	
	public boolean isRecoveryWithin(int left, int top, int right, int bottom) {
		
		Point2D center = _recoveryBox.getCenter();
		
		return engineOOBB.testWithin(center.getX(), center.getY(), left, top, right, bottom);
	}

	public boolean isToShowCollisionFX() {

		// Example: default max speed 600 needs at least 450 and no running collision counter.
		return getSpeed() >= (getDefaultMaxSpeed() * 3) / 4 && _ctrCollisionAnimation == 0;
	}

	public boolean isOffScreen() {
		
		return _offscreen;
	}

	public boolean isCameraVisible() {
		
		return _camvisible;
	}

	/**
	 * Wraps into 0..359: 350 + 20 gives 10, and 10 - 30 gives -20, returned as 340.
	 */
	private int changeAngle(int initial, int delta) {

		int total = initial + delta;
		int n = total % 360;
		
		return n < 0 ? 360 - Engine.abs(n) : n;
	}

	/**
	 * Each corner offset gets the absolute angle through rotate_T.
	 */
	private void rotateTo(int angle) {
		
		_vectors[0].rotate_T(angle);
		_vectors[1].rotate_T(angle);
		_vectors[2].rotate_T(angle);
		_vectors[3].rotate_T(angle);
	}

	/**
	 * Turning cancels any running return to neutral.
	 */
	public void turnLeft(int angle) {
		
		_normAngle = false;
		_turn = TURN_LEFT;
		
		turnTiresLeft(angle);
	}

	public void turnRight(int angle) {

		_normAngle = false;
		_turn = TURN_RIGHT;
		
		turnTiresRight(angle);
	}

	private void turnTiresLeft(int angle) {
		
		_tires[0].turnLeft(angle);
		_tires[3].turnLeft(angle);
	}
	
	private void turnTiresRight(int angle) {
		
		_tires[0].turnRight(angle);
		_tires[3].turnRight(angle);
	}

	/**
	 * Only requests the return to neutral; thinkPre does the turning.
	 */
	public void turnZero(int angle) {

		_normAngle = true;
	}

	/**
	 * Sets sprite transform and frame from the car angle, and rotates the weapon offset in
	 * 5-degree steps.
	 */
	private void updateCarOrientation(int angle) {
		
		if (hasWeapon()) {
			
			// The angle is snapped down to a multiple of 5, e.g. 47 becomes 45.
			_vWeapon.rotate_T((_carAngle / SPRITE_ANGLE_FRAME) * SPRITE_ANGLE_FRAME);
		}
		
		int[] spriteinfo = getSpriteParams(_carAngle);
		_image.setTransform(spriteinfo[0]);
		_image.setFrame(spriteinfo[1]);

		if (hasWeapon() && _enabledWeapon) {
			
			_weapon.setSpriteInfo(spriteinfo);
		}
	}

	public void setVelocity(Vector2D v) {
	}

	/**
	 * Rotates the reference direction to the velocity angle and scales it by speed / _dirLen,
	 * giving a vector about speed units long.
	 */
	public void setVelocity(int speed) {
		
		_velocity = _direction.rotate(_velAngle).mul_T(speed).div_T(_dirLen);
	}
	
	/**
	 * Length of the velocity scaled by a fraction, or 0 for a zero velocity.
	 */
	public int getVLen(Fraction f) {
		
		return _velocity.isZero() 
				? 0 
				: (int) _tmpVector.setVector(_velocity).mul_T(f.numerator).div_T(f.denominator).len();
	}
	
	public void setSpeed(int speed) {
		
		_speed = speed;
	}
	
	public void setSpeedF(int speed) {

		_speedF = speed;
	}

	public void setAngle(int angle) {
		
		_velAngle = angle;
	}

	/**
	 * Angle step grows with speed: at full default speed it equals the tire angle. Needs a
	 * non-zero _dMaxSpeed, so determineRealParams must have run.
	 */
	private int getCarAngleStep(int tireAngle) {

		return (_speed * tireAngle) / _dMaxSpeed;
	}

	private int getForceAngleStep(int diffAngle) {
		
		// Always a step of 10 toward the difference, or 0 when there is none.
		return Engine.sgn(diffAngle) * 10;
	}
	
	/**
	 * Turns the velocity toward the heading by at most skid >> 6 degrees. With _dSkid 286 the
	 * limit is 4: a difference of 30 gives 4, one of -2 gives -2.
	 */
	private int getVelocityAngleStep(int diffAngle) {

		int skid = (_dSkid >> 6);
		
		return Engine.sgn(diffAngle) * Math.min(Engine.abs(diffAngle), skid);
	}

	/**
	 * Extra friction from slip: Engine.sin is given the difference capped at 90 and a twelfth of
	 * the moment max speed, e.g. 600 gives 50.
	 */
	private int getFriction(int diffAngle) {
		
		int value = _mMaxSpeed / 12;
		int angle = Math.min(90, diffAngle); 
		
		return Engine.sin(angle, value);
	}
	
	private int getRotationForce(int diffAngle) {
		
		int sign = 0;
		
		if (diffAngle < 0) {
			
			sign = -1;
		}
		else {

			sign = 1;
		}

		// No force below 45 degrees of difference; above it the excess, capped at 90, goes to
		// Engine.sin, signed like the difference.
		int angle = Engine.abs(diffAngle) - 45;
		
		return angle < 0 ? 0 : Engine.sin(Math.min(angle, 90), 10) * sign;
	}
	
	public int getSpin() {
		
		return _spin;
	}

	public void spin(int spinAngle) {

		_spin = spinAngle;
	}

	private boolean isInRange(Point2D a, Point2D b, long range2) {
		
		// Compares squared distances, so range2 must be squared as well.
		long dist2 = a.dist2(b);
		return dist2 <= range2;
	}

	// Obstructive, Destructive.
	public void think() {

		// Per-frame housekeeping: orientation, weapon, explosion, effect timers, recovery and
		// deadlock checks, marks, smoke and collision counter.
		updateCarOrientation(_carAngle);

		if (hasWeapon() && _enabledWeapon) {

			_weapon.think();
		}

		if (isExploding()) {
			
			_explosion.think();
			
			// The car sprite hides part-way through the explosion, and the state becomes destroyed
			// once the effect ends.
			if (_visible && _explosion.getFrame() > 4) {

				_visible = false;
			}
			
			if (!_explosion.isActive()) {
			
				_state = STATE_DESTROYED;
			}
		}

		// ### turbo
		if (_stoperTurbo.isTicking() && !_stoperTurbo.tick()) {

			// tick is called only on a running timer; false means the time ran out in this frame.
			stopTurboEff(_puTurbo);
		}
		
		// ### shield
		if (_stoperShield.isTicking() && !_stoperShield.tick()) {

			stopShieldEff(_puShield);
		}

		// ### slow
		if (_stoperSlow.isTicking() && !_stoperSlow.tick()) {

			stopSlowEff(_puSlow, false);
		}
		
		// ### weapon
		if (_stoperWeapon.isTicking() && !_stoperWeapon.tick()) {

			stopWeaponEff(_puWeapon);
		}
		
		// ### recovery time
		if (_stoperRecovery.isTicking() && !_stoperRecovery.tick()) {

			// An expired outside time puts the car back on its active tile.
			recover();
		}
		
		if (_isTurboOn) {

			// While turbo is on, the stored turbo power-up advances its effect.
			_puTurbo.thinkTurboEffect();
		}
		
		
		// ### deadlock check
		// wynika ze obiekty nie moga stac w miejscu dluzej niz dane
		// lub wyjezdzaja z okreslonego zasiegu
		if (_checkDeadlock) {

			// Moving out of the range of 640 ends the check; staying in range until the timer runs
			// out triggers a recovery.
			if (!isInRange(_pointDeadlock, getCenter(), SHR2)) {

				endDeadlockTime();
			}
			else
			
			if (!_stoperDeadlock.tick()) {
				
				recover();
			}
		}

		// markers' duty
		for (int i = 0; i < _marks.size(); i++) {

			Destructive d = (Destructive) _marks.elementAt(i);
			
			d.think();
			
			if (d.isWasted()) {

				// The index steps back after removal so the next mark is not skipped.
				d.deinit();
				_marks.removeElement(d);
				i--;
			}
		}

		// ### smoking
		if (_smokeLevel > NO_SMOKE) {

			// The counter wraps to the smoke speed after passing zero, giving one smoking frame
			// per cycle.
			_smokeCounter--;
			
			if (_smokeCounter < 0) {
				
				_smokeCounter = _smokeSpeed;
			}			
		}
		
		if (_ctrCollisionAnimation > 0) {

			_ctrCollisionAnimation--;
		}
	}

	/**
	 * Advances each power-up's visual effect and drops finished ones, stepping the index back
	 * after a removal.
	 */
	public void thinkPowerups() {

		for (int i = 0; i < _powerups.size(); i++) {

			PowerUp pu = (PowerUp) _powerups.elementAt(i);
			pu.thinkEffect();

			if (pu.isEffectFinished()) {

				_powerups.removeElementAt(i);
				i--;
			}
		}
	}
	
	/**
	 * Prepares the frame's rotation: updates skid, steers tires back to neutral if asked, decays
	 * spin, and stores the angular step.
	 */
	public void thinkPre() {
		
		_dSkid = determineRealSkid(_deltaSkid);

		// ustawienia kolowe (neutralizacja)
		int deflection = _tires[0].getAngle();
		
		if (_normAngle) {
			
			if (deflection < 0) {
	
				// Steps the tires toward zero by handling; crossing zero snaps the front tire to
				// neutral and ends the return.
				turnTiresLeft(_dHandling);
				
				if (_tires[0].getAngle() > 0) {
	
					_tires[0].setNeutral();
					_normAngle = false;
				}
			}
			else
			if (deflection > 0) {

				turnTiresRight(_dHandling);
				
				if (_tires[0].getAngle() < 0) {
	
					_tires[0].setNeutral();
					_normAngle = false;
				}
			}
			else {

				_normAngle = false;
			}
		}

		// spin
		int sas = _spin;
		
		// Spin decays toward zero by 2 per frame: 5 becomes 3, 1, then 0.
		if (_spin != 0) {

			if (_spin < 0) {

				_spin += 2;

				if (_spin > 0) {

					_spin = 0;
				}
			}
			else {

				_spin -= 2;

				if (_spin < 0) {

					_spin = 0;
				}
			}
		}

		// obliczenie wypadkowego wplywu katow na samochod
		int cas = getTireInfluence(deflection);
		// The angular step uses the spin before this frame's decay.
		_angSpeed = sas + cas;
	}
	
	/**
	 * Tire effect on rotation, grown slightly for large deflections. Example: deflection 20 gives
	 * bonus 4, then 32 * 20 / 100 = 6, which getCarAngleStep scales by speed.
	 */
	public int getTireInfluence(int deflection) {

		int bonus = Engine.abs(deflection) / 5;
		int cas = getCarAngleStep((28 + bonus) * deflection / 100);

		return cas;
	}
	
	/**
	 * Updates skid sound, velocity angle and speed from the slip between heading and travel, then
	 * runs think.
	 */
	public void thinkPost() {

		int diff = Engine.diff(_carAngle, _velAngle);
		

		// Skid sound needs a visible car, no hit this frame, speed of at least 480, slip of at
		// least 50 degrees and an expired break.
		if (isCameraVisible() 
			&& fireSkidFXFlag
			&& _speed >= 480 
			&& Engine.abs(diff) >= 50
			&& fireSkidFXCounter == 0) {
					
			if (GameLogic.getSFXPlayer().isEnabled()) {
				
				GameLogic.getSFXPlayer().play(12);
			}
			
			fireSkidFXCounter = SFX_SKID_BREAK;
		}
		
		if (fireSkidFXCounter > 0) {
			
			fireSkidFXCounter--;
		}
		
		fireSkidFXFlag = true;
		
		// angular step
		int vas = getVelocityAngleStep(diff);
		// The velocity angle follows the heading at most the skid limit per frame, leaving the
		// slip that makes the car drift.
		_velAngle = changeAngle(_velAngle, vas);

		// speed
		int f = _mFriction + getFriction(Engine.abs(diff));
		// When friction exceeds acceleration (slow or braking) speed may sit above the moment
		// maximum and only falls. Otherwise it is clamped to 0..max: speed 590, acceleration 36,
		// friction 4 and max 600 give 600.
		if (_mFriction > _mAcceleration) {
			
			
			_speed = Math.max(0, _speed + _mAcceleration - f);
			if (_speed <= _mMaxSpeed) {

				// Once speed is down to the moment maximum, the friction remembered by setFriction
				// replaces the raised one.
				_dFriction = _memFriction;
				_mFriction = _dFriction;
			}
		}
		else {
			
			_speed = Math.min(_mMaxSpeed, Math.max(0, _speed + _mAcceleration - f));
		}
		
		// to straight velocity vector heading
		if (_speed == 0) {

		
			// A stopped car snaps its velocity angle by the full difference at once instead of the
			// skid-limited step.
			int diff2 = Engine.diff(_carAngle, _velAngle);
			
			_velAngle = changeAngle(_velAngle, diff2);
		}
		
		think();
	}

	/**
	 * Corners of the unrotated box at the current center.
	 */
	private void updateBaseBox() {
		
		_basePoints[0].setPoint(_center).add_T(_baseVectors[0]);
		_basePoints[1].setPoint(_center).add_T(_baseVectors[1]);
		_basePoints[2].setPoint(_center).add_T(_baseVectors[2]);
		_basePoints[3].setPoint(_center).add_T(_baseVectors[3]);
	}
	
	/**
	 * Corners of the rotated box at the current center.
	 */
	private void updateCurrBox() {

		_currPoints[0].setPoint(_center).add_T(_vectors[0]);
		_currPoints[1].setPoint(_center).add_T(_vectors[1]);
		_currPoints[2].setPoint(_center).add_T(_vectors[2]);
		_currPoints[3].setPoint(_center).add_T(_vectors[3]);

		//wyznaczenie katów obiektu
		_dir.setVector(_currPoints[1], _currPoints[0]);		
	}

	/**
	 * Builds a box around the center moved by half the velocity, padded by half the velocity size
	 * and the radius. Example: velocity (100, -60) and radius 25 give center + (50, -30) with 75
	 * and 55 of padding on x and y.
	 */
	public void updateFraming() {

		_tmpVector.setVector(_velocity).div_T(2);
		_tmpPoint.setPoint(_center).add_T(_tmpVector);
		
		long halfDiagonal = getHalfDiagonal();
		Point2D min = _dynamicFraming[0];
		Point2D max = _dynamicFraming[1];
		
		min.setPoint(_tmpPoint);
		max.setPoint(_tmpPoint);
		
		long vx = Engine.abs(_tmpVector.x);
		long vy = Engine.abs(_tmpVector.y);
		
		long ox = vx + halfDiagonal;
		long oy = vy + halfDiagonal;
		
		min.x -= ox; 
		min.y -= oy;
		max.x += ox;
		max.y += oy;
	}	
	
	/**
	 * Turns the heading by a relative amount and re-rotates the corners; the base box and framing
	 * are left as they are.
	 */
	public void rotate(int rotAngle) {

		_carAngle = changeAngle(_carAngle, rotAngle);

		rotateTo(_carAngle);
		updateCurrBox();
	}
	
	/**
	 * Snapshots position, heading and boxes; speed, velocity and velocity angle are not included.
	 */
	public void saveState() {

		_buffCenter.setPoint(_center);
		
		_buffCarAngle = _carAngle;

		_buffDir.setVector(_dir);
		
		_buffVectors[0].setVector(_vectors[0]);
		_buffVectors[1].setVector(_vectors[1]);
		_buffVectors[2].setVector(_vectors[2]);
		_buffVectors[3].setVector(_vectors[3]);
		
		_buffCurrPoints[0].setPoint(_currPoints[0]);
		_buffCurrPoints[1].setPoint(_currPoints[1]);
		_buffCurrPoints[2].setPoint(_currPoints[2]);
		_buffCurrPoints[3].setPoint(_currPoints[3]);
		
		_buffDynamicFraming[0].setPoint(_dynamicFraming[0]);
		_buffDynamicFraming[1].setPoint(_dynamicFraming[1]);
	}
	
	/**
	 * Copies back the snapshot from saveState.
	 */
	public void loadState() {

		_center.setPoint(_buffCenter);
		
		_carAngle = _buffCarAngle;

		_dir.setVector(_buffDir);

		_vectors[0].setVector(_buffVectors[0]);
		_vectors[1].setVector(_buffVectors[1]);
		_vectors[2].setVector(_buffVectors[2]);
		_vectors[3].setVector(_buffVectors[3]);

		_currPoints[0].setPoint(_buffCurrPoints[0]);
		_currPoints[1].setPoint(_buffCurrPoints[1]);
		_currPoints[2].setPoint(_buffCurrPoints[2]);
		_currPoints[3].setPoint(_buffCurrPoints[3]);
		
		_dynamicFraming[0].setPoint(_buffDynamicFraming[0]);
		_dynamicFraming[1].setPoint(_buffDynamicFraming[1]);
	}

	/**
	 * Adds one frame's velocity to the center and rebuilds both boxes; the framing box needs a
	 * separate updateFraming call.
	 */
	public void move() {
		
		_center.add_T(_velocity);

		if (hasWeapon()) {

			_pwc = _center;
		}
		
		updateBaseBox();
		updateCurrBox();
	}

	public void setCenter(Point2D center) {
		
		_center.setPoint(center);

		updateBaseBox();
		updateCurrBox();
	}
	
	/**
	 * Zwraca wspolrzedne srodka geometrycznego obiektu.
	 */
	public Point2D getCenter() {

		return _center;
	}

	/**
	 * Zwraca wymiary obiektu.
	 */
	public Vector2D getDimension() {
		
		return _dimension; 
	}
	
	/**
	 * True gives the rotated corners, false the unrotated ones.
	 */
	public Point2D[] getVertices(boolean currentAngle) {
		
		return currentAngle ? _currPoints : _basePoints; 
	}

	/**
	 * Returns the box from updateFraming; both values of the flag give the same array.
	 */
	public Point2D[] getFraming(boolean dynamic) {

		return _dynamicFraming;
	}
	
	public Vector2D getVelocity() {

		return _velocity;
	}
	
	public int getElasticity() {

		return _elasticity;
	}

	public long getHalfDiagonal() {
		
		return _radius;
	}
	
	public Vector2D getDirection() {

		return _dir;
	}

	
	/**
	 * Effective inertia rises as speed falls: at speed 0 it is 1.5 times the base, at default max
	 * speed exactly the base. Example: base 96000 at half speed gives 120000.
	 */
	public long getInertia() {
	
		long param = ((getDefaultMaxSpeed() - getSpeed()) * _inertia) / getDefaultMaxSpeed(); 
		long value = _inertia + param/2;
		
		return value;
	}

	public int getAngSpeed() {
		
		return _angSpeed;
	}

	public int getSpeed() {

		return _speed;
	}
	
	public int getSpeedF() {
		
		return _speedF;
	}
	
	public int getEnergyPercent(){
		
		// Energy can drop below zero before the explosion, giving a negative percent.
		return _energy * 100 / _dEnergy;
	}
	
	public int getDefaultMaxSpeed() {
		
		return _dMaxSpeed;
	}

	public int getDefaultAcceleration() {
		
		return _dAcceleration;
	}

	public int getDefaultFriction() {
		
		return _dFriction;
	}

	public int getDefaultHandling() {
		
		return _dHandling;
	}

	public int getDefaultSkid() {
		
		return _dSkid;
	}
	
	public int getMomentMaxSpeed() {
		
		return _mMaxSpeed;
	}

	public int getMomentAcceleration() {
		
		return _mAcceleration;
	}

	public int getMomentFriction() {
		
		return _mFriction;
	}
	
	public int getMass() {

		return _mass;
	}
	
	public int getAngle() {
		
		return _velAngle;  // od 0 do 360
	}

	public int getDirAngle() {
		
		return _carAngle;  // od 0 do 360
	}

	public int getTireAngle() {

		return _tires[0].getAngle();
	}

	public void insertOn(Grid grid) {
	}
	
	/**
	 * Grid nodes overlapped by the framing box.
	 */
	public Vector getOccupied(Grid grid) {

		Point2D[] minmax = getFraming(true);
		Vector nodes = grid.getRNodes(minmax[0].getX(), minmax[0].getY(), minmax[1].getX(), minmax[1].getY(), true);
		
		return nodes;
	}
	
	/*
	 * Zwraca wektor celowania o dlugosci zasiegu broni.
	 */
	public Vector2D getAimVector() {
		
		_ruAim.setVector(getDirection());
		// Scales the facing vector by range / _dirLen; requires a weapon.
		return _ruAim.mul_T(_weapon.getRange()).div_T(_dirLen);
	}

	/*
	 * Zwraca prawde jesli samochod ma uzbrojenie.
	 */
	public boolean hasWeapon() {
		
		return _weapon != null;
	}

	public boolean hasAmmo() {
		
		// Requires a weapon; check hasWeapon first.
		return _weapon.hasAmmo();
	}
	
	public boolean hasReloaded() {

		return _weapon.hasReloaded();
	}
	
	public Weapon getWeapon() {
		
		return _weapon;
	}
	
	/**
	 * Sets the weapon and its offset vector, snapped to the current heading in 5-degree steps.
	 */
	public void attach(Weapon weapon) {
		
		_weapon = weapon;
		
		_vWeapon = new Vector2D(512L, 0L);
		_vWeapon.base();
		_vWeapon = _vWeapon.rotate((_carAngle / SPRITE_ANGLE_FRAME) * SPRITE_ANGLE_FRAME);

		_pwc = _center;
	}
	
	/**
	 * All four conditions are needed; shoot itself checks none of them.
	 */
	public boolean canShoot() {
		
		return hasWeapon() && _enabledWeapon && _weapon.hasAmmo() && _weapon.hasReloaded();
	}

	public boolean canAutoShoot() {

		return hasWeapon() && _enabledWeapon && _weapon.isFinishMode();
	}
	
	public Destructive shoot() {
		
		return _weapon.shoot(_pwc, getDirection(), this);
	}
	
	/**
	 * Explodes once at zero or below (the exploding check prevents a second one); otherwise picks
	 * the smoke level from the thresholds, clearing smoke above 80.
	 */
	private void checkEnergy(int energy, int smokeLevel) {

		if (energy <= 0 && !isExploding()) {

			smoke(NO_SMOKE);
			explode();
		} else {

			if (energy <= ENERGY_LOW) {

				smoke(SMOKE_LEVEL_3);
			}
			else
			if (energy <= ENERGY_MEDIUM) {
				
				smoke(SMOKE_LEVEL_2);
			}
			else {

				if (smokeLevel > NO_SMOKE) {
					
					smoke(NO_SMOKE);
				}
			}
		}
	}
	
	public int getDamage() {

		return _collisionDamage;
	}
	
	/**
	 * Collision damage. Non-full damage is scaled and capped: for the player 30 becomes 15, then
	 * 10. Ignored once finished; always returns false.
	 */
	public boolean hit(int damage, boolean full) {

		if (!isFinished()) {
		
			if (!full) {
				
				damage = (_cNum * damage / _cDiv);

				damage = Math.min(damage, _maxAllowedDamage);
			}
		
			fireSkidFXFlag = false;
			
			doDamage(damage);
			
			if (!_checkDeadlock) {

				// A hit starts a 3000 deadlock timer at the current center unless one is already
				// running.
				startDeadlockTime(3000, getCenter());
			}
		}
		
		return false;
	}

	public void hit(Obstructive o) {
	}
	
	
	/**
	 * A projectile hit on a visible car: keeps the projectile as a mark, spins the car from the
	 * impact point, then applies damage by shooter and target.
	 */
	public void hit(Destructive touchee, Point2D point) {
		
		if (isVisible()) {

			_marks.addElement(touchee);
			
			touchee.destroy(point);
			touchee.destroy(new Vector2D(getCenter(), point), _carAngle);
			
			// Spin is computed with 1.5 times the effective inertia.
			int spin = engineOOBB.inelasticSpin(getCenter(), getDirection(), (getInertia() * 3) / 2, point);
			spin(spin);

			if (!isFinished()) {
			
				boolean thisAI = getDriver() != null ? true : false;
				boolean bulletAI = touchee.getParent().getDriver() != null ? true : false;
				int damage = touchee.getDamage();
				
				// AI bullets on AI cars deal a quarter while energy is above 50, otherwise
				// nothing; AI bullets on the player deal half; player bullets deal full damage.
				if (bulletAI && thisAI) {
					// pocisk AI trafiajacy samochod AI zadaje mniejsze obrazenia
					
					damage = _energy > 50 ? damage / 4 : 0;
				}
				else
				
				if (bulletAI && !thisAI) {

					damage = damage / 2;
				}
				
				doDamage(damage);
			}
		}
	}

	/**
	 * Zadaje obrazenia na konstrukcji obiektu.
	 * @param damage
	 */
	private void doDamage(int damage) {

		// The shield removes its percent first: shield 40 turns 10 damage into 6.
		damage = ((100 - _boostShieldPercent) * damage) / 100;
		_energy -= damage;
		checkEnergy(_energy, _smokeLevel);
	}
	
	/**
	 * Enters the exploding state, starts the explosion effect, stops the deadlock check and slows
	 * the car.
	 */
	public void explode() {
		
		_state = STATE_EXPLODE;
		
		_explosion = new FX(GameLogic.loadSprite(Resources.EXLPO), 1, 1);
		_explosion.activate();
		
		endDeadlockTime();
		
		// Friction becomes 160 percent of acceleration, so the car slows to a stop while burning.
		slow(60);
		
		if (GameLogic.getSFXPlayer().isEnabled()) {
			
			GameLogic.getSFXPlayer().play(5);
		}
	}
	
	/**
	 * Changes the smoke interval only when the level changes, restarting the counter; repeated
	 * calls with the same level keep the running cycle.
	 */
	private void smoke(int level) {

		if (_smokeLevel != level) {
	
			switch(level) {
			
				case NO_SMOKE: {
					
					_smokeSpeed = 0;
					break;
				}
				
				case SMOKE_LEVEL_1: {
					
					_smokeSpeed = 18;
					break;
				}
				
				case SMOKE_LEVEL_2: {
					
					_smokeSpeed = 12;
					break;
				}
				
				case SMOKE_LEVEL_3: {
					
					_smokeSpeed = 7;
					break;
				}
			}
			
			_smokeLevel = level;
			_smokeCounter = _smokeSpeed;
		}
	}

	public void draw(int cx, int cy, int dcx, int dcy) {
	}
	
	/**
	 * The turbo effect is painted first so the car sprite covers it, and the weapon is painted
	 * over the car.
	 */
	private void drawCar(Graphics g) {
		
		if (_isTurboOn) {
			
			_puTurbo.drawTurboEffect(g, _center, _carAngle, _type);
		}
		
		int x = _center.getX();
		int y = _center.getY();

		_image.setRefPixelPosition(x, y);
		_image.paint(g);
		
		if (hasWeapon() && _enabledWeapon) {
			
			_weapon.draw(g, _pwc);
		}
	}
	
	public void draw(Graphics g) {
		
		if (isVisible()) {

			drawCar(g);
		}
	}	

	public void drawShadow(Graphics g) {
	}

	/**
	 * Weapon effects and marks, skipped once the car explodes.
	 */
	public void drawLocalFX(Graphics g) {

		if (isExploding() || isDestroyed()) {

			return;
		}
		
		if (hasWeapon() && _enabledWeapon) {
			
			_weapon.drawFX(g, _pwc, getDirection());
		}
		
		Point2D center = getCenter();
		
		// paintmarks
		int sizeMarks = _marks.size();
		
		for (int i = 0; i < sizeMarks; i++) {

			Destructive d = (Destructive) _marks.elementAt(i);
			d.drawGlobalFX(g, center, _carAngle);
		}
	}
	
	/**
	 * Power-up effects and the explosion at the car center, skipped once destroyed.
	 */
	public void drawGlobalFX(Graphics g) {
		
		if (isDestroyed()) {

			return;
		}
		
		int x = _center.getX();
		int y = _center.getY();
		
		//powerups
		int sizePU = _powerups.size();
		
		for (int i = 0; i < sizePU; i++) {

			PowerUp pu = (PowerUp) _powerups.elementAt(i);
			pu.drawEffect(g, x, y);
		}
		
		if (isExploding()) {
			
			_explosion.draw(g, x, y);
		}
	}
	
	/**
	 * Modyfikator parametrow ruchu: przyspieszenie lub spowolnienie.
	 */
	private class AffectingInstance implements Affecting {
		
		/**
		 * Percent changes applied by this modifier; the slow flag selects the formulas in contact.
		 */
		private int _percentAccel;
		private int _percentSpeed;
		private int _percentFriction;

		private boolean _slow;
		private final int[] params = new int[4];

		/**
		 * A positive friction percent selects slow mode; otherwise this acts as a speedup.
		 */
		public void init(int percentSpeed, int percentAccel, int percentFriction) {
			
			_percentSpeed = percentSpeed;
			_percentAccel = percentAccel;
			_percentFriction = percentFriction;
			_slow = percentFriction > 0;
		}
		
		/**
		 * Returns its own reused array, so callers must copy the values before the next call, as
		 * determineMomentParams does.
		 */
		public int[] contact(int maxSpeed, int acceleration, int friction, int handling) {

			if (_slow) {

				// zwolnienie
				params[0] = (_percentSpeed * maxSpeed) / 100;
				params[1] = acceleration;
				params[2] = (_percentFriction + 100) * acceleration / 100;
				params[3] = handling;
			}
			else {

				// przyspieszenie
				params[0] = (_percentSpeed + 100) * maxSpeed / 100;
				params[1] = (_percentAccel + 100) * acceleration / 100;
				params[2] = friction;
				params[3] = handling;
			}

			return params;
		}
	}
}
