package com.lannolor.deathrace;

import com.lannolor.agave.MainLogic;
import com.lannolor.physics2d.Engine;

/**
 * Provides table-based sine and cosine for whole-degree angles, plus a stepwise line interpolator.
 * The interpolator keeps its state in static fields. initInterpolation must therefore run before
 * nextInterpolatedPos, and only one line can be stepped at a time.
 */
public class Utils {
	// Keyframe interpolation parameters
	private static int _x1, _y1, _x2, _y2;
	private static int _dx, _dy;
	private static int _ix, _iy;
	private static int _rest;

	/**
	 * One entry per degree from 0 to 90; sin(int) mirrors the other quadrants from it.
	 */
	public static final int[] sin = {                  0,1144,2287,3430,4572,5712,6850,
		7987,9121,10252,11380,12505,13626,14742,15855,
		16962,18064,19161,20252,21336,22415,23486,
		24550,25607,26656,27697,28729,29753,30767,
		31772,32768,33754,34729,35693,36647,37590,
		38521,39441,40348,41243,42126,42995,43852,
		44695,45525,46341,47143,47930,48703,49461,
		50203,50931,51643,52339,53020,53684,54332,
		54963,55578,56175,56756,57319,57865,58393,
		58903,59396,59870,60326,60764,61183,61584,
		61966,62328,62672,62997,63303,63589,63856,
		64104,64332,64540,64729,64898,65048,65177,
		65287,65376,65446,65496,65526,65536};


	private static int w = MainLogic.width;
	private static int h = MainLogic.height;

	public static int sin(int angle) {
		// Folds any angle into 0..360: -30 becomes 330, -360 becomes 360 and 400 becomes 40. An
		// angle of exactly 360 is left as is and handled by the last range below.
		if (angle < 0) {
			int c = Engine.abs(angle / 360);
			angle += (c + 1) * 360;
		}
		else if (angle > 360) {
			int c = angle / 360;
			angle -= c * 360;
		}

		return angle < 91 ? sin[angle] : angle < 181 ? sin[180 - angle] : angle < 271 ? -sin[angle - 180] : angle < 361 ? -sin[360 - angle] : 0;
	}
	
	/**
	 * Multiplies by the table value and shifts right by 16, so sin(30, 100) = (32768 * 100) >> 16
	 * = 50. The product is an int, so value must stay below 32768 in magnitude to avoid overflow.
	 */
	public static int sin(int angle, int value) {
		return (sin(angle) * value) >> 16;
	}
	
	public static int cos(int angle) {
		return sin(angle + 90);
	}

	public static int cos(int angle, int value) {
		return (sin(angle + 90) * value) >> 16;
	}

	public static void initInterpolation(int x1, int y1, int x2, int y2) {
		_x1 = x1; _y1 = y1; _x2 = x2; _y2 = y2;

		_dx   = Engine.abs(x2-x1);
		_dy   = Engine.abs(y2-y1);
		_rest = 0; 
		_ix   = _x1; 
		_iy   = _y1;
	}


	/**
	 * Keyframe interpolation 
	 */
	public static int[] nextInterpolatedPos(final int step) {
		int x = 0;
		int y = 0;

		// Each iteration moves one unit along the axis with the larger delta and adds the smaller
		// delta to _rest. When _rest reaches the larger delta, the other axis moves one unit as
		// well. From (0,0) to (4,2), two steps give x = 1 then 2 with _rest at 2 then 4, so the
		// second step also moves y and the call returns (2, 1). Nothing stops at (x2, y2); the
		// caller chooses how many steps to take.
		for (int i = 0; i < step; i++) {
			if (_dy >= _dx) {
				y = (_y1<_y2) ? y + 1 : y - 1;

				_rest += _dx;

				if (_rest >= _dy) {
					_rest -= _dy;
					x = (_x1<_x2) ? x + 1 : x - 1;
				}
			}
			else {
				x = (_x1<_x2) ? x + 1 : x - 1;

				_rest += _dy;

				if (_rest >= _dx) {
					_rest -= _dx;
					y = (_y1<_y2) ? y + 1 : y - 1;
				}
			}
		}

		_ix += x;
		_iy += y;

		return new int[]{ _ix, _iy };
	}
}
