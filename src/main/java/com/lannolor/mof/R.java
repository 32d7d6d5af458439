package com.lannolor.mof;

/** automatically generated */
public final class R
{
	public static final class raw
	{
		public static final int strings_en=0x7f030000;
		public static final int strings_fr=0x7f030001;
	}
	public final static class drawable
	{
		public static final int icon=0x7f020000;
		public static final int music0=0x7f020001;
		public static final int music1=0x7f020002;
	}
	public final static class attr
	{}	
}
