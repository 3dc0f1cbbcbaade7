package com.velvevo.s.co.indexeur;

public interface IWIndex {
	/**
	 * Index de type alpha
	 */
	public static final String TYPE_ALPHA = "alpha";
	
	/**
	 * Index de type alpha,borne min, borne max
	 */
	public static final String TYPE_ALPHABORNEINT = "alphaborneint";
	
	public String hGetCode();
	public String hGetType();
	
	public int hGetNbOccMin();
	public int hGetNbOccMax();
	public void hSetNbOccMin(int pNbOccMin) throws Exception;
	public void hSetNbOccMax(int pNbOccMax) throws Exception;
}
