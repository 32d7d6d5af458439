/*
 * Point in fixed point whose coordinates are either extended, meaning shifted left by
 * Engine.SHIFT, or plain. getX and getY turn them back into ints. Methods ending in _T change this
 * point; add and sub return new points.
 */
package com.lannolor.physics2d;

public final class Point2D{

	public static final int EXTENDED=0;
	public static final int NORMAL=1;

	public boolean extended=true;
	public long x;
	public long y;

	public Point2D(){
		super();
		x=0;
		y=0;
		extended=true;
	}

	/**
	 * add and sub pass false because their sums are already in the point's own scale. The extended
	 * flag is not set here, so it keeps the field default of true unless the calling constructor
	 * changes it.
	 */
	private Point2D(long x, long y, boolean extended){
		super();
		if(extended){
			this.x=x<<Engine.SHIFT;
			this.y=y<<Engine.SHIFT;
		}else{
			this.x=x;
			this.y=y;
		}
	}

	public Point2D(Point2D p){
		super();
		x=p.x;
		y=p.y;
		extended=p.extended;
	}

	public Point2D(int x, int y, int mode){
		this(x,y,mode==EXTENDED);
		extended=mode==EXTENDED;
	}

	public Point2D(long x, long y){
		this(x,y,true);
		extended=true;
	}

	public Point2D setPoint(Point2D p){
		x=p.x;
		y=p.y;
		extended=p.extended;
		return this;
	}
	
	/**
	 * Takes whole-unit values and shifts them; the extended flag is left as it was.
	 */
	public Point2D setPoint(long x, long y){
		this.x=x<<Engine.SHIFT;
		this.y=y<<Engine.SHIFT;
		return this;
	}
	
	public Point2D add(Vector2D v){
		return add(v.x,v.y);
	}
	
	public Point2D add_T(Vector2D v){
		x+=v.x;
		y+=v.y;
		return this;
	}
	
	public Point2D add(long x, long y){
		return new Point2D(this.x+x,this.y+y,false);
	}
	
	public Point2D sub(Vector2D v){
		return sub(v.x,v.y);
	}
	
	public Point2D sub_T(Vector2D v){
		x-=v.x;
		y-=v.y;
		return this;
	}
	
	public Point2D sub(long x, long y){
		return new Point2D(this.x-x,this.y-y,false);
	}

	public long dist(Point2D p){
		return Engine.sqrt(dist2(p));
	}
	
	public long dist2(Point2D p){
		return Engine.square(x-p.x)+Engine.square(y-p.y);
	}

	public Point2D rotate(Point2D center, int angle){
		Point2D p=new Point2D();
		long dx=x-center.x;
		long dy=y-center.y;
		// Rotates the offset from center and adds center back, so the center itself maps to
		// itself.
		p.x=Engine.cos(angle,dx)+Engine.sin(angle,dy)+center.x;
		p.y=-Engine.sin(angle,dx)+Engine.cos(angle,dy)+center.y;
		return p;
	}

	public Point2D rotateBy(int angle){
		Point2D p=new Point2D();
		p.x=Engine.cos(angle,x)-Engine.sin(angle,y);
		p.y=Engine.sin(angle,x)+Engine.cos(angle,y);
		return p;
	}
	
	public final int getX(){
		// Extended coordinates are rounded through Engine.round, while plain coordinates are cast.
		return extended?Engine.round(x):(int)x;
	}
	
	public final int getY(){
		return extended?Engine.round(y):(int)y;
	}

	public String toString(){
		return "["+x+","+y+"]::["+getX()+","+getY()+"]";
	}
}
