/*
 * Represents a prescription inside a dynamic content manager: it holds a title, two source URIs,
 * the component list of the matching set and a starting component code. The fields come either
 * from constructor arguments or, when a declaration source is given, from an XDeclPrecrSaxHandler
 * that writes them directly while wLoadDeclaration parses. wInit then fetches the components from
 * the content manager and resolves the root code. Parsers are borrowed from and returned to a
 * static pool shared by all instances.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WPrescription implements IWPrescription, IHAliasResolver {
  
	/**
	 * Shared pool of idle Xerces parsers; every access is synchronized on this list, and parsers
	 * are taken from and put back at its end.
	 */
	protected static ArrayList sPoolSaxParsers = new ArrayList();
  
  protected WContenuMgrDyn fContenuMgr = null;
  protected String fID = null;
  protected IHSource fDocSourceDeclaration = null;
   
  protected String fIntitule = null;
  protected String fUriJeuFc = null;
  protected String fUriJeuCo = null;;
  protected String fCodeCompRoot = null;
  protected Pattern fCodeCompTypeRoot = null;
  protected IWComposant[] fComps = null;
  
  public WPrescription (WContenuMgrDyn pContenuMgr, String pID, IHSource pDocSourceDeclaration){
    fContenuMgr = pContenuMgr;
    fID = pID;
    fDocSourceDeclaration = pDocSourceDeclaration;
  }
  
  /**
   * Direct construction has no declaration source, so wLoadDeclaration does nothing and the fields
   * set here are kept; a null pattern means wInit never computes a root code.
   */
  public WPrescription (WContenuMgrDyn pContenuMgr, String pID, String pUriJeuFc, String pUriJeuCo, String pCodeCompTypeRoot, String pIntitule){
    fContenuMgr = pContenuMgr;
    fID = pID;
    fUriJeuFc = pUriJeuFc;
    fUriJeuCo = pUriJeuCo;
    fIntitule = pIntitule;
    if (pCodeCompTypeRoot != null) fCodeCompTypeRoot = Pattern.compile (pCodeCompTypeRoot);
  }

	/***************************************************************************
	 * Partie privè
	 **************************************************************************/
  protected final void wInit() throws Exception{
    // Parsing must come first, since it may set the two URIs and the root pattern or code used
    // just below.
    wLoadDeclaration();
    HJeuCo vJeuCo = fContenuMgr.wGetJeuCo (fUriJeuFc, fUriJeuCo);
    fComps = vJeuCo.hGetComposants (true);
    // Types are scanned in fCurrentCompTypes order, and the first type whose code fully matches
    // and owns a component gives the root, taken from its first component; setting j and i to
    // their bounds leaves both loops. Example: with pattern "a.*" and types "b", "ab", "ac", "ab"
    // matches first; if no component has type "ab", "ac" is tried. With no match, fCodeCompRoot
    // keeps its previous value.
    if (fCodeCompTypeRoot != null){
      IHComposantType[] vCompsTypes = vJeuCo.fCurrentCompTypes;
      for (int i = 0; i < vCompsTypes.length; i++){
        if (fCodeCompTypeRoot.matcher (vCompsTypes[i].hGetCode()).matches()){
          IHComposantType vCompType = vCompsTypes[i];
          for (int j = 0; j < fComps.length; j++){
            if (fComps[j].hGetComposantType() == vCompType){
              fCodeCompRoot = fComps[j].hGetCode();
              j = fComps.length;
              i = vCompsTypes.length;
            }
          }
        }
      }
    }
  }
  
  protected final void wLoadDeclaration() throws Exception{
    if (fDocSourceDeclaration == null) return;
    XMLReader vReader = xGetXmlReader();
    InputSource vSource = null;
    try{
      vSource = new InputSource (fDocSourceDeclaration.hGetInputStream());
      try{
        vSource.setSystemId (fDocSourceDeclaration.hGetSystemId());
        XDeclPrecrSaxHandler vSaxHAndler = new XDeclPrecrSaxHandler();
        vSaxHAndler.hSetPrescription (this);
        vSaxHAndler.hSetDocSource (fDocSourceDeclaration);
        vReader.setEntityResolver (fDocSourceDeclaration);
        vReader.setContentHandler (vSaxHAndler);
        vSaxHAndler.hSetXmlReader (vReader);
        vReader.parse (vSource);
      }finally{
        // The stream is closed whether or not parsing succeeded; the source is marked used only
        // after a successful parse.
        vSource.getByteStream().close();
      }
      fDocSourceDeclaration.hSetUsed();
    }catch (Exception e){
      if (vSource != null && vSource.getByteStream() != null) vSource.getByteStream().close();
      // Any failure is rethrown with a message naming the declaration source and the prescription
      // ID, after closing the stream if it is still reachable.
      throw (Exception)HLogMgr.hAddMessage (e, "Le chargement du fichier de déclaration '"+fDocSourceDeclaration+"' de la prescription '"+hGetID()+"' à partir de l'espace source a échoué.");
    }finally{
      // Runs on every path, so the borrowed parser always goes back to the pool.
      xFreeXmlReader (vReader);
    }
  }

	/***************************************************************************
	 * Utilitaires
	 **************************************************************************/
  protected static final XMLReader xGetXmlReader()throws Exception{
    synchronized (sPoolSaxParsers){
      int vSize = sPoolSaxParsers.size();
      // Takes the most recently freed parser if there is one; otherwise creates a new one with
      // Xerces external DTD loading switched off, so a DTD reference is not fetched.
      if (vSize > 0) return (SAXParser)sPoolSaxParsers.remove (vSize -1);
      SAXParser vResult = new SAXParser();
      vResult.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return vResult;
    }
  }
  
  protected static final void xFreeXmlReader (XMLReader pReader){
    synchronized (sPoolSaxParsers){
     ((SAXParser)pReader).reset();
     // The parser is reset before pooling; the cast requires every freed reader to be a Xerces
     // SAXParser, which is what xGetXmlReader supplies.
     sPoolSaxParsers.add (pReader);
    }
  }
  
	/***************************************************************************
	 * Prise en compte du gestionnaire de contenus
	 **************************************************************************/
	public final IWUnivers hGetUnivers() {
		return fContenuMgr.fUnivers;
	}

	public final int hGetEtat() {
		// Always reports state 3, whatever has been loaded.
		return 3;
	}
	
	/***************************************************************************
	 * Gestion de la mise a jour
	 **************************************************************************/
	public final void hCheckUpdate(HUpdates pUpdates)throws Exception {
	  // The declaration is reparsed only when hIsUpdated() returns 0 or more, through wInit, which
	  // also computes the root code again. Otherwise only the component list is refreshed.
	  if (fDocSourceDeclaration != null){
	    if (fDocSourceDeclaration.hIsUpdated() >= 0){
	      wInit();
	      return;
	    }
	  }
	  HJeuCo vJeuCo = fContenuMgr.wGetJeuCo (fUriJeuFc, fUriJeuCo);
	  fComps = vJeuCo.hGetComposants (true);
	}
	
	/***************************************************************************
	 * Gestion interne d'application
	 **************************************************************************/
  public final Object wGetContenuMgrInfo() {
    // No manager info is kept per prescription: reads give null and writes are ignored.
    return null;
  }

  public final void wSetContenuMgrInfo (Object pObject) {
    //Utilisation inutile
  }

  public final String hGetID() {
		return fID;
	}

	/***************************************************************************
	 * Gestion du titre
	 **************************************************************************/
  public final String hGetDescriptionIntitule() {
    return fIntitule;
  }
  
	/***************************************************************************
	 * Service internes
	 **************************************************************************/
	/**
	 * Interdiction d'ajouter ici des services
	 */
	public final void hAddService(IWService pService) throws Exception {
		// All three service methods, adding, fetching and testing, always throw instead of acting.
		throw HLogMgr.hNewException("Fonction de la prescription non implémentée");
	}

	public final IWService hGetService(String pCode) throws Exception {
		throw HLogMgr.hNewException("Fonction de la prescription non implémentée");
	}

	public final boolean hHaveService(String pIdService) throws Exception {
		throw HLogMgr.hNewException("Fonction de la prescription non implémentée");
	}
	
	/***************************************************************************
	 * Recherche de ressource
	 **************************************************************************/
  public final String hGetIdNoeudDepart() throws Exception{
    // Null until the declaration or wInit sets a root code, and also when no type matched the
    // pattern.
    return fCodeCompRoot;
  }
  
	/***************************************************************************
	 * Resolution d'alias
	 **************************************************************************/
  public final String hResolveAlias (String pUrl)throws Exception{
    // Delegates to the content manager, passing this prescription as the resolution context.
    return fContenuMgr.hResolveUrl (pUrl, this);
  }

}
