/*
 * Stores an Object per integer level in a chain ordered from the highest level at the head down
 * through fDefault. All changes pass through hUpdate, which returns the head to keep. Reads take
 * either the head's value (no level or a negative level) or the node whose level matches exactly.
 */
package com.velvevo.s.fw.property;

public final class HObjectProperty {
	private Object fValue=null;
	private int fLevel=0;
	private HObjectProperty fDefault=null;

	public HObjectProperty(){
	
	}
	public HObjectProperty(Object pValue, int pLevel) {
		super();
		fValue = pValue;
		fLevel = pLevel;
	}
	public static Object hGetValue(HObjectProperty pProperty) throws XPropertyNotFoundException {
		Object vResult = null;
		if (pProperty==null)
			throw new XPropertyNotFoundException();
		vResult = pProperty.fValue;
		return vResult;
	}
	/**
	 * Throws for a null property. A negative pLevel returns the head's value, and any other level
	 * goes to xGetValue for an exact match.
	 */
	public static Object hGetValue(HObjectProperty pProperty, int pLevel) throws XPropertyNotFoundException {
		Object vResult = null;
		if (pProperty==null)
			throw new XPropertyNotFoundException();
		if(pLevel<0)
			vResult=pProperty.fValue;
		else
			vResult = pProperty.xGetValue(pLevel);
		return vResult;
	}

	public static int[] hListAllLevels(HObjectProperty pProperty){
		int[] vResult = null;
		int vNbLevel = 0;
		HObjectProperty vProperty = pProperty;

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
	public static HObjectProperty hUpdate(HObjectProperty pProperty, Object pValue, int pLevel) {
		HObjectProperty vResult=pProperty;
		if (pProperty==null)
			vResult=new HObjectProperty(pValue,pLevel);
		else
			vResult=pProperty.xUpdate(pValue,pLevel);
		return vResult;
	}
	public String toString() {
		return new StringBuffer().append(fValue).append(" (").append(fLevel).append(')').toString();
	}
	
	


	/**
	 * Recurses down the chain: chain 4→2→0 asked for level 2 skips node 4 and returns node 2's
	 * value. Asked for level 3, it stops at node 2 because 3 is not below 2, and it throws.
	 */
	public Object xGetValue(int pLevel) throws XPropertyNotFoundException{
		Object vResult = null;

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
	 * For a level equal to or above this node, returns a new node; for a lower level, rewrites
	 * fDefault in place and returns this. Example: a lone node at level 5 updated at level 7
	 * yields head 7 whose default is the old node 5.
	 */
	public HObjectProperty xUpdate(Object pValue, int pLevel){
		HObjectProperty vResult=this;
		HObjectProperty vProp;

		if (pLevel==fLevel){
			vResult = new HObjectProperty(pValue,pLevel);
			vResult.fDefault=fDefault;
		}else{
			if (pLevel>fLevel){
				vResult = new HObjectProperty(pValue,pLevel);
				vResult.fDefault=this;
			}else{
				if (fDefault==null){
					vProp = new HObjectProperty(pValue,pLevel);
					fDefault=vProp;
				}else{
					fDefault=fDefault.xUpdate(pValue,pLevel);
				}
			}
		}
		return vResult;
	}
}
