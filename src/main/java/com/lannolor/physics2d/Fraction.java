/*
 * Signed rational number that keeps its sign apart from a non-negative numerator and denominator.
 * Comparisons scale both numerators to the product of the denominators and then apply the signs.
 */
package com.lannolor.physics2d;

public class Fraction{
	
	public long numerator;
	public long denominator;
	public long sign;
	
	public Fraction(){
		numerator=0;
		denominator=0;
		sign=1;
	}

	public Fraction(long numerator){
		setFraction(numerator,1);
	}
	
	public Fraction(long numerator, long denominator){
		setFraction(numerator,denominator);
	}

	public void setFraction(Fraction f){
		setFraction(f.sign*f.numerator,f.denominator);
	}

	public void setFraction(long numerator){
		setFraction(numerator,1);
	}

	public void setFraction(long numerator, long denominator){
		// The stored sign is the product of the Engine.sgn results of both parts, and both
		// magnitudes are stored as absolute values.
		sign=Engine.sgn(numerator)*Engine.sgn(denominator);
		this.numerator=Engine.abs(numerator);
		this.denominator=Engine.abs(denominator);
	}

	public boolean greater(Fraction f){
		// For example, 1/2 against 2/3 gives common 6 and scaled numerators 3 and 4. The product
		// of the denominators must fit in a long.
		long common=denominator*f.denominator;
		long n1=getScaledNumerator(this,common);
		long n2=getScaledNumerator(f,common);
		return sign*n1>f.sign*n2;
	}
	
	public boolean lesser(Fraction f){
		long common=denominator*f.denominator;
		long n1=getScaledNumerator(this,common);
		long n2=getScaledNumerator(f,common);
		return sign*n1<f.sign*n2;
	}
	
	public boolean equal(Fraction f){
		long common=denominator*f.denominator;
		long n1=getScaledNumerator(this,common);
		long n2=getScaledNumerator(f,common);
		return sign*n1==f.sign*n2;
	}
	
	public boolean isNormFactor(){
		return numerator<=denominator&&numerator>=0&&denominator>=0;
	}
	
	public boolean isZero(){
		return numerator==0;
	}
	
	public boolean isOne(){
		// 2/2 counts as one, but zero and any negative value do not.
		return !isZero()&&numerator==denominator&&sign==1;
	}

	private long getScaledNumerator(Fraction f, long common){
		// Dividing first is exact because common is a multiple of f.denominator.
		return common/f.denominator*f.numerator;
	}

	public String toString(){
		return numerator+"/"+denominator;
	}
}
