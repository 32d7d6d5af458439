package com.lannolor.agave.utils;

/**
 * The J2ME java.util.Vector: the non-generic element methods of java.util.Vector.
 */
public class Vector extends java.util.Vector {

	public Vector() {
		super();
	}

	/**
	 * Capacity only reserves room; the vector starts with size zero.
	 */
	public Vector(int initialCapacity) {
		super(initialCapacity);
	}
}
