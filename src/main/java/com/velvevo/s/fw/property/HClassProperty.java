/*
 * Holds a Class value per integer level as a singly linked chain: the head carries the highest
 * level and fDefault leads to ever lower ones. Changes go through the static hUpdate, which
 * returns the head that callers must keep. Reads either take the head's value or search for one
 * exact level.
 */
package com.velvevo.s.fw.property;

public final class HClassProperty {
	private Class fValue=null;
	private int fLevel=0;
	private HClassProperty fDefault=null;

	public HClassProperty(){
	
	}
	public HClassProperty(Class pValue, int pLevel) {
		super();
		fValue = pValue;
		fLevel = pLevel;
	}
	public static Class hGetValue(HClassProperty pProperty) throws XPropertyNotFoundException {
		Class vResult = null;
		if (pProperty==null)
			throw new XPropertyNotFoundException();
		vResult = pProperty.fValue;
		return vResult;
	}
	public static Class hGetValue(HClassProperty pProperty, int pLevel) throws XPropertyNotFoundException {
		Class vResult = null;
		if (pProperty==null)
			throw new XPropertyNotFoundException();
		if(pLevel<0)
			vResult=pProperty.fValue;
		else
			vResult = pProperty.xGetValue(pLevel);
		return vResult;
	}

	/**
	 * Returns the levels head first, in descending order: chain 2→1→0 gives {2,1,0}, and a null
	 * property gives an empty array.
	 */
	public static int[] hListAllLevels(HClassProperty pProperty){
		int[] vResult = null;
		int vNbLevel = 0;
		HClassProperty vProperty = pProperty;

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
	public static HClassProperty hUpdate(HClassProperty pProperty, Class pValue, int pLevel) {
		HClassProperty vResult=pProperty;
		if (pProperty==null)
			vResult=new HClassProperty(pValue,pLevel);
		else
			vResult=pProperty.xUpdate(pValue,pLevel);
		return vResult;
	}
	/**
	 * Performs the same update as HObjectProperty.hUpdate by delegating to that class.
	 */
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
	 * Walks down only while pLevel is below this node's level. Because the chain is strictly
	 * descending, reaching a lower level or the tail without a match means that level was never
	 * set, so the method throws.
	 */
	public Class xGetValue(int pLevel) throws XPropertyNotFoundException{
		Class vResult = null;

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
	 * An equal level replaces this node with a copy that shares the tail. A higher level puts a
	 * new head above this node. A lower level is inserted further down in place, and this node
	 * stays the head. Example: updating chain 2→0 at level 1 gives 2→1→0 with head 2 unchanged.
	 */
	public HClassProperty xUpdate(Class pValue, int pLevel){
		HClassProperty vResult=this;
		HClassProperty vProp;

		if (pLevel==fLevel){
			vResult = new HClassProperty(pValue,pLevel);
			vResult.fDefault=fDefault;
		}else{
			if (pLevel>fLevel){
				vResult = new HClassProperty(pValue,pLevel);
				vResult.fDefault=this;
			}else{
				if (fDefault==null){
					vProp = new HClassProperty(pValue,pLevel);
					fDefault=vProp;
				}else{
					fDefault=fDefault.xUpdate(pValue,pLevel);
				}
			}
		}
		return vResult;
	}
}
