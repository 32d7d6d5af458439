/*
 * Models one car weapon whose type fixes its reload time and range. shoot turns a trigger pull
 * into a Bullet at the muzzle point. think runs once per tick and advances the muzzle flash, the
 * reload countdown and the laser's finishing sequence. shoot and think share _shoot, _reloadCtr
 * and the finish fields, so within a tick shoot must come before think. _fx exists only after
 * loadGraphics, so reset, drawFX and a real shot need that call first.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.deathrace.stage.FX;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

public class Weapon {

	public static final int RELOAD_TIME_FAST = 3;
	public static final int RELOAD_TIME_MEDIUM = 5;
	public static final int RELOAD_TIME_SLOW = 15;
	public static final int RELOAD_TIME_VERYSLOW = 20;

	public static final int AMMO_UNLIMITED = Integer.MAX_VALUE;

	public static final int WEAPON_PISTOL = 0;
	public static final int WEAPON_MACHINEGUN = 1;
	public static final int WEAPON_FIREGUN = 2;
	public static final int WEAPON_LAUNCHER = 3;
	public static final int WEAPON_LASER = 4;

	private static final int STATE_REST = 1;
	private static final int STATE_FIRE = 2;

	// Finish cycles varies on the number of colors.
	private static final int LASER_FINISH_CYCLES = 3;
	private static final int[] LASER_COLORS = {0xFFFFFFFF, 0xFFFBC3C0, 0xFFE8180E };

	private final int _type;

	private int _ammoNum;

	/**
	 * Counts the think calls left before hasReloaded turns true; shoot sets it to _reloadTime.
	 */
	private int _reloadCtr;

	private int _reloadTime;

	/**
	 * Finish mode creates blank laser bullets for finishing the laser burst animation.
	 */
	private boolean _finishMode;

	/**
	 * Number of finishing cycles left.
	 */
	private int _finishCycles;

	/**
	 * Bullet boost in percent.
	 */
	private int _boost;

	private int _state;

	private long _range;
	private Sprite _imgWeapon;
	private FX _fx;
	/**
	 * Set by shoot and cleared at the end of think, so think knows whether a shot happened in this
	 * tick.
	 */
	private boolean _shoot;
	/**
	 * think sets this whenever the reload counter is 0, and the machine-gun branch clears it after
	 * the sound. The sound therefore plays at most once per finished reload.
	 */
	private boolean fireMachinegunFX;

	
	public Weapon(int type) {
		_type = type;
		_state = STATE_REST;
		this.initWeapon(_type);
	}

	
	public void loadGraphics() {
		_imgWeapon = GameLogic.loadSprite(Resources.MACHINEGUN);
		// Centers the reference pixel so draw puts the sprite's middle at the given point; every
		// weapon type loads the same sprite.
		_imgWeapon.defineReferencePixel(_imgWeapon.getWidth() / 2, _imgWeapon.getHeight() / 2);
		_fx = this.createFX(_type);
	}

	public void disposeGraphics() {
		_imgWeapon = null;
		_fx = null;
	}
	
	private void initWeapon(int type) {
		// An unknown type matches no case and keeps its reload time and range at 0; createFX then
		// throws for it in loadGraphics.
		switch (type) {
			case WEAPON_PISTOL:
				_reloadTime = RELOAD_TIME_SLOW;
				this.setRange(4 * GameLogic.width / 5);
				break;

			case WEAPON_MACHINEGUN:
				_reloadTime = RELOAD_TIME_FAST;
				this.setRange(4 * GameLogic.width / 5);
				break;

			case WEAPON_FIREGUN:
				_reloadTime = RELOAD_TIME_SLOW;
				this.setRange(4 * GameLogic.width / 5);
				break;

			case WEAPON_LAUNCHER:
				_reloadTime = RELOAD_TIME_VERYSLOW;
				this.setRange(4 * GameLogic.width / 5);
				break;

			case WEAPON_LASER:
				_reloadTime = RELOAD_TIME_SLOW;
				this.setRange(GameLogic.width);
				break;

			default:
				break;
		}

		this.addAmmo(AMMO_UNLIMITED);
		_reloadCtr = 0;

		_finishCycles = 0;
	}

	/**
	 * Sets the range of the bullet.
	 * 
	 * @param range not extended range
	 */
	public void setRange(long range) {
		// Stores range * 64. For a width of 240, 4 * 240 / 5 = 192 becomes 12288, and getRange
		// returns this scaled value.
		_range = range << 6;
	}

	public void reset() {
		_state = STATE_REST;
		_shoot = false;
		_fx.activate();
	}

	public void setReloadTime(int time) {
		_reloadTime = time;
	}

	public void setSpriteInfo(int[] spriteinfo) {
		_imgWeapon.setTransform(spriteinfo[0]);
		_imgWeapon.setFrame(spriteinfo[1]);
	}

	public void addAmmo(int ammo) {
		_ammoNum += ammo;
	}

	public long getRange() {
		return _range;
	}

	public boolean hasAmmo() {
		return _ammoNum > 0;
	}

	public boolean hasReloaded() {
		return _reloadCtr == 0;
	}

	public boolean isFinishMode() {
		return _finishMode;
	}

	public void boost(int percent) {
		_boost = percent;
	}

	public Destructive shoot(Point2D pwc, Vector2D direction, Car parent) {
		Destructive destructive;
		_shoot = true;

		// Only a real shot restarts the reload countdown, spends ammo and triggers the flash;
		// blank laser rays do none of these.
		if (!_finishMode) {
			_reloadCtr = _reloadTime;
			_ammoNum--;

			// Firing again while still in the fire state uses activate(1) rather than the
			// no-argument activate.
			if (_state == STATE_FIRE) {
				_fx.activate(1);
			}
			else {
				_fx.activate();
			}

			_state = STATE_FIRE;

			destructive = this.createDestructive(_type, pwc, direction, parent, 0);
		}
		else {
			// During finish mode, _finishCycles is 2 and then 1, giving color indices 1 and then 2
			// after the real shot's 0. The blank ray deals Bullet.DAMAGE_NONE.
			destructive = this.createBlank(_type, pwc, direction, parent, LASER_FINISH_CYCLES - _finishCycles);
		}

		return destructive;
	}

	private Destructive createDestructive(int type, Point2D pwc, Vector2D direction, Car parent, int indexColor) {
		Bullet bullet;
		Point2D p = this.getWeaponEnd(pwc, direction);

		switch (type) {
			case WEAPON_PISTOL:
				if (GameLogic.getSFXPlayer().isEnabled()) {
					GameLogic.getSFXPlayer().play(7);
				}
				
				bullet = new Bullet(Bullet.BULLET_GUN, parent, p, direction, _range, _boost);
				break;

			case WEAPON_MACHINEGUN:
				if (fireMachinegunFX == true) {
					if (GameLogic.getSFXPlayer().isEnabled()) {
						GameLogic.getSFXPlayer().play(9);
					}
					
					fireMachinegunFX = false;
				}
				
				bullet = new Bullet(Bullet.BULLET_MACHINEGUN, parent, p, direction, _range, _boost);
				break;

			case WEAPON_FIREGUN:
				if (GameLogic.getSFXPlayer().isEnabled()) {
					GameLogic.getSFXPlayer().play(6);
				}
				
				bullet = new Bullet(Bullet.BULLET_FIRE, parent, p, direction, _range, _boost);
				break;

			case WEAPON_LAUNCHER:
				if (GameLogic.getSFXPlayer().isEnabled()) {
					GameLogic.getSFXPlayer().play(6);
				}
				
				bullet = new Bullet(Bullet.BULLET_GRENADE, parent, p, direction, _range, _boost);
				break;

			case WEAPON_LASER:
				// shoot always passes 0 here, so a real laser shot plays its sound and uses the
				// first color.
				if (indexColor == 0) {
					if (GameLogic.getSFXPlayer().isEnabled()) {
						GameLogic.getSFXPlayer().play(8);
					}
				}
				
				bullet = new Bullet(Bullet.BULLET_LASER_RAY, parent, p, direction, _range, _boost, LASER_COLORS[indexColor]);
				break;

			default:
				throw new IllegalArgumentException("No bullet for weapon type=" + type);
		}

		return bullet;
	}

	private Destructive createBlank(int type, Point2D pwc, Vector2D direction, Car parent, int indexColor) {
		Point2D p = this.getWeaponEnd(pwc, direction);
		
		switch (type) {
			case WEAPON_LASER:
				return new Bullet(Bullet.BULLET_LASER_RAY, parent, p, direction, _range, Bullet.DAMAGE_NONE, LASER_COLORS[indexColor]);

			default:
				throw new IllegalArgumentException("No burning for weapon type=" + type);
		}
	}

	private FX createFX(int type) {
		FX fx;
		Sprite imgFx;

		switch (type) {
			case WEAPON_PISTOL:
			case WEAPON_MACHINEGUN:
				imgFx = GameLogic.loadSprite(Resources.GUNSHOOT1);
				fx = new FX(imgFx, 1, 1);
				break;

			case WEAPON_FIREGUN:
			case WEAPON_LAUNCHER:
				imgFx = GameLogic.loadSprite(Resources.GUNSHOOTBIG);
				fx = new FX(imgFx, 1, 1);
				break;

			case WEAPON_LASER:
				imgFx = GameLogic.loadSprite(Resources.GUNSHOOTLASER);
				fx = new FX(imgFx, 1, 1);
				break;

			default:
				throw new IllegalArgumentException("No fx for weapon type=" + type);
		}

		return fx;
	}

	public int getType() {
		return _type;
	}

	public Point2D getWeaponEnd(Point2D startPoint, Vector2D direction) {
		// The muzzle point lies half the direction vector ahead of the start point; bullets and
		// the flash both use it.
		return startPoint.add(direction.div(2L));
	}

	public void think() {
		switch (_state) {
			case STATE_FIRE:
				_fx.think();

				if (!_fx.isActive()) {
					_state = STATE_REST;
				}
				break;
		}

		// A real laser shot enters finish mode with 2 cycles left. Each later tick that has a shot
		// spends one cycle, and reaching 0 ends finish mode. Three consecutive shots therefore
		// give one real ray and two blank ones. A tick without a shot leaves the count unchanged.
		if (_shoot) {
			if (_finishMode) {
				_finishCycles--;

				if (_finishCycles == 0) {
					_finishMode = false;
				}
			}
			else {
				if (_type == WEAPON_LASER) {
					_finishMode = true;
					_finishCycles = LASER_FINISH_CYCLES - 1;
				}
			}
		}

		// With RELOAD_TIME_SLOW = 15, it takes 15 think calls before hasReloaded turns true.
		if (_reloadCtr > 0) {
			_reloadCtr--;
		}
		
		if (_reloadCtr == 0) {
			fireMachinegunFX = true;
		}
		
		// Cleared last so that the next tick only counts shots made after this point.
		_shoot = false;
	}

	public void draw(Graphics g, Point2D pwc) {
		int x = pwc.getX();
		int y = pwc.getY();

		_imgWeapon.setRefPixelPosition(x, y);
		_imgWeapon.paint(g);
	}

	public void drawFX(Graphics g, Point2D pwc, Vector2D direction) {

		if (_state == STATE_FIRE) {
			Point2D p = this.getWeaponEnd(pwc, direction);

			_fx.draw(g, p.getX(), p.getY());
		}
	}
}
