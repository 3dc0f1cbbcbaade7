/*
 * Keeps a table from string keys to HStringProperty level chains, so one key can hold one value
 * per level, and answers lookups with optional ^0^..^Z^ parameter substitution. hAddProperty
 * stores the chain head returned by hUpdate. That step is required because adding an equal or
 * higher level produces a new head object.
 */
package com.velvevo.s.fw.properties.stringlist;

import com.velvevo.s.fw.properties.HPropertiesAbstract;
import com.velvevo.s.fw.property.HStringProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.util.Hashtable;

public abstract class HStringListProperties extends HPropertiesAbstract{
	private static final String []sParam = {"^0^","^1^","^2^","^3^","^4^","^5^","^6^","^7^","^8^","^9^","^A^","^B^","^C^","^D^","^E^","^F^","^G^","^H^","^I^","^J^","^K^","^L^","^M^","^N^","^O^","^P^","^Q^","^R^","^S^","^T^","^U^","^V^","^W^","^X^","^Y^","^Z^"};
	private Hashtable fStringList = new Hashtable();

	public HStringListProperties(String pCode){
		super(pCode);
		fStringList = new Hashtable();
	}
	
	public final void hAddProperty(String pKey, String pValue,int pLevel) {
		HStringProperty vProp=null;
		if ((vProp=(HStringProperty)fStringList.get(pKey))==null){
			vProp = new HStringProperty(pValue,pLevel);
			fStringList.put(pKey, vProp);
		} else {
			fStringList.put(pKey, HStringProperty.hUpdate(vProp, pValue, pLevel));
		}
	}
	
	/**
	 * Returns the value of the highest level set. For an unknown key, HStringProperty.hGetValue
	 * throws; the exception is caught and the key itself is returned.
	 */
	public final String hGetValue(String pKey) {
		String vResult=pKey;
		try{
			HStringProperty vProp =(HStringProperty)fStringList.get(pKey);
			vResult = HStringProperty.hGetValue(vProp);
		}catch (Exception e){ 
		}
		return vResult;
	}
	

	/**
	 * Unlike the one-argument form, this throws when the key is missing or has no value at exactly
	 * pLevel. A negative pLevel returns the highest level's value.
	 */
	public final String hGetValue(String pKey,int pLevel) throws XPropertyNotFoundException {
		HStringProperty vProp =(HStringProperty)fStringList.get(pKey);
		return HStringProperty.hGetValue(vProp,pLevel);
	}

	public final String hGetValueWithParam(String pKey,String []pParam) {
		
		String []vParam =new String[pParam.length];
		int []vIndex = new int[pParam.length];
		StringBuffer vResult = null;
		String vValue = null;
		int vLength = 0;
		
		vValue = this.hGetValue(pKey);
		vLength = vValue.length();
		int j=0;
		// Parameters are sorted by the position of their ^X^ marker in the value
		for(int i=0;i<vParam.length;i++){
			vIndex[i] = i<sParam.length ? vValue.indexOf(sParam[i]) : -1;
			vLength = pParam[i].length();
			
			// Insertion sort on marker position. Absent markers (-1) sort to the front and are
			// skipped later. Example: value "^1^ of ^0^" with params {"a","b"} gives positions 7
			// and 0, which are reordered to {"b","a"} at {0,7}, producing "b of a".
			for(j=i;j>0 && vIndex[j-1]>vIndex[i];j--);
			
			if(j<i){
				String vStringTampon = pParam[i];
				int vIndexTampon = vIndex[i];
				for(int k=i;k>j;k--){
					vParam[k]=vParam[k-1];
					vIndex[k]=vIndex[k-1];
				}
				vParam[j]=vStringTampon;
				vIndex[j]=vIndexTampon;
			}else vParam[i] = pParam[i];
		}
		vResult = new StringBuffer(vLength);
		int vLastIndex = 0;
		for(int i=0;i<vParam.length;i++){
			if(vIndex[i]<0) continue;
			vResult.append(vValue.substring(vLastIndex,vIndex[i]));
			vResult.append(vParam[i]);
			// Each marker is three characters, so copying resumes just after it. Only the first
			// occurrence of each marker is replaced, and a parameter beyond the 36th has no marker
			// to replace.
			vLastIndex = vIndex[i]+3;
		}
		
		vResult.append(vValue.substring(vLastIndex,vValue.length()));
	
		if(pParam.length>36)
			System.out.print("Attention plus de 37 paramètres non gérés dans une chaine");
		return vResult.toString();
	}
	
	public final String hGetValueWithParam(String pKey,String pParam1) {
		String []vParam =new String[1];
		vParam[0] = pParam1;
		return this.hGetValueWithParam(pKey,vParam);
	}	
	
	
	public final String hGetValueWithParam(String pKey,String pParam1,String pParam2) {
		String []vParam =new String[2];
		vParam[0] = pParam1;
		vParam[1] = pParam2;
		return this.hGetValueWithParam(pKey,vParam);
	}	

	public final String hGetValueWithParam(String pKey,String pParam1,String pParam2,String pParam3) {
		String []vParam =new String[3];
		vParam[0] = pParam1;
		vParam[1] = pParam2;
		vParam[2] = pParam3;
		return this.hGetValueWithParam(pKey,vParam);
	}	

	public final HStringProperty hScanProperty(
			String pCode) {
		return (HStringProperty)fStringList.get(pCode);
	}

	public final Hashtable hScanPropertyList() {
		return fStringList;
	}
}
