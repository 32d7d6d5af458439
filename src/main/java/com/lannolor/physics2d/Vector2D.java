package com.lannolor.physics2d;

public final class Vector2D
{
	
	private static final long LENGTH_VECTOR_ROTATION = 0x0280;
	private static final int LENGTH_VECTOR_ZERO = 0x0001;
	
	private static final Vector2D VECTOR_ZERO = new Vector2D( LENGTH_VECTOR_ZERO, 0 );
	
	/** Default rotation base; rotations against it are scaled back to this vector's length */
	private static final Vector2D VECTOR_ROTATION  = new Vector2D( LENGTH_VECTOR_ROTATION, 0 );
	
	/** A temp variable */
	private static final Vector2D tmpVector = new Vector2D();
	
	private int _angle;
	private boolean _fAngle;
	
	//-------------------------
	// Coordinates
	//-------------------------
	/**
	 * X-axis coordinate.
	 */
	public long x = 0;
	
	/**
	 * Y-axis coordinate.
	 */
	public long y = 0;
	
	//-------------------------
	// Variables
	//-------------------------
	private long _length = 0;
	private long _length2 = 0;
	private boolean _fLen = false;
	private boolean _fLen2 = false;
	private Vector2D _rotv = VECTOR_ROTATION;
	
	//-------------------------
	// Constructor
	//-------------------------	
	
	/**
	 * Creates a new instance of Vector2D. The vector is zero.
	 */
	public Vector2D()
	{
		super();
	}
	
	public Vector2D( final long x, final long y )
	{
		this();
		this.x = x;
		this.y = y;
	}
	
	public Vector2D( final int x, final int y )
	{
		// Integer coordinates are whole units and are stored with 6 fraction bits, so (3, 1)
		// becomes (192, 64). The long constructor takes values that are already scaled.
		this( (long)x << Engine.SHIFT, (long)y << Engine.SHIFT );
	}
	
	public Vector2D( final Point2D start, final Point2D end )
	{
		this();
		x = end.x - start.x;
		y = end.y - start.y;
	}
	
	private Vector2D( final Vector2D rotv )
	{
		this();
		this._rotv = rotv;
	}

	//-------------------------
	// Self methods
	//-------------------------
	public Vector2D setVector( final Vector2D v )
	{
		reset();
		this.x = v.x;
		this.y = v.y;
		// Take the source's base along with its coordinates. The other overloads restore the
		// default base through reset().
		this._rotv = v._rotv;
		return this;
	}
	
	public Vector2D setVector( final Point2D start, final Point2D end )
	{
		reset();
		this.x = end.x - start.x;
		this.y = end.y - start.y;
		return this;
	}
	
	public Vector2D setVector( final long x, final long y )
	{
		reset();
		this.x = x;
		this.y = y;
		return this;
	}
	
	//-------------------------
	// Private methods
	//-------------------------
	private void reset()
	{
		// This clears the cached lengths and the rotation base. Use resetFlags() when only the
		// coordinates change.
		this._length = 0;
		this._length2 = 0;
		this._fLen = false;
		this._fLen2 = false;
		this._rotv = VECTOR_ROTATION;
	}
	
	private void resetFlags()
	{
		this._fLen = false;
		this._fLen2 = false;
	}
	
	//-------------------------
	// Methods
	//-------------------------
	/**
	 * Uses a copy of this vector as the base for later rotations.
	 *
	 */
	public void base()
	{
		// Copy the base so that later changes to this vector do not move it.
		_rotv = new Vector2D();
		_rotv.setVector( this );
	}
	
	/**
	 * Returns the length of this vector. (Cached)
	 * @return this vector's length
	 */
	public long len()
	{
		// The cache is cleared only by setVector, rotate_T and the mul_T, div_T, add_T and sub_T
		// methods.
		// Assigning x or y directly leaves a stale length here.
		if( !_fLen )
		{
			_fLen = true;
			_length = Engine.sqrt( len2() );
		}
		return _length;
	}
	
	/**
	 * Returns the square of the magnitude of this vector. This method is most often 
	 * used when a quick comparison between two vectors based on their magnitude needs 
	 * to be performed. Because it avoids the square root calculation, it executes 
	 * significantly faster than the extented magnitude method. (Cached)
	 *
	 * Note: The square of the magnitude is equal to the dot product of a vector with itself.
	 * 
	 * @return the square of the magnitude
	 */
	public long len2()
	{
		if( !_fLen2 )
		{
			_fLen2 = true;
			_length2 = dot( this );
		}
		return _length2;
	}
	
	/**
	 * Creates a New Vector2D which is Normal from This Vector2D
	 * 
	 * @return New Vector2D which is Normal from This Vector2D
	 */
	public Vector2D normal()
	{
		return new Vector2D( -y, x );
	}
	
	/**
	 * It is used to find out the normal to a Vector2D.
	 * 
	 * @return This Vector2D which is Normal from This Vector2D
	 */
	public Vector2D normal_T()
	{		
		// The length is not changed by a 90 degree turn, so the cached values stay valid without
		// resetFlags().
		long tmp = x;
		x = -y;
		y = tmp;		
		return this;
	}
	
	/**
	 * Creates a New Vector2D which is the rotation base rotated by the given angle.
	 * 
	 * @return New Vector2D which is Rotated with given angle
	 */
	public Vector2D rotate( final int angle )
	{		
		// The result shares this vector's base, so rotating it again rotates from the same base.
		final Vector2D v = new Vector2D( _rotv );
		
		v.x =  Engine.cos( angle, _rotv.x ) + Engine.sin( angle, _rotv.y );
		v.y = -Engine.sin( angle, _rotv.x ) + Engine.cos( angle, _rotv.y );
		
		// The default base has length 0x0280 (640), so the result is rescaled to this vector's
		// length. With len() 128, a base component of 640 becomes 640 * 128 / 640 = 128. A custom
		// base from base() is returned unscaled, at that base's own length.
		return this._rotv == VECTOR_ROTATION ? v.mul_T( len() ).div_T( LENGTH_VECTOR_ROTATION ) : v;
	}
	
	/**
	 * It is used to Rotates a Vector2D.
	 * 
	 * @return This Vector2D which is Rotated with given angle from This Vector2D
	 */
	public Vector2D rotate_T( final int angle )
	{
		// Read the length before x and y are overwritten. The rotation uses only _rotv, and a
		// custom base gives the base's length, not the old one, so the cache is cleared.
		final long len = len();
		resetFlags();
		
		this.x =  Engine.cos( angle, _rotv.x ) + Engine.sin( angle, _rotv.y );
		this.y = -Engine.sin( angle, _rotv.x ) + Engine.cos( angle, _rotv.y );
		
		return _rotv == VECTOR_ROTATION ? mul_T( len ).div_T( LENGTH_VECTOR_ROTATION ) : this;
	}
	
	/**
	 * It is used to Project a Vector2D onto This One.
	 * 
	 * @return Vector2D- New Vector which is <B>v</B> Projected onto This Vector2D
	 */
	public Vector2D proj( final Vector2D v )
	{
		// The product is formed before dividing, which keeps precision in integer arithmetic. A
		// zero-length vector makes this divide by zero.
		return mul( dot( v ) ).div_T( len2() );
	}
	
	/**
	 * It is used to Project a Vector2D onto This One.
	 * 
	 * @return Vector2D- The <B>v</B> Vector2D, set to its Projection onto This Vector2D
	 */
	public Vector2D proj_T( final Vector2D v )
	{		
		final long len2 = len2();		
		 
		// This uses the single shared static scratch vector, so v may be this vector itself. Calls
		// must not overlap.
		tmpVector.setVector( this ).mul_T( dot( v ) ).div_T( len2 );
		
		return v.setVector( tmpVector );
	}
	
	/**
	 * It is used to find out the Dot Product between to Vector2D.
	 * 
	 * @return long- Dot Product between To Vector2D Instances 
	 */
	public final long dot( final Vector2D v )
	{
		// Products of large fixed-point coordinates can overflow long, and no check is made.
		return x * v.x + y * v.y;
	}
	
	/**
	 * It is used to find out the Cross Product between to Vector2D.
	 * 
	 * @return long- Cross Product between To Vector2D Instances 
	 */
	public final long cross( final Vector2D v )
	{
		return x * v.y - y * v.x;
	}
	
	/**
	 * It is used to Multiply This Vector2D By Scalar
	 * 
	 * @return Vector2D - New Multiplied Vector By Scalar
	 */
	public final Vector2D mul( final long scalar )
	{
		return new Vector2D( x * scalar, y * scalar );
	}
	
	/**
	 * It is used to Multiply This Vector2D By Scalar
	 * 
	 * @return Vector2D - This Multiplied Vector By Scalar
	 */
	public Vector2D mul_T( final long scalar )
	{
		resetFlags();
		
		x *= scalar;
		y *= scalar;
		return this;
	}
	
	/**
	 * It is used to Divide This Vector2D By Scalar
	 * 
	 * @return Vector2D - New Divided Vector By Scalar
	 */
	public final Vector2D div( final long scalar )
	{
		return new Vector2D( x / scalar, y / scalar );
	}
	
	/**
	 * It is used to Divide This Vector2D By Scalar
	 * 
	 * @return Vector2D - This Divided Vector By Scalar
	 */
	public Vector2D div_T( final long scalar )
	{
		resetFlags();
		
		x /= scalar;
		y /= scalar;
		return this;
	}
	
	/**
	 * It is used to Add Given Vector2D With This Vector2D Instance
	 * 
	 * @return Vector2D - New Vector which is Created by Adding This Vector by ( <B>v</B> )Vector2D instance
	 */
	public final Vector2D add( final Vector2D v )
	{
		return new Vector2D( x + v.x, y + v.y );
	}
	
	/**
	 * It is used to Add Given Vector2D with This Vector2D Instance,
	 * Instead of creating an new Vector2D instance, it would update This Instance.
	 * 
	 *  
	 * @return Vector2D - Updated ( This )Vector2D Instance
	 */
	public Vector2D add_T( final Vector2D v )
	{
		resetFlags();
		
		x += v.x;
		y += v.y;
		return this;
	}
	
	/**
	 * It is used to Subtract Given Vector2D With This Vector2D Instance
	 * 
	 * @return Vector2D - New Vector which is Created by Substructed ( <B>v</B> )Vector2D From This Vector
	 */
	public final Vector2D sub( final Vector2D v )
	{
		return new Vector2D( x - v.x, y - v.y );
	}
	
	/**
	 * It is used to Subtract Given Vector2D with This Vector2D Instance,
	 * Instead of creating an new Vector2D instance, it would update This Instance.
	 * 
	 *  
	 * @return Vector2D - Updated ( This )Vector2D Instance
	 */
	public Vector2D sub_T( final Vector2D v )
	{
		resetFlags();
		
		x -= v.x;
		y -= v.y;
		return this;
	}
	
	
	/**
	 * It is used to check given Vector2D is zero or not
	 * 
	 * @return boolean - 
	 * <B>true - </B> when 
	 * <pre>
	 * this.x == 0 and
	 * this.y == 0</pre>
	 * 
	 * <B>false - </B> otherwis 
	 */
	public final boolean isZero()
	{
		return x == 0 && y == 0; 
	}
	
	/**
	 * Returns The Cosine of the Vector & Given Vector.
	 *
	 * @return cos(angle) as a fixed point value with 16 fraction bits
	 */
	public int cos( Vector2D v )
	{
		// The shift gives the result 16 fraction bits: parallel vectors give 65536. If either
		// vector has zero length, long division throws ArithmeticException.
		long dp1 = dot( v ) << Engine.SHIFT_ANGLE;
		long dp2 = len() * v.len();
		
		return (int)( dp1 / dp2 );
	}
	
	/**
	 * Returns The Angle of the Vector with X-Axis.
	 *
	 * @return angle = cos-1( a.b/|a| x |b| ), mirrored to 360 - angle when y > 0
	 */
	public int getAngle()
	{
		// VECTOR_ZERO is the x axis with raw length 1, so this measures the angle from positive x.
		final long dp1 = dot( VECTOR_ZERO ) << Engine.SHIFT_ANGLE;
		final long dp2 = dp1 / ( ( len() * VECTOR_ZERO.len() ) );
		
		int angle = Engine.arccos( dp2 );
		
		// arccos covers only half a turn. Positive y is mirrored, giving 360 - angle, so the full
		// circle is covered.
		if( y > 0 )
		{
			angle = 360 - angle;
		}
		return angle;
	}
	
	/**
	 * Returns The Angle of the Vector with Given Vector.
	 *
	 * @return angle = cos-1( a.b/|a| x |b| )
	 */
	public int getAngle( final Vector2D v2 )
	{	
		final long dp1 = dot( v2 ) << Engine.SHIFT_ANGLE;
		final long dp2 = dp1 / ( ( len() * v2.len() ) );
		
		
		int angle = Engine.arccos( dp2 );
		
		return angle;
	}
	
	public final int getX()
	{
		return Engine.round( x );
	}
	
	public final int getY()
	{
		return Engine.round( y );
	}

	//-------------------------
	// Overriden methods
	//-------------------------
	@Override
	public String toString()
	{
		return "[" + x + "," + y + "]::[" + getX() + "," + getY() + "]";
	}

}
