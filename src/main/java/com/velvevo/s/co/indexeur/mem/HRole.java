/*
 * Builds a tree of roles from dotted names, where each fragment before the last names an ancestor.
 * Children are kept in the parent's fFils list, and the full dotted name is rebuilt from the
 * parent chain.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWRole;
import com.velvevo.s.co.indexeur.IWTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public final class HRole implements IWRole, Serializable {

	protected String fRoleUrn = null;

	protected String fRoleId = null;

	protected HTable fTableFrom = null;

	protected HTable fTableTo = null;

	protected HRole fPere = null;

	protected List fFils = new ArrayList();

	protected boolean fIsComposition;

	private static final long serialVersionUID = -2962116500179017910L;

	
	private HRole(HRole pPere, String pRoleID, HTable pTableFrom, HTable pTableTo) {
	  xInit(pPere, pRoleID, pTableFrom, pTableTo);
	}

	/**
	 * For "a.b.c", "a" is created as a new root because no parent exists yet, "b" is looked up
	 * among a's children or created, and this role gets id "c", parent b and name "a.b.c".
	 */
	public HRole(String pRoleUrn, HTable pTableFrom, HTable pTableTo) {
	  StringTokenizer vSt = new StringTokenizer(pRoleUrn, ".");
	  String vId = null;
	  HRole vPere = null;
	  HRole vFils = null;
	  while(vSt.hasMoreTokens()) {
	    vId = vSt.nextToken();
	    if (vSt.hasMoreTokens()) {  // Ce fragment est un parent (ou ancetre)
		    if (vPere != null){
		      vFils = (HRole) vPere.hGetFils(vId); // recherche parmi les fils directs du père
		    } else {
		      vFils = null;
		    }
	    	// Missing ancestors are created with the same from and to tables as the final role.
	    	if (vFils == null){  // fragment non trouve, il faut l'ajouter comme parent de la suite
	    		vPere = new HRole(vPere, vId, pTableFrom, pTableTo);
	    	}else{
	    		vPere = vFils; // le fils trouvé devient le père de la suite
	    	}
	    }
	  }

	  // A single fragment such as "x" gives a root role whose name is just "x".
	  xInit(vPere, vId, pTableFrom, pTableTo);

	}

	/**
	 * Linear search by id; the first match in insertion order is returned, or null if none.
	 */
	public final IWRole hGetFils(String pId) {
		Iterator vIt = fFils.iterator();
		HRole vFils = null;
		while (vIt.hasNext()){
			vFils = (HRole) vIt.next();
			if (vFils.fRoleId.equals(pId)) return vFils;
		}
		return null;
	}

	public final String hGetId() {
		return fRoleId;
	}

    public final IWRole hGetPere() {
        return fPere;
    }

    public final IWTable hGetTableFrom() {
        return fTableFrom;
    }

    public final IWTable hGetTableTo() {
        return fTableTo;
    }

	public final String hGetUrn() {
		return fRoleUrn;
	}

	public final boolean hIsComposition() {
	  return fIsComposition;
	}

	public final void hSetComposition(boolean pComposition) {
	  fIsComposition = pComposition;
	}

	public String toString() {
	  return "<role code=\"" + fRoleUrn + "\"><from>" + fTableFrom + "</from><to>" + fTableTo + "</to></role>";
	}

	/**
	 * Registers this role in its parent's child list and derives the name from the parent's name.
	 */
	private void xInit (HRole pPere, String pRoleId, HTable pTableFrom, HTable pTableTo){
	  fRoleId = pRoleId;
	  fTableFrom = pTableFrom;
	  fTableTo = pTableTo;
	  fPere = pPere;
	  if (pPere != null) {
	    fPere.fFils.add(this);
	    fRoleUrn = pPere.fRoleUrn.concat(".").concat(pRoleId);
	  } else {
	    fRoleUrn = pRoleId;
	  }
	}

}
