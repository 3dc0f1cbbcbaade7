/*
 * Stands in for another data item of a component. It keeps the component and the item's reference
 * number from the component type, and resolves the item again on every read. Reads such as value,
 * MIME type, level and resource URL are forwarded to whatever wGetDonneeParRef returns at that
 * moment. Setters that would fill a value throw, wSetMime does nothing and wSetValueParSaxHandler
 * returns false.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import java.io.Serializable;
import java.io.Writer;

import org.w3c.dom.Element;

public class XDonneeRenvoi implements IWADonnee, Serializable {
	private static final long serialVersionUID = 2384805521021694333L;
	protected IWComposant  fComposant = null;
	/**
	 * Stays -1 only until the constructor replaces it with the number the component type gives for
	 * the referenced item.
	 */
	protected int          fRefDonnee = -1;

	public XDonneeRenvoi(IWComposant pComposantLie, IWADonnee pDonnee) throws Exception {
		super();
	  fComposant = pComposantLie;
    // Only the reference number is kept, not pDonnee itself, so each later read goes back through
    // the component type and sees the item stored under that number.
    fRefDonnee = pComposantLie.hGetComposantType().wGetRefDonnee(pDonnee);
	}

  public IHDonneeCalculate hCalculate(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception {
  	// The calculation wraps the referenced item, not this forwarding object.
  	return new HDonneeCalculate(pDialog, fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee), pVTrad, pOptions);
  }
  public final int hGetLevel() throws Exception     {return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).hGetLevel();}
  public final String hGetMime(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception                { return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).hGetMime(pDialog, pVTrad, pOptions);}
  public final String hGetUrlRessource(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception          { return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).hGetUrlRessource(pDialog, pVTrad, pOptions);}
  public final String hGetValue(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception         { return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).hGetValue(pDialog, pVTrad, pOptions);}
  public final boolean hIsRessourceRef(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception       { return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).hIsRessourceRef(pDialog, pVTrad, pOptions);}
  public void hWriteValue(Writer pWriter, IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception       { fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).hWriteValue(pWriter,pDialog, pVTrad, pOptions);}

  public String toString() {
    String vResult = "";
    // Keeps only the short class name, the text after the last dot:
    // com.velvevo.m.co.donnee.XDonneeRenvoi gives XDonneeRenvoi.
    vResult += "<donnee type=\""+getClass().getName().substring(getClass().getName().lastIndexOf(".")+1)+"\">";
    vResult += "<refdonnee>"+fRefDonnee+"</refdonnee>";
    // A null component leaves out the composant element; for reference 4 and code "c1" the result
    // is <donnee type="XDonneeRenvoi"><refdonnee>4</refdonnee><composant
    // code="c1"></composant></donnee>.
    if (fComposant!=null) vResult += "<composant code=\""+fComposant.hGetCode()+"\"></composant>";
    vResult += "</donnee>";
    return vResult;
  }

  public final IWADonnee wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception{throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");}
	public void wSetMime(String pMimeType)                     {}
  public void wSetValue(IHComposantType pCompType, String pValue, IHContextDonnee pContextDonnee) throws Exception {throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");}
  public void wSetValueParRef(IHComposantType pCompType, IHSource pDocSource) throws Exception       {throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");}
  /**
   * In XSaxHandlerDonnees a false result makes the handler collect the element's text itself.
   */
  public boolean wSetValueParSaxHandler(IHComposantType pCompType, HExtraitSaxHandler pHandlerPere, IHContextDonnee pContextDonnee) throws Exception     {return false;}

}
