/*
 * Keeps the servlet engines in a list inside one static instance. Lookup by code returns the first
 * engine in insertion order whose code equals the one given, and a null code matches only an
 * engine whose code is null. It returns null when nothing matches.
 */
package com.velvevo.s.se;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HServletEngineMgr {

	protected static HServletEngineMgr sSingleton = new HServletEngineMgr();
	
	public static final HServletEngineMgr hGet(){
		return sSingleton;
	}
	
	protected List fList = new ArrayList();
	
	public HServletEngine hGetServletEngine(String pCode){
		if (pCode == null){
    		for(int i=0;i<fList.size();i++){
    			HServletEngine vSe = (HServletEngine)fList.get(i);
    			if (vSe.hGetCode() == null) return vSe;
    		}
    	} else {
    		for(int i=0;i<fList.size();i++){
    			HServletEngine vSe = (HServletEngine)fList.get(i);
    			if (vSe.hGetCode() != null && vSe.hGetCode().equals(pCode)) return vSe;
    		}
    	}		
    	return null;
    }
    
    public Iterator hGetServletEngines(){ 
    	return fList.iterator();
    }
    
    public void hAddServletEngine(HServletEngine pSe){
    	fList.add(pSe);
    }
}
