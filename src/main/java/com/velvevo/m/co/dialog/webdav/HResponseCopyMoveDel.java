package com.velvevo.m.co.dialog.webdav;

import java.util.ArrayList;
import java.util.List;

/**
 * One multistatus entry for COPY, MOVE or DELETE: a status, an optional description and one or
 * more hrefs.
 */
public class HResponseCopyMoveDel {
	
	/**
	 * HRef de l'/des resources non traitées (de type String ou un List composé de String)
	 */
	protected Object fHref = null;
	
	/**
	 * Status de la réponse
	 */
	protected int fStatus = 0;	
	/**
	 * Description de la response
	 */
	protected String fDesc = null;	
	
	/**
	 * Constructeur par défaut
	 */
	public HResponseCopyMoveDel(){
	}
	
	/**
	 * Constructeur avec HRef et Status
	 */
	public HResponseCopyMoveDel(String pHRef,int pStatus ){
		fHref = pHRef;
		fStatus = pStatus;
	}
	
	/**
	 * Retourne le valeur du Status
	 */
	public int hGetStatus(){
		return fStatus;
	}
	
	/**
	 * Nombre d'éléments dans la ref.
	 */
	public int hCountHRef(){
		// 0 for none, 1 for a single String, otherwise the list size.
		return fHref==null?0:(fHref instanceof String?1:((List)fHref).size());
	}
	
	/**
	 * Retourne le premier HRef de la réponse
	 */
	public String hGetFirstHRef(){
		return fHref==null?null:(fHref instanceof String?(String)fHref:(String)((List)fHref).get(0));
	}
	
	/**
	 * Retourne la liste des HRef de la réponse, ou null s'il n'y en a pas plusieurs
	 */
	public List hGetListHRef(){
		// Returns null when there are zero hrefs or just one. Use hGetFirstHRef for the single
		// case.
		return fHref==null?null:(fHref instanceof List?(List)fHref:null);
	}
	
	/**
	 * HRef Description
	 */
	public String hGetDescription(){
		return fDesc;
	}
	
	
	
	/**
	 * Modifie la valeur du status
	 */
	public void hSetStatus(int pStatus){
		fStatus = pStatus;
	}

	/**
	 * Ajoute une description au status
	 */
	public void hSetDesc(String pDesc){
		fDesc = pDesc;
	}	

	/**
	 * Ajoute un nouveau href au status
	 */
	public void hAddHref(String pHRef){
		// Promotes a single String to a list on the second call. For example, adding "a" then "b"
		// gives ["a", "b"]. A null first href leaves the field null, so a later add is stored as
		// the first.
		if(fHref == null){
			fHref = pHRef;
		}else if(fHref instanceof List){
			((List)fHref).add(pHRef);
		}else{
			ArrayList vList = new ArrayList();
			vList.add(fHref);
			vList.add(pHRef);
			fHref = vList;
		}
	}

}
