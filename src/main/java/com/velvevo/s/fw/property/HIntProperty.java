/*
 * Stores an int per integer level in a chain linked through fDefault, with the highest level at
 * the head. hUpdate returns the head, which may be a new object. hGetValue returns either the
 * head's value or the value of exactly one level.
 */
package com.velvevo.s.fw.property;

public final class HIntProperty {
	private int fValue=0;
	private int fLevel=0;
	private HIntProperty fDefault=null;

	public HIntProperty(){
	}
	public HIntProperty(int pValue, int pLevel) {
		super();
		fValue = pValue;
		fLevel = pLevel;
	}
	public static int hGetValue(HIntProperty pProperty) throws XPropertyNotFoundException {
		int vResult = 0;
		if (pProperty==null)
			throw new XPropertyNotFoundException();
		vResult = pProperty.fValue;
		return vResult;
	}
	/**
	 * A negative pLevel reads the head, which is the highest level set. Any other level must match
	 * exactly: chain 3→1 answers level 1 but throws for level 2.
	 */
	public static int hGetValue(HIntProperty pProperty, int pLevel) throws XPropertyNotFoundException {
		int vResult = 0;
		if (pProperty==null)
			throw new XPropertyNotFoundException();
		if(pLevel<0)
			vResult=pProperty.fValue;
		else
			vResult = pProperty.xGetValue(pLevel);
		return vResult;
	}

	public static int[] hListAllLevels(HIntProperty pProperty){
		int[] vResult = null;
		int vNbLevel = 0;
		HIntProperty vProperty = pProperty;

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
	public static HIntProperty hUpdate(HIntProperty pProperty, int pValue, int pLevel) {
		HIntProperty vResult=pProperty;
		if (pProperty==null)
			vResult=new HIntProperty(pValue,pLevel);
		else
			vResult=pProperty.xUpdate(pValue,pLevel);
		return vResult;
	}
	public String toString() {
		return new StringBuffer().append(fValue).append(" (").append(fLevel).append(')').toString();
	}
	
	


	public int xGetValue(int pLevel) throws XPropertyNotFoundException{
		int vResult = 0;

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
	 * Keeps levels strictly descending and unique. The returned node must replace the caller's
	 * reference, because it is a new object for an equal or higher level, while a lower level
	 * changes this chain in place.
	 */
	public HIntProperty xUpdate(int pValue, int pLevel){
		HIntProperty vResult=this;
		HIntProperty vProp;

		if (pLevel==fLevel){
			vResult = new HIntProperty(pValue,pLevel);
			vResult.fDefault=fDefault;
		}else{
			if (pLevel>fLevel){
				vResult = new HIntProperty(pValue,pLevel);
				vResult.fDefault=this;
			}else{
				if (fDefault==null){
					vProp = new HIntProperty(pValue,pLevel);
					fDefault=vProp;
				}else{
					fDefault=fDefault.xUpdate(pValue,pLevel);
				}
			}
		}
		return vResult;
	}
}
