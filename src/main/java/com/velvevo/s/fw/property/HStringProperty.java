/*
 * Stores a String per integer level in a chain whose head has the highest level and whose fDefault
 * links lead downward. HStringListProperties keeps one chain per key and always stores the head
 * that hUpdate returns. A level's value is read by exact match, or the head's value is read
 * directly.
 */
package com.velvevo.s.fw.property;

public final class HStringProperty {
	private String fValue=null;
	private int fLevel=0;
	private HStringProperty fDefault=null;

	public HStringProperty(){
	
	}
	public HStringProperty(String pValue, int pLevel) {
		super();
		fValue = pValue;
		fLevel = pLevel;
	}
	public static String hGetValue(HStringProperty pProperty) throws XPropertyNotFoundException {
		String vResult = null;
		if (pProperty==null)
			throw new XPropertyNotFoundException();
		vResult = pProperty.fValue;
		return vResult;
	}
	/**
	 * A null property (an unknown key in the callers' tables) throws. A negative pLevel returns
	 * the head's value, meaning the highest level set.
	 */
	public static String hGetValue(HStringProperty pProperty, int pLevel) throws XPropertyNotFoundException {
		String vResult = null;
		if (pProperty==null)
			throw new XPropertyNotFoundException();
		if(pLevel<0)
			vResult=pProperty.fValue;
		else
			vResult = pProperty.xGetValue(pLevel);
		return vResult;
	}

	/**
	 * Counts the nodes first to size the array, then fills it head first, so levels come out in
	 * descending order.
	 */
	public static int[] hListAllLevels(HStringProperty pProperty){
		int[] vResult = null;
		int vNbLevel = 0;
		HStringProperty vProperty = pProperty;

		if (vProperty==null)
			vResult = new int[0];
		else{
			vNbLevel=1;
			while (vProperty.fDefault!=null){
				vProperty = vProperty.fDefault;
				vNbLevel++;
			}
			vResult = new int[vNbLevel];
			vNbLevel=0;
			vProperty = pProperty;
			while (vProperty!=null){
				vResult[vNbLevel++] = vProperty.fLevel;
				vProperty = vProperty.fDefault;
			}
		}
		return vResult;
	}
	public static HStringProperty hUpdate(HStringProperty pProperty, String pValue, int pLevel) {
		HStringProperty vResult=pProperty;
		if (pProperty==null)
			vResult=new HStringProperty(pValue,pLevel);
		else
			vResult=pProperty.xUpdate(pValue,pLevel);
		return vResult;
	}
	public String toString() {
		return new StringBuffer().append(fValue).append(" (").append(fLevel).append(')').toString();
	}
	
	


	/**
	 * An exact match is required: a lower level found while walking down, or the end of the chain,
	 * means pLevel was never set, so the method throws.
	 */
	public String xGetValue(int pLevel) throws XPropertyNotFoundException{
		String vResult = null;

		if (pLevel==fLevel)
			vResult = fValue;
		else{
			if (pLevel<fLevel && fDefault!=null)
				vResult=fDefault.xGetValue(pLevel);
			else
				throw new XPropertyNotFoundException();
		}

		return vResult;		
	}



	/**
	 * Keeps levels strictly descending. Example: updating chain 3→1 at level 1 rebuilds node 1
	 * inside the chain and returns head 3; updating it at level 4 returns a new head 4 above 3.
	 */
	public HStringProperty xUpdate(String pValue, int pLevel){
		HStringProperty vResult=this;
		HStringProperty vProp;

		if (pLevel==fLevel){
			vResult = new HStringProperty(pValue,pLevel);
			vResult.fDefault=fDefault;
		}else{
			if (pLevel>fLevel){
				vResult = new HStringProperty(pValue,pLevel);
				vResult.fDefault=this;
			}else{
				if (fDefault==null){
					vProp = new HStringProperty(pValue,pLevel);
					fDefault=vProp;
				}else{
					fDefault=fDefault.xUpdate(pValue,pLevel);
				}
			}
		}
		return vResult;
	}
}
