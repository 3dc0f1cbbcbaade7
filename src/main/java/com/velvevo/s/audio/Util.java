/*
 * Static helpers for the audio track model. They parse time codes and floats leniently, print them
 * compactly, handle space-separated lists, sort a run of DOM sibling elements (seg, selfSeg) into
 * a track mode and find its first source URI. No method keeps state; getTrackMode and
 * getTrackRefUri both walk from the given node through its following siblings and skip nodes that
 * are not elements.
 */
package com.velvevo.s.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Util {

	/**
	 * getTrackMode returns one of these values; selfSeg takes precedence over all others, then
	 * empty, then assemb.
	 */
	public final static String TRACKMODE_EMPTY = "empty";
	public final static String TRACKMODE_CONTIGUOUS = "contiguous";
	public final static String TRACKMODE_DISCONTINUOUS = "discontinuous";
	public final static String TRACKMODE_ASSEMB = "assemb";
	public final static String TRACKMODE_SELFSEG = "selfSeg";

	/**
	 * Null, empty or unparseable text yields pDefault, and there is no range check, so negative
	 * values pass through unchanged.
	 */
	public static float parseTc(String pTc, float pDefault){
		try{
			if(pTc == null || pTc.length() == 0) return pDefault;
			return Float.parseFloat(pTc);
		}catch (NumberFormatException e) {
			return pDefault;
		}
	}
	
	public static float parseFloat(String pFloat, float pDefault){
		try{
			if(pFloat == null || pFloat.length() == 0) return pDefault;
			return Float.parseFloat(pFloat);
		}catch (NumberFormatException e) {
			return pDefault;
		}
	}

	/**
	 * Zero, including -0.0 which compares equal, prints as "0" rather than "0.0"; other values go
	 * through Float.toString, e.g. 2.5f gives "2.5".
	 */
	public static String serializeTc(float pTc){
		if(pTc == 0) return "0";
		return Float.toString(pTc);
	}
	
	public static String serializeFloat(float pFloat){
		if(pFloat == 0) return "0";
		if(pFloat == 1) return "1";
		return  Float.toString(pFloat);
	}

	/**
	 * Splits on spaces, treating a run of them as one separator, so "a  b" gives [a, b]; null,
	 * empty or all-space input gives a one-element list holding "", never an empty list.
	 */
	public static List split(String pVal){
		if(pVal == null || pVal.length() == 0){
			List vList = new ArrayList();
			vList.add("");
			return vList;
		}
		List vRes = new ArrayList();
		StringTokenizer vTok = new StringTokenizer(pVal, " ");
		while(vTok.hasMoreElements()){
			vRes.add(vTok.nextToken());
		}
		if(vRes.size() == 0) vRes.add("");
		return vRes;
	}
	
	// retourne l'intersection de p1 et p2 en respectant l'ordre de p1
	@SuppressWarnings("unchecked")
	public static List intersect(List p1, List p2){
		// Nested scan over both lists: an element of p1 is added once for each equal element of
		// p2, so [a,b] and [b,b] give [b,b].
		List vRes = new ArrayList();
		for(int i=0; i<p1.size(); i++){
			Object v1 = p1.get(i);
			for(int j=0; j<p2.size(); j++){
				if(v1.equals(p2.get(j))) vRes.add(v1);
			}
		}
		return vRes;
	}
	
	/**
	 * Looks up each element of pList in pKeys and takes the value at the same index in pValues;
	 * unknown keys and keys with no value are skipped, and the values are joined by single spaces,
	 * e.g. pList [b,a], pKeys [a,b], pValues [x,y] gives "y x".
	 */
	public static String joinMap(List pList, List pKeys, List pValues){
		StringBuilder vBuf = new StringBuilder();
		for(int i = 0; i< pList.size(); i++){
			Object vKey = pList.get(i);
			int vIdx = pKeys.indexOf(vKey);
			if(vIdx >= 0 && pValues.size() > vIdx){
				if(vBuf.length() > 0) vBuf.append(' ');
				vBuf.append(pValues.get(vIdx));
			}
		}
		return vBuf.toString();
	}
	
	public static String getTrackMode(Node pNode){
		String vPreviousUri = null;
		String vPreviousEnd = null;
		boolean vIsEmpty = true;
		boolean vIsSameSrc = true;
		boolean vIsContiguous = true;
		for(Node vNode = pNode; vNode != null; vNode = vNode.getNextSibling()){
			if(vNode.getNodeType() == Node.ELEMENT_NODE){
				String vName = vNode.getNodeName();
				// A selfSeg anywhere in the run returns at once, whatever came before it.
				if(vName.equals("selfSeg")){
					return TRACKMODE_SELFSEG;
				}else if(vName.equals("seg")){	
					// Later segs with an empty refUri are skipped entirely and do not move the
					// previous end.
					if(vPreviousUri != null){
						if(vIsSameSrc){
							String vUri = ((Element)vNode).getAttribute("refUri");
							if(vUri != null && vUri.length() > 0){
								if(! vUri.equals(vPreviousUri)){
									vIsSameSrc = false;
								}else if(vIsContiguous){
									String vStart = ((Element)vNode).getAttribute("start");
									// Start and previous end are compared as strings, so start
									// "2.0" after end "2" breaks contiguity; once it is false,
									// ends are no longer tracked.
									if(vPreviousEnd == null || vStart == null || ! vPreviousEnd.equals(vStart)){
										vIsContiguous = false;
									}
									vPreviousEnd = ((Element)vNode).getAttribute("end");
								}
							}
						}
					}else{
						if(vIsEmpty) vIsEmpty = false;
						vPreviousUri = ((Element)vNode).getAttribute("refUri");
						String vStart = ((Element)vNode).getAttribute("start");
						// An empty or unparseable start counts as 0, so such a first seg still
						// allows a contiguous track.
						if(Util.parseTc(vStart, 0) != 0){
							vIsContiguous = false;
						}
						vPreviousEnd = ((Element)vNode).getAttribute("end");
					}
				}
			}
		}
		if(vIsEmpty){
			return TRACKMODE_EMPTY;
		}else if(! vIsSameSrc){
			return TRACKMODE_ASSEMB;
		}else{
			return vIsContiguous ? TRACKMODE_CONTIGUOUS : TRACKMODE_DISCONTINUOUS;
		}
	}
	
	/**
	 * Returns the first non-empty refUri of a seg, from pNode onward, or "" when there is none.
	 */
	public static String getTrackRefUri(Node pNode){
		for(Node vNode = pNode; vNode != null; vNode = vNode.getNextSibling()){
			if(vNode.getNodeType() == Node.ELEMENT_NODE && vNode.getNodeName().equals("seg")){	
				String vUri = ((Element)vNode).getAttribute("refUri");
				if(vUri != null && vUri.length() > 0){
					return vUri;
				}
			}
		}
		return "";
	}
}
