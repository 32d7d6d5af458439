/*
 * Private constructor blocks instantiation; the class declares no members.
 */
package com.lannolor.mof;

public class Resources
{
	private Resources()		{	super();	}
}
