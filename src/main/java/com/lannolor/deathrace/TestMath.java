/*
 * Runs fixed int and long checks on comparison, addition, multiplication, division and shifts. It
 * throws an IllegalStateException carrying the computed value at the first result that differs
 * from its expected literal. test() runs the groups in a set order, so a failure stops every later
 * group. Most long operands sit near or past 2^32 (4294967296), so their correct results need all
 * 64 bits.
 */
package com.lannolor.deathrace;

public class TestMath {

	public void test() {
		this.compare();
		this.add();
		this.mul();
		this.div();
		this.bitshift();
	}

	private void compare() {
		// a is the more negative value, so a <= b must hold; the message prints a < b, which is
		// also true for these operands.
		long a = -4221990641L;
		long b = -4221333237L;
		
		if(!assertEquals(a <= b, true)) {
			throw new IllegalStateException("compare test1 failed: " + (a < b));
		}
	}

	private void add() {
		// 2147483640 + 2 = 2147483642 stays below Integer.MAX_VALUE (2147483647), and -2047483640
		// - 10 stays above Integer.MIN_VALUE, so none of these int sums wrap.
		int a = 2147483640;
		int b = 2;
		
		if(!assertEquals(a + b, 2147483642)) {
			throw new IllegalStateException("add test1 failed: " + (a + b));
		}

		a = -2047483640;
		b = -10;
		
		if(!assertEquals(a + b, -2047483650)) {
			throw new IllegalStateException("add test2 failed: " + (a + b));
		}
		
		a = -2047483640;
		b = 10;
		
		if(!assertEquals(a + b, -2047483630)) {
			throw new IllegalStateException("add test3 failed: " + (a + b));
		}

		long c = 4294967296L;
		long d = 2;
		
		if(!assertEquals(c + d, 4294967298L)) {
			throw new IllegalStateException("add test4 failed: " + (c + d));
		}
		

		c = -4294967266L;
		d = -10;
		
		if(!assertEquals(c + d, -4294967276L)) {
			throw new IllegalStateException("add test5 failed: " + (c + d));
		}

		c = -4294967266L;
		d = 10;
		
		if(!assertEquals(c + d, -4294967256L)) {
			throw new IllegalStateException("add test6 failed: " + (c + d));
		}}

	private void sub() {
	}

	private void mul() {
		long a = 4294967296L;
		long b = 128;
		
		if(!assertEquals(a * b, 549755813888L)) {
			throw new IllegalStateException("mul test1 failed: " + (a * b));
		}
		
		a = 4294967296L;
		b = -128;
		if(!assertEquals(a * b, -549755813888L)) {
			throw new IllegalStateException("mul test2 failed: " + (a * b));
		}
		
		a = -4294967296L;
		b = 128;
		if(!assertEquals(a * b, -549755813888L)) {
			throw new IllegalStateException("mul test3 failed: " + (a * b));
		}

		a = -4294967296L;
		b = -128;
		if(!assertEquals(a * b, 549755813888L)) {
			throw new IllegalStateException("mul test4 failed: " + (a * b));
		}
	}

	private void div() {
		// 4294967256 / 8 is exactly 536870907, so Java's truncation toward zero leaves no
		// remainder and only the sign changes across the four sign cases.
		long a = 4294967256L;
		long b = 8;

		if(!assertEquals(a / b, 536870907)) {
			throw new IllegalStateException("div test1 failed: " + (a / b));
		}
		
		a = -4294967256L;
		b = 8;

		if(!assertEquals(a / b, -536870907)) {
			throw new IllegalStateException("div test2 failed: " + (a / b));
		}

		a = 4294967256L;
		b = -8;

		if(!assertEquals(a / b, -536870907)) {
			throw new IllegalStateException("div test3 failed: " + (a / b));
		}

		a = -4294967256L;
		b = -8;

		if(!assertEquals(a / b, 536870907)) {
			throw new IllegalStateException("div test4 failed: " + (a / b));
		}
	}
	
	private void bitshift() {
		// 2^32 >> 6 = 2^26 = 67108864; the arithmetic shift keeps the sign, so the negative
		// operand gives -67108864.
		long a = 4294967296L;
		int b = 6;
		
		if(!assertEquals(a >> b, 67108864)) {
			throw new IllegalStateException("bitshift test1 failed: " + (a >> b));
		}
		
		a = -4294967296L;
		if(!assertEquals(a >> b, -67108864)) {
			throw new IllegalStateException("bitshift test2 failed: " + (a >> b));
		}

		// 68100000 << 6 = 68100000 * 64 = 4358400000, which is past the int range, so the result
		// is only right if the long shift keeps the high bits.
		a = 68100000L;
		if(!assertEquals(a << b, 4358400000L)) {
			throw new IllegalStateException("bitshift test3 failed: " + (a << b));
		}

		a = -68100000L;
		if(!assertEquals(a << b, -4358400000L)) {
			throw new IllegalStateException("bitshift test4 failed: " + (a << b));
		}
	}
	
	/**
	 * int arguments widen to long, so the int-literal expectations in div and bitshift compare by
	 * value.
	 */
	private boolean assertEquals(long left, long right) {
		return left == right;
	}
	
	private boolean assertEquals(boolean left, boolean right) {
		return left == right;
	}
}
