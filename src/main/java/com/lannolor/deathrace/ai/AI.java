/*
 * Drives one computer-controlled car each tick. think() first picks a target point on the stage's
 * first path, then steers toward it, then runs a shooting state machine. Target selection looks
 * ahead along the car's course and along the path, and casts rays to collect obstacles and nearby
 * cars. It scores the lateral offsets these cover on Horizon objects using a value table, then
 * shifts the target to the best-scoring offset near the lane centre. Steering only turns the car
 * through follow(), never accelerating. prepare() caches the weapon range used when aiming, and
 * draw() renders the last computed targets and rays.
 */
package com.lannolor.deathrace.ai;

import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.Car;
import com.lannolor.deathrace.Destructive;
import com.lannolor.deathrace.Elementary;
import com.lannolor.deathrace.GameTemplate;
import com.lannolor.deathrace.Weapon;
import com.lannolor.deathrace.stage.Stage;
import com.lannolor.deathrace.stage.Tile;
import com.lannolor.physics2d.Edge2D;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Engine_OOBB_OOBB;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Shape;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Graphics;

public class AI
{
	public static final int AI_DEFAULT = 0;
	public static final int AI_LEVEL1 = 1;
	public static final int AI_LEVEL2 = 2;
	public static final int AI_LEVEL3 = 3;
	
	private final int _level;
	private int[][] _valuesObjects;
    private int _valueRoad;
	private final Car _car;
	private GameTemplate _game;
	private Stage _stage;
	
	/**
	 * Scratch horizons rebuilt in every thinkSituation call: obstacles and cars are filled
	 * separately, then the cars are merged into the obstacle horizon, which alone is searched for
	 * the winning offset.
	 */
	private final Horizon _hznObstacles;
	private final Horizon _hznCars;
	private final Horizon _hznCollectables;
	
	private Path[] _paths;
	private Path _path;
	/**
	 * Index of the path segment the car is on; thinkSituation searches onward from it each tick,
	 * while recalculate searches afresh.
	 */
	private int _active;
	/**
	 * _targetV is the look-ahead target projected from a point ahead of the car, _targetP the
	 * point a fixed distance along the path, and _target the corrected point actually steered
	 * toward; all are kept for draw.
	 */
	private Point2D _targetV;
	private Point2D _targetP;
	private Point2D _target;
	private Point2D _lastTarget;
	private Point2D _rayStaticEnd;
	private Point2D _rayDynamicEnd;
	
	private long _radius2;	
	private long _lenv;
	private long _lenp;
	private long _lenv2;
	private long _lenp2;
	private long _lenRayStatic;
	private long _lenRayDynamic;
	private long _lenRayDynamic2;	
	
	private long _rangeWeapon;
		
	private static final int ROAD_WIDTH = 3750;
	
	private static final int MIN_VALUE = -100;
    private static final int MAX_VALUE = 100;
    private static final int NEUTRAL_VALUE = 0;
    private static final int ROAD_VALUE1 = 50;
    private static final int ROAD_VALUE2 = 40;
    private static final int ROAD_VALUE3 = 30;
    
    /**
     * Score table read by estimate() as [EID][type] of each detected object; negative scores make
     * the offsets an object covers less attractive, positive ones more. Rows have different
     * lengths, so the type must fit its row.
     */
    private static final int[][] OBJECT_VALUES1 = 
    {
    	{MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE, -90, -90, -90, -90, MIN_VALUE, -80, -80},
    	{MIN_VALUE, MIN_VALUE, -80, -70, -60, MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE, -50, -70, -70, -10},
        {-50, -50, -50}, //Return JeepBonus - ground
        {10, 10, 10, 10, 10, 10, 30, 10},//Return Collectable
        {NEUTRAL_VALUE}, //Return empty SHMUp
        {-10}, //Return Oil
        {-10} //Return TrackSpike
    };
    private static final int[][] OBJECT_VALUES2 =
    {
    	{MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE},
    	{MIN_VALUE, MIN_VALUE, -80},
        {-50, -20, -50},
        {30, 30, 30, 30, 30, 30, 50, 30}
    };
    private static final int[][] OBJECT_VALUES3 =
    {
    	{MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE},
    	{MIN_VALUE, MIN_VALUE, -70},
        {-20, 0, -20},
        {50, 50, 50, 50, 50, 50, 70, 50}
    };
    
    /**
     * Shooting states advanced once per thinkShooting call; the delays count calls spent in the
     * preparing and finishing states.
     */
    private static final int STATE_CANT_SHOOT = 0;
    private static final int STATE_AIMING = 1;
    private static final int STATE_PREPARE_SHOOTING = 2;
    private static final int STATE_SHOOTING = 3;
    private static final int STATE_FINISH_SHOOTING = 4;
    
    private static final int DELAY_START_SHOOTING = 5;
    private static final int DELAY_FINISH_SHOOTING = 5;
    
    private int _stateCounter;
    private int _stateShoot;
    
    /**
     * Scratch objects reused every tick to avoid allocation. temp holds obstacles and then cars in
     * turn, and result is refilled by chooseColliding and again by aimed, so their contents only
     * last until the next such call.
     */
    private final Point2D tmpPoint = new Point2D();
    private final Vector2D tmpVector = new Vector2D();
    private final Vector temp = new Vector();
    private final Vector result = new Vector();
    private final Edge2D zeroEdge = new Edge2D();
    private final Edge2D tmpEdgeV = new Edge2D();
    private final Edge2D tmpEdgeP = new Edge2D();
    
	/**
	 * Shared by every AI instance as an output edge for path queries whose edge the caller does
	 * not read.
	 */
	private static final Edge2D EDGE = new Edge2D();

	private static final Engine_OOBB_OOBB engineOOBB = (Engine_OOBB_OOBB)Engine.getInstance(Engine.COLLISION_OOBB_OOBB);

    private int _thinkFreq;

	public AI(int level, Car car, GameTemplate game, Stage stage)
	{
		_level = level;
		_car = car;
		_game = game;
		_stage = stage;
		
		_hznObstacles = new Horizon();
		_hznCars = new Horizon();
		_hznCollectables = new Horizon();
		
		car.setDriver(this);
		
		// init must run before the path setup below, because advance reads _lenp, which init
		// computes.
		init(level);
		
		// path follower configuration
		_paths = stage.getPaths();
        // Only the first path of the stage is followed.
        _path = _paths[0];
		_active = _path.findSegment(_car.getCenter());
        _targetV = _path.getSegments()[_active].getSegment().getB();		
		_targetP = _path.advance(car.getCenter(), _active, _lenp, EDGE);
		_target = _targetV;
		_lastTarget = _target;
		_rayStaticEnd = _car.getCenter();
		_rayDynamicEnd = _car.getCenter();
		
		_thinkFreq = 0;
	}
	
	private void init(int level)
    {
		_radius2 = Engine.square(100);
		// Look-ahead and path-advance lengths are scaled by an average speed of 150 percent: 6000
		// becomes 9000 and 8000 becomes 12000, so the static ray is 12000 and the dynamic ray
		// 11250 long.
		_lenv =         6000;
		_lenp =         8000;
		
		final int avgVel = 150;
		_lenv = _lenv * avgVel / 100;
		_lenp = _lenp * avgVel / 100;
		
		_lenv2 = Engine.square(_lenv);
		_lenp2 = Engine.square(_lenp);
		
		_lenRayStatic =  _lenv * 4 / 3;
		_lenRayDynamic =  _lenv * 5 / 4;
		_lenRayDynamic2 = Engine.square(_lenRayDynamic);
		
		_valuesObjects = OBJECT_VALUES1;
		_valueRoad = ROAD_VALUE1;
		
		_stateShoot = STATE_CANT_SHOOT;
    }
	
	/**
	 * Caches the squared weapon range for aimed(); it has to run after the car's weapon is set,
	 * and a car with no weapon gets range 0.
	 */
	public void prepare()
	{
		Weapon w = _car.getWeapon();
		
		if(w == null)
		{
			_rangeWeapon = 0;
		}
		else
		{
			_rangeWeapon = Engine.square(w.getRange());
		}
	}
	
	/**
	 * Full segment search from the car centre, unlike thinkSituation, which continues from the
	 * current _active.
	 */
	public void recalculate()
	{		
		_active = _path.findSegment(_car.getCenter());
	}
	
	public void start()
	{
		_car.start();
	}
	
	/**
	 * Order matters: thinkSituation sets _target before thinkMovement reads it, and shooting is
	 * skipped once the car has finished.
	 */
	public void think()
	{
		thinkSituation();
		
		thinkMovement(_target);
		if(!_car.isFinished())
		{
			thinkShooting();
		}

	}
	
	private void thinkMovement(final Point2D target)
	{
		final Point2D pc = _car.getCenter();
		
		final Vector2D oldv = _car.getVelocity();
		final Vector2D newv = tmpVector;
		// The desired velocity points from the car to the target but keeps the current speed, so
		// follow compares only headings. For example, a car at (0,0) moving (0,30) with target
		// (40,0) gets (40,0)*30/40 = (30,0).
		newv.setVector(pc, target);
		final long len = newv.len();
		newv.mul_T(oldv.len()).div_T(len);
		
		// A stationary car, or one whose scaled desired velocity is zero, is not steered.
		if(!oldv.isZero() && !newv.isZero())
		{
			if(_car.isActive())
			{
				// car only turns left or right - doesn't accelerate
				follow(oldv, newv);
			}
		}
	}
	
	private void thinkSituation()
	{
		final int visibility = 3;
		
		final Point2D pc = _car.getCenter();
		final Vector2D direction = _car.getDirection();
		
		Point2D target = null;
		Edge2D edge = null;
		
		// The search continues from the last segment, so progress along the path is tracked
		// incrementally.
		_active = _path.findSegment(pc, _active);		
		
		boolean close = false;
		
		// The car's position projected onto the path; targetP is measured along the path from this
		// point.
		final Point2D projCar = _path.project(pc, _active, 1, EDGE);
		
		// When the car is stopped, its facing direction stands in for the course so the look-ahead
		// still has a heading.
		Vector2D course = _car.getVelocity();
		if(course.isZero())
			course = direction;
		
		// pf is the point _lenv (9000) units ahead along the course; targetV is its projection
		// onto the path, searched within 3 segments.
		Vector2D vf = course.mul(_lenv).div(course.len());
		Point2D pf = pc.add(vf);
		
		// The scratch edges are cleared before the queries, which fill them with the path edge
		// under each candidate target.
		final Edge2D refEdgeV = tmpEdgeV;
		refEdgeV.copy(zeroEdge);
		final Edge2D refEdgeP = tmpEdgeP;
		refEdgeP.copy(zeroEdge);
		final Point2D targetV = _path.project(pf, _active, visibility, refEdgeV);
		final Point2D targetP = _path.advance(projCar, _active, _lenp, refEdgeP);

		_path.getSegment(_active).getSegment().getVector().normal();
		if(!close)
		{
			// The look-ahead projection is followed only while the car is on the road and that
			// projection is at least about 58% of _lenv away (squared distance against _lenv2/3);
			// otherwise the point along the path is used.
			if(_game.isOnRoad(_car) && targetV.dist2(pc) >= _lenv2 / 3)
			{
				target = targetV;
				edge = refEdgeV;
			}
			else
			{
				target = targetP;
				edge = refEdgeP;
			}
		}
		
		// The horizon axis: lateral offsets are measured along the normal of the path edge under
		// the target, with the target itself at offset zero.
		final Vector2D plane = edge.getVector().normal();
		
		final long len = direction.len();
		final Vector2D rayStatic = direction.mul(_lenRayStatic).div(len);
		final Vector2D rayDynamic = direction.mul(_lenRayDynamic).div(len);
		
		final Point2D endRay = pc.add(rayStatic);
		// Lane edges come from the foreground tile under the target, not under the car.
		final Tile tile = _stage.getFgTile(target);
		final Edge2D[] leftLane = _stage.getLeftLane(tile);
		final Edge2D[] rightLane = _stage.getRightLane(tile);
		// Horizon range in lateral units on either side of the target.
		final long min = -10000;
		final long max = 10000;
		
		//Collision Collidable - Obstacles

		Horizon.prepareSectionPool();
		{
			final Vector obstacles = temp;		
			// Static obstacles along the static ray's segment, kept only if the ray actually hits
			// them.
			_stage.getObstacles(pc, endRay, false, obstacles);
			chooseColliding(pc, rayStatic, obstacles, result);
			fillHorizon(_hznObstacles, min, max, NEUTRAL_VALUE, target, plane, result);
		}
		
		{
			final Vector cars = temp;
			// Cars within the dynamic ray's reach, kept only if the dynamic ray hits them.
			_stage.getCars(_car, _lenRayDynamic2, cars);
			chooseColliding(pc, rayDynamic, cars, result);
			fillHorizon(_hznCars, min, max, NEUTRAL_VALUE, target, plane, result);
		}

		{
			final Horizon hr = _hznObstacles;
			// After merging, offsets covered by both obstacles and cars carry their summed scores.
			hr.merge(_hznCars);
			
			// rl is the distance to the right lane edge along the plane. The left distance is
			// searched in the opposite direction and negated, so cl is the lane centre: rl 2000
			// and ll -1000 give cl 500.
			final long rl = findIntersection(target, plane, rightLane);
			final long ll = -findIntersection(target, plane.mul(-1), leftLane);
			final long cl = (rl + ll) / 2;
			hr.optimize();
			// ROAD_WIDTH / 75 is 50.
			hr.filterByDistance(cl, ROAD_WIDTH / 75);

			// The target moves to the point of the best-scored section closest to the lane centre;
			// a null winner leaves it on the path.
			final Section best = hr.findWinner();
			if(best != null)
			{
				final long offset = best.getClosest(cl);
				
				target = correct(target, plane, offset);
			}
		}
		
		_lastTarget = target;
		_targetV = targetV;
		_targetP = targetP;
		_target = target;
		
		_rayStaticEnd = pc.add(rayStatic);
		_rayDynamicEnd = pc.add(rayDynamic);
	};
	
	private void thinkShooting()
	{
        // Losing camera visibility resets the machine before the switch, so firing stops at once
        // and aiming must start over.
        if(!_car.isCameraVisible())
        {
             _stateShoot = STATE_CANT_SHOOT;
        }
		
		switch(_stateShoot)
		{
		case STATE_CANT_SHOOT:
			if (_car.canShoot() && _car.isCameraVisible())  
            {
                 _stateShoot = STATE_AIMING;
            }
			break;
		// Once a car is in the line of fire, the AI waits DELAY_START_SHOOTING (5) calls before
		// firing.
		case STATE_AIMING:
			if (aimed())
            {
				_stateCounter = DELAY_START_SHOOTING;
                 _stateShoot = STATE_PREPARE_SHOOTING;
            }
			break;
		case STATE_PREPARE_SHOOTING:
			_stateCounter--;
			if (_stateCounter == 0)
            {
                 _stateShoot = STATE_SHOOTING;
            }
			break;
		// Firing continues while aimed. When aim is lost, the AI keeps firing for up to
		// DELAY_FINISH_SHOOTING calls, returns to SHOOTING if aim comes back, and returns to
		// AIMING when the count runs out.
		case STATE_SHOOTING:
			shoot();
			if(!_car.hasAmmo())
            {
                 _stateShoot = STATE_CANT_SHOOT;
            }
			else if(!aimed())
            {
				_stateCounter = DELAY_FINISH_SHOOTING;
                 _stateShoot = STATE_FINISH_SHOOTING;
            }
			break;
		case STATE_FINISH_SHOOTING:
			shoot();
			if(!_car.hasAmmo())
            {
                 _stateShoot = STATE_CANT_SHOOT;
            }
			else
			{
				if (aimed())
	            {
	                 _stateShoot = STATE_SHOOTING;
	            }
				else
				{
					_stateCounter--;
					if (_stateCounter == 0)
		            {
		                 _stateShoot = STATE_AIMING;
		            }
				}
			}
			break;
		}
	}
	
	private boolean aimed()
	{
		// Tests whether the aim ray from the weapon's end point hits the frame of any other car
		// within weapon range. It reads the weapon directly, so the car must have one whenever the
		// machine reaches this point.
		final Point2D pray = _car.getWeapon().getWeaponEnd(_car.getCenter(), _car.getDirection());
		final Vector2D vray = _car.getAimVector();
		
		final Vector cars = result;
		_stage.getCars(_car, _rangeWeapon, cars);
		
		final int size = cars.size();
		for(int i = 0; i < size; i++)
		{
			final Car opponent = (Car)cars.elementAt(i);
			if(opponent != _car)
			{
				final Point2D[] rect = opponent.getFraming(true);
				final boolean test = engineOOBB.intersectsT(pray, vray, rect);
				if(test)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	private void shoot()
	{
		// A shot is fired only when reloaded, and the returned object is handed to the game.
		if (_car.hasReloaded())
        {
    		final Destructive d = _car.shoot();
    		_game.addDestructive(d);
        }
	}
	
	private void fillHorizon(final Horizon horizon,
							 final long minRange,
			                 final long maxRange,
			                 final int defaultValue,
							 final Point2D target,
			                 final Vector2D plane,
			                 final Vector objects)
	{
		// Resets the horizon to one section over [minRange, maxRange] with defaultValue, then
		// marks each object on it.
		horizon.init(minRange, maxRange, defaultValue);
		markOnHorizon(horizon, target, plane, objects);
	}
	
	private void markOnHorizon(final Horizon horizon,
							   final Point2D target,
							   final Vector2D plane,
			                   final Vector objects)
	{
		final int size = objects.size();
		for(int i = 0; i < size; i++)
		{
			final Shape shape = (Shape)objects.elementAt(i);
			final int mode = Engine.getMode(_car, shape);
			final Engine engine = Engine.getInstance(mode);
			final Shape opaqued = engine.opaque(_car, shape);
			
			// calc horizon and add a new section
			final long[] cast = engine.rayCollides(opaqued, _car.getCenter(), target, plane);
			final int value = estimate((Elementary)shape);
			horizon.addSection(cast[0], cast[1], value);
		}
	}
	
	private long findIntersection(final Point2D target,
			                       final Vector2D plane,
			                       final Edge2D[] edges)
	{
		// work on coordinates scaled down by 64 and scale the distance back up
		final Vector2D splane = tmpVector;
		splane.x = plane.x >> 6;
		splane.y = plane.y >> 6;
		final Point2D starget = tmpPoint;
		starget.x = target.x >> 6;
		starget.y = target.y >> 6;
		
		
		// Returns the distance to the first edge hit, in array order.
		for(int i = 0; i < edges.length; i++)
		{
			Edge2D e = edges[i];
			Point2D p = engineOOBB.intersectsP(starget, splane, e.getA(), e.getVector());
			
			if(p != null)
			{
				// Scaling back by 64 drops up to 63 units of precision: a scaled distance of 40
				// becomes 2560.
				return p.dist(starget) << 6;
			}
		}
		// When no edge is met, the road width stands in for the distance.
		return ROAD_WIDTH;
	}
	
	private int estimate(final Elementary elem)
	{
		return _valuesObjects[elem.getEID()][elem.getType()];
	}
	
	private int estimateRoad()
	{
		return _valueRoad;
	}
	
	private Point2D correct(final Point2D target,
			                final Vector2D plane,
			                final long offset)
	{
		// Moves the target by offset units along the plane's unit direction: plane (0,5) with
		// offset 200 adds (0,1000)/5 = (0,200).
		return target.add(plane.mul(offset).div(plane.len()));
	}
	
	private void chooseColliding(final Point2D pc,
			                     final Vector2D ray,
			                     final Vector obstacles,
			                     final Vector result)
	{		
		//mass 99999 means the object is static
		
		result.removeAllElements();
		final int size = obstacles.size();
		for(int i = 0; i < size; i++)
		{
			final Shape testshape;
			final Shape shape = (Shape)obstacles.elementAt(i);
			final int mode = Engine.getMode(_car, shape);
			final Engine engine = Engine.getInstance(mode);
			
			if(shape.getMass()==Shape.MASS_SOLID)
				testshape = engine.opaque(_car,shape);
			else
				testshape = shape;
			
			if(engine.rayTIntersection(testshape, pc, ray))
				result.addElement(shape);
		}	
		
	}
	
	private void follow(final Vector2D oldv, final Vector2D newv)
	{
		// Steers by one handling step per call, based on the signed angle between the current and
		// desired velocity.
		final int oldAngle = oldv.getAngle();
		final int newAngle = newv.getAngle();
		int diff = Engine.diff(newAngle, oldAngle);
       	
		final int delta = _car.getDefaultHandling();
		int angleStep = _car.getDefaultSkid();
		
		//avoid division by zero
		angleStep >>= 6;
		// Shifting by 6 and adding one keeps the divisor at least 1.
		angleStep++;
		final int i = Engine.abs(diff) / (angleStep);
		
		final int angSpeed = _car.getAngSpeed();
		// difference is how far the car's current angular speed is from the needed turn.
		int difference = (Engine.diff(diff, angSpeed));
        difference = (Engine.abs(difference));
		
        if(diff > 0)
        {
        	if(_car.isTurningLeft())
        	{
        		//Car turns left and should turn right
        		//Check with tire influence
        		final int tireSpeed = _car.getTireInfluence(_car.getDeflection());
                
        		if(tireSpeed >= difference)
        		{
        			//if tire influence is enough, turn right
        			_car.turnRight(delta);
        		}
        		else
	            {
        			//Check with speed value
            		final int contra = Engine.abs(_car.getDeflection()) / delta;
            		final int rest = ((difference - tireSpeed)/delta);
                    if (rest > contra)
                    {
                    	_car.turnLeft(delta);    
                    }
                    else
                    {
                    	//cancel turning
                    	_car.turnZero(delta);
                    }
	            }
        	}
        	else
        	{
        		//Car not turning left, turn left
        		_car.turnLeft(delta);
        	}
        }
        else if(diff < 0)
        {
        	// Mirror of the case above for the other direction; a diff of zero leaves the controls
        	// untouched.
        	if(_car.isTurningRight())
        	{
        		//Car turns right and should turn left
        		//Check with tire influence
        		final int tireSpeed = _car.getTireInfluence(_car.getDeflection());
        		
        		if(tireSpeed >= difference)
        		{
        			//if tire influence is enough, turn left
        			_car.turnLeft(delta);
        		}
        		else
	            {
        			//Check with speed value
                    final int contra = Engine.abs(_car.getDeflection()) / delta;
                    final int rest = ((difference - tireSpeed) / delta);
                    if(rest > contra)
                    {
                    	_car.turnRight(delta);
                    }
                    else
                    {
                    	//cancel turning
                    	_car.turnZero(delta);
                    }
	            }
        	}
        	else
        	{
        		//Car not turning right, turn right
        		_car.turnRight(delta);
        	}
        }
	}
	
	/**
	 * Debug overlay in stage coordinates: a green dot for the look-ahead target, yellow for the
	 * path-advance target, a white circle and line for the final target, and red and orange lines
	 * for the static and dynamic rays.
	 */
	public void draw(Graphics g)
	{
		int x = _targetV.getX();
		int y = _targetV.getY();
		
		g.setColor(0xff00);
		g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
		
		x = _targetP.getX();
		y = _targetP.getY();
		g.setColor(0xffff00);
		g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
		
		x = _target.getX();
		y = _target.getY();
		
		g.setColor(0xffffff);
		g.drawArc(x - 5, y - 5, 10, 10, 0, 360);
		g.drawLine(_car.getCenter().getX(), _car.getCenter().getY(), x, y);
	
		x = _rayStaticEnd.getX();
		y = _rayStaticEnd.getY();
		g.setColor(0xff0000);
		g.drawLine(_car.getCenter().getX(), _car.getCenter().getY(), x, y);
		
		x = _rayDynamicEnd.getX();
		y = _rayDynamicEnd.getY();
		g.setColor(0xff8000);
		g.drawLine(_car.getCenter().getX(), _car.getCenter().getY(), x, y);
	}
	
}
