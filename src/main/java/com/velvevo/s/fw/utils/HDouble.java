/*
 * Mutable holder for one double, with a public field and helpers to increment, decrement, set and
 * read it, letting callers share one counter or accumulator by reference.
 */
package com.velvevo.s.fw.utils;

public class HDouble {


 	public double fDouble = 0 ;

 	public HDouble(){
	}

	public HDouble(double pDouble){
		fDouble = pDouble;
	}

	public HDouble(Double pDouble){
		fDouble = pDouble.doubleValue();
	}


	public final double hIncreaseOne(){
		fDouble= fDouble + 1;
		return fDouble;
	}

	public final double hDecreaseOne(){
		fDouble= fDouble - 1;
		return fDouble;
	}

	public final double hGet(){
		return fDouble;
	}


	public final Double hGetDouble(){
		return new Double(fDouble);
	}

	public final void hSetZero(){
		fDouble= 0L;
	}

	public final void hSet(double pDouble){
		fDouble= pDouble;
	}

	public final void hSet(int pDouble){
		fDouble= pDouble;
	}
	/**
	 * Accepts any Number, such as Integer or Long, by converting through doubleValue(); a null
	 * argument throws NullPointerException.
	 */
	public final void hSet( Number pDouble){
		fDouble= pDouble.doubleValue();
	}

	public String toString() {
		return Double.toString(fDouble);
	}



}
