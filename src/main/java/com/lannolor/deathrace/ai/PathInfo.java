/*
 * Mutable pair of int bounds held by each PathSegment.
 */
package com.lannolor.deathrace.ai;

public class PathInfo {

	public int minv;
	public int maxv;
	
}
