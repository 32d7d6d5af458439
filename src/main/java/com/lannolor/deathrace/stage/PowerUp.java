package com.lannolor.deathrace.stage;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.Affecting;
import com.lannolor.deathrace.Collectable;
import com.lannolor.deathrace.GameLogic;
import com.lannolor.deathrace.Resources;
import com.lannolor.deathrace.Stoper;
import com.lannolor.deathrace.exception.StageFormatException;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Sphere;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

/**
 * Stationary collectable sphere. Type and size index the per-type tables below, so a size must
 * stay below SIZES[type] for that type. The state moves from prepare (optional) to alive, then
 * collected, then dead.
 */
public class PowerUp implements Sphere, Collectable, Affecting {

	/*****************/
	/* STATIC FIELDS */
	/*****************/

	/**
	 * Power-Up types enumeration
	 */
	public static final int POWERUP_TURBO = 0;
	/**
	 * The type values double as the first index into SIZES, POINTS, TIME, EFFECT and COST, so they
	 * must stay 0..7 in this order.
	 */
	public static final int POWERUP_SHIELD = 1;
	public static final int POWERUP_REPAIR = 2;
	public static final int POWERUP_BONUS = 3;
	public static final int POWERUP_WEAPON = 4;
	public static final int POWERUP_TIME = 5;
	public static final int POWERUP_NUKE = 6;
	public static final int POWERUP_SLOW = 7;

	/**
	 * Power-Up sizes enumeration
	 */
	public static final int SIZE_SMALL = 0;
	/**
	 * Sizes are the second table index. Only repair has an XLARGE entry, and nuke has only SMALL.
	 */
	public static final int SIZE_MEDIUM = 1;
	public static final int SIZE_LARGE = 2;
	public static final int SIZE_XLARGE = 3;

	/**
	 * Sub-state of this object while its appearance is delayed.
	 *
	 * @see #delay(int)
	 */
	private static final int STATE_PREPARE = -1;

	/**
	 * Alive state
	 */
	private static final int STATE_ALIVE = 0;

	/**
	 * Collected state
	 */
	private static final int STATE_COLLECTED = 1;

	/**
	 * Dead state
	 */
	private static final int STATE_DEAD = 2;

	/**
	 * Number of sizes available for each power up type
	 */
	private static final int[] SIZES = { 3, 3, 4, 3, 3, 3, 1, 3 };
	/**
	 * Points of all possible power up types
	 */
	private static final int[][] POINTS = { { 125, 250, 100 }, { 75, 125, 100 },
			{ 200, 250, 300, 100 }, { 100, 500, 150 }, { 200, 250, 100 },
			{ 100, 150, 100 }, { 100 }, { 250, 500, 100 } };
	/**
	 * Times of all possible power up types
	 */
	private static final int[][] TIME = { { 2000, 5000, 8000 },
			{ 5000, 5000, 5000 }, { 0, 0, 0, 0 }, { 0, 0, 0 },
			{ 5000, 5000, 5000 }, { 0, 0, 0 }, { 0 }, { 3000, 3000, 3000 } };
	/**
	 * Effects of all possible power up types
	 */
	private static final int[][] EFFECT = { { 2, 2, 2 }, { 50, 75, 100 },
			{ 10, 20, 30, 100 }, { 0, 0, 0 }, { 10, 20, 30 },
			{ 5000, 10000, 4500 }, { 0 }, { 50, 75, 100 } };
	/**
	 * Cost of all possible power up types
	 */
	private static final int[][] COST = { { 10, 15, 20 }, { 10, 15, 20 },
			{ 10, 20, 30, 50 }, { 0, 0, 0 }, { 10, 20, 30 }, { 10, 15, 20 },
			{ 50 }, { 10, 15, 20 } };

	/**
	 * Zero-vector to represent velocity of the power up
	 */
	private static final Vector2D VZERO = new Vector2D();

	/**
	 * Shared result of <code>getObjectType()</code>: {type, size}
	 */
	private static final int[] data = new int[2];

	/*********************/
	/* END OF STATIC FIELDS */
	/*********************/

	/***************/
	/* GENERAL FIELDS */
	/***************/

	/**
	 * Center
	 */
	private final Point2D _center;

	/**
	 * Radius of the power up
	 */
	private final int _radius;

	/**
	 * Type of the power up
	 */
	private final int _type;

	/**
	 * Size of the power up
	 */
	private final int _size;

	/**
	 * Framing points set for fast intersection test
	 */
	private Point2D[] _framing;

	/**
	 * State of the object
	 */
	private int _state;

	/******************/
	/* END OF GENERAL FIELDS */
	/******************/

	/**********************/
	/* EFFECT-SPECIFIC FIELDS */
	/**********************/

	/**
	 * Effects
	 */
	private FX _fx1, _fx2;

	/**
	 * Image to draw
	 */
	private Sprite _image;

	/**
	 * Image for "turbo" effect
	 */
	private Sprite _imgTurboFX;

	/**
	 * Common active effect
	 */
	private FX _effect1;

	/**
	 * Common active effect
	 */
	private FX _effect2;

	/**
	 * Count of active effects
	 */
	private int _activeEffect;

	/**
	 * Step of the turbo effect animation
	 */
	private int _turboFXFrame;

	/**
	 * Maximum frame of the turbo effect image
	 */
	private final int TURBOFX_MAXFRAME = 4 - 1;

	/**
	 * Total animation frames of the turbo effect
	 */
	private final int TURBOFX_FRAMES_TOTAL = 5;

	/**
	 * Offsets to sequences of bubbles of turbo effect (each frame of the
	 * animation contains its own amount of bubbles)
	 */
	private final int[] TURBOFX_FRAMES_OFFSETS = new int[] { 0, 11, 23, 37, 48,
			59 };

	/**
	 * Positions of "turbo" effect bubbles for each frame, three consecutive
	 * values represent size (0-3) and relative point position (x, y) of each
	 * corresponding bubble
	 */
	private int[] TURBOFX_BUBBLES_POSITIONS = new int[] { 2, 0, 3 * 2, 1, -4,
			4, 1, 4, 4, 2, -6, 1, 2, 7, 1, 3, 0, 2, 1, -10, 3 * 2, 1, -7, 8, 1,
			0, 12, 1, 6, 8, 1, 10, 6, 1, -5, 1, 1, 5, 2, 1, -11, 4, 1, 0, 9, 1,
			10, 4, 2, -1, 6, 2, -6, 4, 2, 5, 5, 0, -11, 12, 0, -8, 13, 0, 5, 14,
			0, 10, 12, 2, -6, 1, 2, 5, 2, 3, 0, 2, 1, -6, 9, 1, 4, 9, 1, -12,
			11, 1, -8, 13, 1, 0, 16, 1, 7, 15, 1, 11, 12, 0, -12, 17, 0, -7, 18,
			0, 6, 19, 0, 11, 17, 1, 2, 5, 2, 5, 4, 2, -7, 4, 3, 0, 0, 1, -6, 11,
			1, 0, 12, 1, 4, 10, 0, -11, 15, 0, -4, 17, 0, 4, 16, 0, 9, 12, 2,
			-7, 2, 2, 5, 3, 3, 0, 3, 1, -10, 10, 1, -4, 10, 1, 2, 13, 1, 9, 11,
			0, -11, 18, 0, -4, 14, 0, 5, 20, 0, 12, 16 };

	/**
	 * Offsets of back end of the car to be used by "turbo" effect for each type
	 * of car
	 */
	private final int[] TURBOFX_BACK_OFFSETS = new int[] { 22, 21, 28 };

	/**
	 * Params of the object contact
	 */
	private int[] params = new int[4];

	/******************************/
	/** END OF EFFECT-SPECIFIC FIELDS */
	/******************************/

	/**
	 * Timer delaying the appearance of the power up
	 */
	private Stoper _stoperShow;

	/**
	 * If true, the object will be drawn in the nearest <code>draw()</code> call
	 */
	private boolean _drawRequest;

	/**
	 * The image is centred on (x, y). The framing box spans only half the radius on each side,
	 * e.g. r = 10 at (100, 100) gives (95, 95)-(105, 105).
	 */
	public PowerUp(int x, int y, int r, int type, int size, Sprite image) {
		_center = new Point2D(x, y);
		_radius = r;
		_type = type;
		_size = size;
		_framing = new Point2D[2];
		_framing[0] = new Point2D(x - r / 2, y - r / 2);
		_framing[1] = new Point2D(r / 2 + x, r / 2 + y);
		_state = STATE_ALIVE;
		_image = image;
		// setPosition takes the top-left corner, so half the sprite size is subtracted to centre
		// it.
		_image.setPosition(x - _image.getWidth() / 2, y - _image.getHeight() / 2);
		// Calculate values of the turbo effect
		for (int i = 0; i < TURBOFX_BUBBLES_POSITIONS.length; i += 3) {
			// The bubble table is an instance field, so each power up scales its own copy once, by
			// 3/2 with integer truncation, e.g. -7 becomes -10. Running this loop again would
			// scale the offsets twice.
			TURBOFX_BUBBLES_POSITIONS[1 + i] = TURBOFX_BUBBLES_POSITIONS[1 + i] * 3 / 2;
			TURBOFX_BUBBLES_POSITIONS[2 + i] = TURBOFX_BUBBLES_POSITIONS[2 + i] * 3 / 2;
		}
		// Init defaults
		init();
	}

	/**
	 * @param id
	 * @return
	 * @throws StageFormatException
	 */
	public static int[] getObjectType(byte id) throws StageFormatException {
		// Specify type and size of power up
		switch (id) {

		case 9:
			data[1] = SIZE_SMALL;
			data[0] = PowerUp.POWERUP_BONUS;
			break;
		case 10:
			data[1] = SIZE_MEDIUM;
			data[0] = PowerUp.POWERUP_BONUS;
			break;
		case 11:
			data[1] = SIZE_LARGE;
			data[0] = PowerUp.POWERUP_BONUS;
			break;

		case 12:
			data[1] = SIZE_SMALL;
			data[0] = PowerUp.POWERUP_NUKE;
			break;

		case 13:
			data[1] = SIZE_SMALL;
			data[0] = PowerUp.POWERUP_REPAIR;
			break;
		case 14:
			data[1] = SIZE_MEDIUM;
			data[0] = PowerUp.POWERUP_REPAIR;
			break;
		case 15:
			data[1] = SIZE_LARGE;
			data[0] = PowerUp.POWERUP_REPAIR;
			break;
		case 16:
			data[1] = SIZE_XLARGE;
			data[0] = PowerUp.POWERUP_REPAIR;
			break;

		case 17:
			data[1] = SIZE_SMALL;
			data[0] = PowerUp.POWERUP_SHIELD;
			break;
		case 18:
			data[1] = SIZE_MEDIUM;
			data[0] = PowerUp.POWERUP_SHIELD;
			break;
		case 19:
			data[1] = SIZE_LARGE;
			data[0] = PowerUp.POWERUP_SHIELD;
			break;

		case 20:
			data[1] = SIZE_SMALL;
			data[0] = PowerUp.POWERUP_SLOW;
			break;
		case 21:
			data[1] = SIZE_MEDIUM;
			data[0] = PowerUp.POWERUP_SLOW;
			break;
		case 22:
			data[1] = SIZE_LARGE;
			data[0] = PowerUp.POWERUP_SLOW;
			break;

		case 23:
			data[1] = SIZE_SMALL;
			data[0] = PowerUp.POWERUP_TIME;
			break;
		case 24:
			data[1] = SIZE_MEDIUM;
			data[0] = PowerUp.POWERUP_TIME;
			break;
		case 25:
			data[1] = SIZE_LARGE;
			data[0] = PowerUp.POWERUP_TIME;
			break;

		case 26:
			data[1] = SIZE_SMALL;
			data[0] = PowerUp.POWERUP_TURBO;
			break;
		case 27:
			data[1] = SIZE_MEDIUM;
			data[0] = PowerUp.POWERUP_TURBO;
			break;
		case 28:
			data[1] = SIZE_LARGE;
			data[0] = PowerUp.POWERUP_TURBO;
			break;

		case 103:
			data[1] = SIZE_SMALL;
			data[0] = PowerUp.POWERUP_WEAPON;
			break;
		case 104:
			data[1] = SIZE_MEDIUM;
			data[0] = PowerUp.POWERUP_WEAPON;
			break;
		case 105:
			data[1] = SIZE_LARGE;
			data[0] = PowerUp.POWERUP_WEAPON;
			break;

		// An id outside the listed ranges means the stage data is invalid.
		default:
			throw new StageFormatException("No powerup type for id=" + id);
		}
		// The same static array is returned on every call. The caller must read both values before
		// the next call, or the next lookup overwrites them.
		return data;
	}

	/**
	 * Initialize all effect-related fields.
	 */
	private void init() {
		// Init the power up effect

		// get center of the power up to relate all effects to it
		int x = _center.getX();
		// Both effects are anchored at the power up centre.
		int y = _center.getY();

		Sprite fx1 = null;
		switch (_size) {
		case PowerUp.SIZE_SMALL: {
			fx1 = GameLogic.loadSprite(Resources.POWERUP3TH);
		}
			break;
		case PowerUp.SIZE_MEDIUM: {
			fx1 = GameLogic.loadSprite(Resources.POWERUP3TH);
		}
			break;
		case PowerUp.SIZE_LARGE: {
			fx1 = GameLogic.loadSprite(Resources.POWERUP3TH);
		}
			break;
		case PowerUp.SIZE_XLARGE: {
			fx1 = GameLogic.loadSprite(Resources.POWERUP3TH);
		}
			break;
		default:
			break;
		}
		// The idle effect is activated at once so it animates while the power up waits to be
		// collected.
		FX fx = new FX(fx1, x, y, FX.LOOP_INFINITE, 3, true);
		fx.activate();
		// Set the effect
		setFX1(fx);
		Sprite fx2 = GameLogic.loadSprite(Resources.PICFX);
		fx = new FX(fx2, x, y, 1, 2, true);
		// The pickup effect is only created here. It is activated later by collect().
		setFX2(fx);
		// Init effect of the power up
		switch (_type) {
		case POWERUP_TURBO: {
			_effect1 = new FX(GameLogic.loadSprite(Resources.WEAPONTURBO), 1, 2);
			_effect2 = null;
			// Only turbo loads the bubble sprite, so drawTurboEffect must only be called on turbo
			// power ups.
			_imgTurboFX = GameLogic.loadSprite(Resources.TURBO);
		}
			break;

		case POWERUP_SHIELD:
			_effect1 = new FX(GameLogic.loadSprite(Resources.SHIELD), FX.LOOP_INFINITE, 2, 3);
			_effect2 = null;
			break;

		case POWERUP_REPAIR:
			_effect1 = new FX(GameLogic.loadSprite(Resources.REPAIR), 1, 1);
			_effect2 = null;
			break;

		case POWERUP_BONUS:
			_effect1 = new FX(GameLogic.loadSprite(Resources.BONUS), 1, 2);
			_effect2 = null;
			break;

		case POWERUP_WEAPON: {
			_effect1 = new FX(GameLogic.loadSprite(Resources.WEAPONTURBO), 1, 3);
			// Weapon is the only type with two collect effects. showEffect counts each effect that
			// is not null.
			_effect2 = new FX(GameLogic.loadSprite(Resources.WEAPON), FX.LOOP_INFINITE, 2);
		}
			break;

		case POWERUP_TIME:
			_effect1 = new FX(GameLogic.loadSprite(Resources.TIME), 1, 2);
			_effect2 = null;
			break;

		case POWERUP_SLOW:
			_effect1 = new FX(GameLogic.loadSprite(Resources.SLOW), FX.LOOP_INFINITE, 4);
			_effect2 = null;
			break;

		// Nuke leaves both effects null, so showEffect does nothing and isEffectFinished stays
		// true.
		default:
			break;
		}
	}

	/**
	 * Delay appearance of the object for the specified amount of time.
	 */
	@Override
	public void delay(int time) {
		// Do not immediately activate the object
		_state = STATE_PREPARE;
		// While in the prepare state, isAlive() is false, so the object is neither collectable nor
		// drawn until the timer runs out.
		_stoperShow = new Stoper(1);
		_stoperShow.start(time);
	}

	@Override
	public int getEID() {
		return ELEMENT_BONUS;
	}

	/**
	 * Type of the power up
	 * 
	 * @return
	 */
	@Override
	public int getType() {
		return _type;
	}

	/**
	 * Size of the power up
	 * 
	 * @return
	 */
	public int getSize() {
		return _size;
	}

	/**
	 * Get the cost of the specified type of the power up.
	 */
	public static int getCost(int type, int size) {
		// Throws ArrayIndexOutOfBoundsException for a size beyond the table row of that type.
		return COST[type][size];
	}

	/**
	 * Return the power up effect value.
	 * 
	 * @return
	 */
	public int getEffect() {
		// The meaning depends on the type. For slow it is the percentage of speed removed in
		// contact().
		return EFFECT[this.getType()][this.getSize()];
	}

	/**
	 * Return the time power up effect will be enabled
	 * 
	 * @return
	 */
	public int getTime() {
		return TIME[this.getType()][this.getSize()];
	}

	/**
	 * Points which player will get by collecting this power up
	 * 
	 * @return
	 */
	public int getPoints() {
		return POINTS[this.getType()][this.getSize()];
	}

	/**
	 * Set effect which is shown while the power up waits to be picked up
	 * 
	 * @param re
	 */
	public void setFX1(FX re) {
		_fx1 = re;
	}

	/**
	 * Set effect which will be shown when the power up is picked up
	 * 
	 * @param re
	 */
	public void setFX2(FX re) {
		_fx2 = re;
	}

	@Override
	public boolean isAlive() {
		return _state == STATE_ALIVE;
	}

	@Override
	public boolean isDead() {
		return _state == STATE_DEAD;
	}

	/**
	 * Called when the power up is collected
	 */
	public void collect() {
		// Only the pickup effect is activated here. The effects applied to the car start with
		// showEffect().
		_state = STATE_COLLECTED;
		if (_fx2 != null) {
			_fx2.activate();
		}
	}

	/**
	 * Radius of the power up
	 */
	@Override
	public int getRadius() {
		return _radius;
	}

	/**
	 * Center of the power up
	 */
	@Override
	public Point2D getCenter() {
		return _center;
	}

	/**
	 * Power up does not contain an integer ID. If power up type needs to be
	 * identified, use <code>getType()</code> and <code>getSize()</code>.
	 * Returns <b>4</b> here.
	 */
	@Override
	public int getID() {
		// The same value is returned for every power up. Only type and size tell them apart.
		return SHAPE_SPHERE;
	}

	/**
	 * Power up is a collectable and is given a very large mass
	 */
	@Override
	public int getMass() {
		// A very large mass keeps a collision response from noticeably moving the power up.
		return MASS_SOLID;
	}

	/**
	 * Power up is not moving.
	 */
	@Override
	public int getSpeed() {
		return 0;
	}

	/**
	 * Power up is not moving
	 */
	@Override
	public int getSpeedF() {
		return 0;
	}

	/**
	 * Power up is not moving
	 */
	@Override
	public Vector2D getVelocity() {
		// One shared zero vector serves every instance, so callers must not modify it.
		return VZERO;
	}

	/**
	 * There is no contact between a power up and a car. It's collected.
	 */
	@Override
	public int getElasticity() {
		return 0;
	}

	/**
	 * Bounding box of the power up
	 */
	@Override
	public Point2D[] getFraming(boolean last) {
		return _framing;
	}

	/**
	 * Power up is not moving
	 */
	@Override
	public void setCenter(Point2D center) {
	}

	/**
	 * Power up is not moving
	 */
	@Override
	public void setSpeed(int speed) {
	}

	/**
	 * Power up is not moving
	 */
	@Override
	public void setSpeedF(int speed) {
	}

	/**
	 * Power up is not moving
	 */
	@Override
	public void setVelocity(Vector2D v) {
	}

	/**
	 * Power up is not moving
	 */
	@Override
	public void setVelocity(int speed) {
	}

	/**
	 * Place this power up to the quad grid.
	 */
	public void insertOn(Grid grid) {
		// Get points to determine neighberhood point set of the calling object
		int x = _center.getX();
		int y = _center.getY();
		// The square is based on the full radius, wider than the half-radius framing. Insert,
		// remove and occupied all use the same square, so they stay consistent.
		Vector v = grid.getRNodes(x - _radius, y - _radius, x + _radius, y
				+ _radius, true);

		// Number of grid nodes in the neighberhood of the calling object
		int last = v.size();
		Node n;

		for (int i = 0; i < last; i++) {
			// Get a node to work with
			n = (Node) v.elementAt(i);

			// Simply add element to node
			n.addCollectable(this);
		}
	}

	/**
	 * Remove power up from the quad grid.
	 */
	public void removeFrom(Grid grid) {
		// Get points to determine neighberhood point set of the calling object
		int x = _center.getX();
		int y = _center.getY();
		Vector v = grid.getRNodes(x - _radius, y - _radius, x + _radius, y
				+ _radius, true);

		// Number of grid nodes in the neighberhood of the calling object
		int last = v.size();
		Node n;

		for (int i = 0; i < last; i++) {
			// Get a node to work with
			n = (Node) v.elementAt(i);

			// Simply remove element from the node
			n.removeCollectable(this);
		}
	}

	/**
	 * Nodes, which are currently occupied by the power up;
	 */
	@Override
	public Vector getOccupied(Grid grid) {
		// Get points to determine neighberhood point set of the calling object
		int x = _center.getX();
		int y = _center.getY();
		Vector v = grid.getRNodes(x - _radius, y - _radius, x + _radius, y
				+ _radius, true);
		return v;
	}

	// [ Contact ]

	/**
	 * Not used by all objects. returns {speed<sub>current</sub>,
	 * accel<sub>current</sub>, friction<sub>current</sub>, yaw<sub>current</sub>}.
	 * Turbo raises the speed, slow-down lowers the speed and raises the
	 * friction.
	 */
	@Override
	public int[] contact(int speed, int accel, int friction, int yaw) {
		params[0] = speed;
		params[1] = accel;
		params[2] = friction;
		params[3] = yaw;

		// Determine if power up will affect car physics
		switch (_type) {
		case POWERUP_TURBO:
			// Turbo raises speed by 20 percent, e.g. 50 becomes 60.
			params[0] = (120 * speed) / 100;
			break;
		case POWERUP_SLOW:
			// The slow power up removes its effect percentage from speed, e.g. effect 75 and speed
			// 80 give 20.
			params[0] = ((100 - this.getEffect()) * speed) / 100;
			// The new friction is derived from accel, not from the friction passed in, e.g. accel
			// 10 gives friction 14.
			params[2] = accel * 14 / 10;
			break;
		default:
			break;
		}
		// The same params array is returned on every call, so its contents change on the next
		// contact() call.
		return params;
	}

	// FX
	/**
	 * Show the power up effect when it's collected (i.e. This is used for power
	 * ups, which have been already collected)
	 */
	public void showEffect() {
		// Update count of active effects
		if (_effect1 != null) {
			// Each effect is counted once per activation. Calling this again while effects run
			// would inflate the count, and isEffectFinished would never return true.
			_activeEffect++;
			_effect1.activate();
		}
		if (_effect2 != null) {
			_activeEffect++;
			_effect2.activate();
		}
	}

	/**
	 * Are all effects done?
	 * 
	 * @return
	 */
	public boolean isEffectFinished() {
		return _activeEffect == 0;
	}

	// [ Think ]

	/**
	 * Make brain activities
	 */
	@Override
	public void think() {
		// Think about different activities according to the state
		switch (_state) {
		case STATE_PREPARE:
			// Check for time to due
			if (_stoperShow.isTicking()) {
				// Tick timer till due time
				if (!_stoperShow.tick()) {
					// Activate the object
					_state = STATE_ALIVE;
				}
			}
			break;

		case STATE_ALIVE:
			// Think about power up animation state
			_fx1.think();
			break;

		case STATE_COLLECTED:
			// Force effect to think about it and remove it if needed
			_fx2.think();
			if (!_fx2.isActive())
				_state = STATE_DEAD;
			break;

		default:
			break;
		}
	}

	/**
	 * Think about turbo power-up effect animation (which may need to be updated
	 * more often than the other logic)
	 */
	public void thinkTurboEffect() {
		_turboFXFrame++;
		// Ten steps, two per bubble frame
		if (_turboFXFrame == 10) {
			_turboFXFrame = 0;
		}
	}

	/**
	 * Think about common power-up effect animation.
	 */
	public void thinkEffect() {
		// Think about active effect
		if ((_effect1 != null) && _effect1.isActive()) {
			_effect1.think();
			// Check if effect was done
			if (!_effect1.isActive()) {
				// Decremented only on the transition from active to inactive, so each effect
				// lowers the count once.
				_activeEffect--;
			}
		}
		if ((_effect2 != null) && _effect2.isActive()) {
			_effect2.think();
			// Check if effect was done
			if (!_effect2.isActive()) {
				_activeEffect--;
			}
		}
	}

	/**
	 * Remember to draw in the nearest <code>draw()</code> call with
	 * <code>g</code> parameter.
	 */
	@Override
	public void draw(int l, int t, int r, int b) {
		_drawRequest = true;
	}

	/**
	 * Draw. Power ups are drawn only if requested (see <code>draw()</code>
	 * above). This permits to avoid drawing objects if they may appear both in
	 * collectables and quad grid collections.
	 * 
	 * @param g
	 */
	@Override
	public void draw(Graphics g) {
		if (_drawRequest) {
			switch (_state) {
			case STATE_COLLECTED:
				// Keep the basic image visible during the first frames of the
				// fade effect
				if (_fx2.getFrame() <= 3) {
					_image.paint(g);
				}
				break;

			case STATE_ALIVE:
				_image.paint(g);
				_fx1.draw(g);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Used to draw global special effect which should not be limited by active
	 * viewport (or it's extended version). Whenever possible, requested
	 * draw for global effects should be resolved in this method instead of
	 * <code>draw()</code>.
	 */
	@Override
	public void drawGlobalFX(Graphics g) {
		if (_drawRequest) {
			// The request is cleared only here. draw(Graphics) leaves it set, so it must run
			// before this method in each frame.
			_drawRequest = false;
			switch (_state) {
			case STATE_COLLECTED:
				_fx2.draw(g);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draw power up effect
	 */
	public void drawEffect(Graphics g, int x, int y) {
		// Draw effect
		if ((_effect1 != null) && _effect1.isActive()) {
			_effect1.draw(g, x, y);
		}
		if ((_effect2 != null) && _effect2.isActive()) {
			_effect2.draw(g, x, y);
		}
	}

	/**
	 * Draw turbo effect that happens in turbo power up when car uses turbo
	 * speed.
	 * 
	 * @param g
	 * @param carCenter
	 * @param carAngle
	 * @param carType
	 */
	public void drawTurboEffect(Graphics g, Point2D carCenter, int carAngle, int carType) {
		// Get center of the car rectangle
		int carCenterX = carCenter.getX();
		int carCenterY = carCenter.getY();

		// Loop through all bubbles in current frame
		int offset = TURBOFX_FRAMES_OFFSETS[_turboFXFrame / 2];
		// The offsets count bubbles, not array slots; the index is multiplied by 3 below. With
		// frame 4, the bubbles run from 48 to 58.
		int offsetTo = TURBOFX_FRAMES_OFFSETS[_turboFXFrame / 2 + 1];

		for (int i = offset; i < offsetTo; i++) {
			// Get bubble size and position within the current frame
			int j = i * 3;
			int size = TURBOFX_BUBBLES_POSITIONS[j];
			int x = carCenterX + TURBOFX_BUBBLES_POSITIONS[j + 1];
			// Move the bubble backwards to car back end
			// (relatively to the car rotated to top view position, since bubble
			// positions are defined for this case too)
			int y = carCenterY
					+ TURBOFX_BUBBLES_POSITIONS[j + 2]
					+ TURBOFX_BACK_OFFSETS[carType];

			// Rotate bubble around the center of the car
			Vector2D rotated = new Vector2D(carCenter, new Point2D(x, y));
			// The bubble vector is rotated by the car angle less 90, so positions defined for the
			// top view follow the car heading.
			rotated = rotated.rotate(rotated.getAngle() - 90 + carAngle);

			// Draw the bubble
			_imgTurboFX.setFrame(TURBOFX_MAXFRAME - size);
			x = rotated.getX() + carCenterX - (_imgTurboFX.getWidth() >> 1);
			// The width is used for both axes, so this assumes square bubble frames.
			y = rotated.getY() + carCenterY - (_imgTurboFX.getWidth() >> 1);
			_imgTurboFX.setPosition(x, y);
			_imgTurboFX.paint(g);
		}
	}

	/**
	 * Type of the power up as text
	 */
	@Override
	public String toString() {
		return String.valueOf(_type);
	}
}
