package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Prescription du gestionnaire de contenu fichiers (WContenuMgrFs) : le dossier "/fo/&lt;id&gt;/" de
 * l'espace des sources.<br/>
 * - prescription.xml : sa déclaration (racine "prescription" : intitule, copyReInPublication,
 * compilFcPersistant, compilCoPersistant ; "compRoot codeComp" : le composant de départ des instances ;
 * "service code type" : ses services) ;<br/>
 * - fc/ : ses feuilles de comportement (un type de composant par fichier, de code le nom du fichier
 * sans extension, la racine nommant la classe de composant principale de l'univers) ;<br/>
 * - co/ : ses contenus (fichiers xml, chacun proposé à tous les types) ;<br/>
 * - re/ : ses ressources ({re_fo}).<br/>
 * Sa publication est sous "/fo/&lt;id&gt;/" de l'espace des publications.
 */
public class WPrescription implements IWPrescription, IHAliasResolver, Comparable {

  public static final String FILE_DECLARATION = "prescription.xml";

  protected IWUnivers fUnivers = null;
  protected String fID = null;
  protected IHSource fDocSourceDeclaration = null;
  /** Les dossiers des feuilles et des contenus (gardés : leur dernier usage y est noté). */
  protected IHSource fFolderFc = null;
  protected IHSource fFolderCo = null;

  protected String fIntitule = null;
  protected String fCodeCompRoot = null;
  protected boolean fCopyReInPublication = false;
  protected boolean fCompilFcPersistant = false;
  protected boolean fCompilCoPersistant = false;

  protected Map fServices = new HashMap();
  /** Les types de composant par code, null tant que la prescription n'est pas compilée. */
  protected Map fCompTypes = null;
  /** Les composants principaux par code. */
  protected Map fComps = null;
  /** Les composants principaux en cours de compilation (wAddComposant). */
  protected Map fNewComps = null;

  public WPrescription(IWUnivers pUnivers, String pID) throws Exception {
    this(pUnivers, pID, null);
  }

  public WPrescription(IWUnivers pUnivers, String pID, IHSource pDocSourceDeclaration) throws Exception {
    fUnivers = pUnivers;
    fID = pID;
    fDocSourceDeclaration = pDocSourceDeclaration != null ? pDocSourceDeclaration : pUnivers.hGetEspaceSources().hFindSource(wGetUriSource().concat(FILE_DECLARATION));
    fFolderFc = pUnivers.hGetEspaceSources().hFindSource(wGetUriSource().concat("fc/"));
    fFolderCo = pUnivers.hGetEspaceSources().hFindSource(wGetUriSource().concat("co/"));
  }

  /**
   * Lit la déclaration puis compile les feuilles et les contenus.
   */
  public synchronized void wInit() throws Exception {
    wLoadDeclaration();
    xCompile();
  }

  // ***************************************************************************
  // IWPrescription
  // ***************************************************************************

  public String hGetID() {
    return fID;
  }

  public IWUnivers hGetUnivers() {
    return fUnivers;
  }

  public String hGetDescriptionIntitule() {
    return fIntitule != null ? fIntitule : fID;
  }

  /**
   * Le composant de départ déclaré, sinon le premier composant principal (par code).
   */
  public String hGetIdNoeudDepart() throws Exception {
    if (fCodeCompRoot != null) return fCodeCompRoot;
    Map vComps = xGetComps();
    if (vComps.isEmpty()) return null;
    List vCodes = new ArrayList(vComps.keySet());
    Collections.sort(vCodes);
    return (String) vCodes.get(0);
  }

  public void hAddService(IWService pService) throws Exception {
    fServices.put(pService.hGetCode(), pService);
    fUnivers.hGetContenuMgr().hInitServicePrecsription(this, pService);
  }

  public IWService hGetService(String pCode) throws Exception {
    return (IWService) fServices.get(pCode);
  }

  public boolean hHaveService(String pIdService) throws Exception {
    return fServices.containsKey(pIdService);
  }

  /**
   * Une déclaration, une feuille ou un contenu modifié depuis la compilation : la prescription est
   * recompilée.
   */
  public synchronized void hCheckUpdate(HUpdates pUpdates) throws Exception {
    if (fDocSourceDeclaration.hIsUpdated() >= 0 || fCompTypes == null || xIsUpdated(fFolderFc) || xIsUpdated(fFolderCo)) {
      wResetPrescr();
      pUpdates.hAddUpdate(this);
    } else {
      pUpdates.hAddNoUpdate(this);
    }
  }

  public Object wGetContenuMgrInfo() {
    return null;
  }

  public void wSetContenuMgrInfo(Object pObject) {
    // rien : les infos du gestionnaire sont sur les composants et leurs types
  }

  public String hResolveAlias(String pUrl) throws Exception {
    return fUnivers.hGetContenuMgr().hResolveUrl(pUrl, this);
  }

  public int compareTo(Object pOther) {
    return fID.compareTo(((WPrescription) pOther).fID);
  }

  public String toString() {
    return "<prescription id=\"" + fID + "\"/>";
  }

  // ***************************************************************************
  // Accès du gestionnaire de contenu
  // ***************************************************************************

  /** Dossier de la prescription dans l'espace des sources. */
  public String wGetUriSource() {
    return "/fo/".concat(fID).concat("/");
  }

  /** Dossier de la prescription dans l'espace des publications. */
  public String xGetUriFormation() {
    return "/fo/".concat(fID).concat("/");
  }

  public String wGetUriSourceRE() {
    return wGetUriSource().concat("re/");
  }

  public String wGetUriPublicationRE() {
    return xGetUriFormation().concat("re/");
  }

  public boolean wIsCopyReInPublication() {
    return fCopyReInPublication;
  }

  public boolean wIsCompilFcPersistant() {
    return fCompilFcPersistant;
  }

  public boolean wIsCompilCoPersistant() {
    return fCompilCoPersistant;
  }

  public boolean wIsDocSourceDeclarationEqual(IHSource pDocSourceDeclaration) {
    return pDocSourceDeclaration == null || fDocSourceDeclaration.hGetUri().equals(pDocSourceDeclaration.hGetUri());
  }

  public Map xGetComposantTypeMap() throws Exception {
    xGetComps();
    return fCompTypes;
  }

  public IWComposant xGetComposantPrinc(String pCode) throws Exception {
    return (IWComposant) xGetComps().get(pCode);
  }

  /**
   * Référence "principal/associé/associé..." (indices entre crochets ignorés).
   */
  public IWComposant xGetComposantParRef(String pRef) throws Exception {
    IWComposant vComp = null;
    String[] vSegs = pRef.split("/");
    for (int i = 0; i < vSegs.length; i++) {
      String vName = vSegs[i];
      int vIdx = vName.indexOf('[');
      if (vIdx >= 0) vName = vName.substring(0, vIdx);
      if (vName.length() == 0) continue;
      vComp = vComp == null ? xGetComposantPrinc(vName) : vComp.hGetCompAssoc(vName);
      if (vComp == null) return null;
    }
    return vComp;
  }

  /** Un composant principal créé pendant la compilation des contenus (hInitComposantPrincEnd). */
  public void wAddComposant(IWComposant pComposant) {
    fNewComps.put(pComposant.hGetCode(), pComposant);
  }

  /** Décharge la compilation : elle sera refaite au prochain accès. */
  public synchronized void wUnloadPrescr() {
    fCompTypes = null;
    fComps = null;
  }

  /** Relit la déclaration et recompile. */
  public synchronized void wResetPrescr() throws Exception {
    wUnloadPrescr();
    fServices.clear();
    wInit();
  }

  /** Supprime la publication de la prescription. */
  public synchronized void wRemovePrescr() throws Exception {
    wUnloadPrescr();
    IHSource vPubli = fUnivers.hGetEspacePublications().hFindSource(xGetUriFormation());
    if (vPubli.hGetStatus() > 0) vPubli.hRemove();
  }

  // ***************************************************************************
  // Compilation
  // ***************************************************************************

  protected synchronized Map xGetComps() throws Exception {
    if (fComps == null) xCompile();
    return fComps;
  }

  protected void wLoadDeclaration() throws Exception {
    fIntitule = null;
    fCodeCompRoot = null;
    if (fDocSourceDeclaration.hGetStatus() != 1) return;
    SAXParser vReader = new SAXParser();
    InputStream vInput = fDocSourceDeclaration.hGetInputStream();
    try {
      XDeclSaxHandler vHandler = new XDeclSaxHandler();
      vHandler.hSetXmlReader(vReader);
      vReader.setEntityResolver(fDocSourceDeclaration);
      vReader.setContentHandler(vHandler);
      InputSource vSource = new InputSource(vInput);
      vSource.setSystemId(fDocSourceDeclaration.hGetSystemId());
      vReader.parse(vSource);
      fDocSourceDeclaration.hSetUsed();
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Le chargement de la déclaration '" + fDocSourceDeclaration + "' de la prescription '" + fID + "' a échoué.");
    } finally {
      vInput.close();
    }
  }

  /**
   * Les types des feuilles (partagés par le gestionnaire tant que leur dossier n'a pas changé), puis
   * les composants principaux des contenus.
   */
  protected void xCompile() throws Exception {
    WContenuMgrFs vMgr = (WContenuMgrFs) fUnivers.hGetContenuMgr();
    Map vTypes = xIsUpdated(fFolderFc) ? null : vMgr.xGetSharedJeuCompType(fFolderFc);
    if (vTypes == null) {
      vTypes = new HashMap();
      for (String vName : xListXml(fFolderFc)) {
        IHComposantType vType = xLoadCompType(fFolderFc.hFindSource(vName));
        if (vType != null) vTypes.put(vType.hGetCode(), vType);
      }
      if (fFolderFc.hGetStatus() == 2) fFolderFc.hSetUsed();
      vMgr.xPutSharedJeuCompType(fFolderFc, vTypes);
    }
    fCompTypes = vTypes;
    fNewComps = new HashMap();
    for (String vName : xListXml(fFolderCo)) {
      IHSource vSourceCo = fFolderCo.hFindSource(vName);
      Document vDoc = xGetDocument(vSourceCo);
      for (Object vType : vTypes.values()) ((IHComposantType) vType).hCreateComposantPrinc(vDoc, vSourceCo, this);
    }
    if (fFolderCo.hGetStatus() == 2) fFolderCo.hSetUsed();
    fComps = fNewComps;
    fNewComps = null;
  }

  protected List<String> xListXml(IHSource pFolder) throws Exception {
    List<String> vResult = new ArrayList<String>();
    if (pFolder.hGetStatus() != 2) return vResult;
    for (Object vName : pFolder.hGetNameChilds(1, null)) {
      if (((String) vName).endsWith(".xml")) vResult.add((String) vName);
    }
    Collections.sort(vResult);
    return vResult;
  }

  /** Le dossier (ou un de ses descendants) a changé depuis son dernier usage. */
  protected boolean xIsUpdated(IHSource pFolder) throws Exception {
    return pFolder.hGetStatus() == 2 && pFolder.hIsUpdated() >= 0;
  }

  protected IHComposantType xLoadCompType(IHSource pSourceFc) throws Exception {
    SAXParser vReader = new SAXParser();
    vReader.setFeature("http://xml.org/sax/features/namespaces", true);
    XFcSaxHandler vHandler = new XFcSaxHandler(pSourceFc, vReader);
    InputStream vInput = pSourceFc.hGetInputStream();
    try {
      InputSource vSource = new InputSource(vInput);
      vSource.setSystemId(pSourceFc.hGetSystemId());
      vReader.setEntityResolver(pSourceFc);
      vReader.setContentHandler(vHandler);
      vReader.parse(vSource);
      pSourceFc.hSetUsed();
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la feuille de comportement '" + pSourceFc + "'.");
    } finally {
      vInput.close();
    }
    if (vHandler.hGetCompType() == null) HLogMgr.hPublishException("La feuille de comportement '" + pSourceFc + "' n'a pas été reconnue (aucun composant-type créé).");
    return vHandler.hGetCompType();
  }

  protected Document xGetDocument(IHSource pSource) throws Exception {
    DOMParser vParser = new DOMParser();
    vParser.setFeature("http://xml.org/sax/features/namespaces", true);
    vParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    vParser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
    InputStream vInput = pSource.hGetInputStream();
    try {
      InputSource vSource = new InputSource(vInput);
      vSource.setSystemId(pSource.hGetSystemId());
      vParser.setEntityResolver(pSource);
      vParser.parse(vSource);
      return vParser.getDocument();
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Le parsing du contenu " + pSource + " de l'espace source a échoué.");
    } finally {
      vInput.close();
    }
  }

  /**
   * Déclaration de la prescription.
   */
  protected class XDeclSaxHandler extends HExtraitSaxHandler {

    public XDeclSaxHandler() {
      hSetTagRoot("prescription");
    }

    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if ("prescription".equals(pLocalName)) {
        fIntitule = pAttributes.getValue("intitule");
        fCopyReInPublication = "true".equals(pAttributes.getValue("copyReInPublication"));
        fCompilFcPersistant = "true".equals(pAttributes.getValue("compilFcPersistant"));
        fCompilCoPersistant = "true".equals(pAttributes.getValue("compilCoPersistant"));
      } else if ("compRoot".equals(pLocalName)) {
        fCodeCompRoot = pAttributes.getValue("codeComp");
      } else if ("service".equals(pLocalName)) {
        String vType = pAttributes.getValue("type");
        try {
          IWServiceLoader vLoader = HServicesMgr.hGetLoader(vType);
          vLoader.hSetPrescription(WPrescription.this);
          vLoader.hSetDocSource(fDocSourceDeclaration);
          vLoader.hSetTagRoot("service");
          vLoader.hSetXmlReader(fXMLReader);
          vLoader.startElement(pUri, pLocalName, pQName, pAttributes);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec à l'installation du service '" + pAttributes.getValue("code") + "' de type '" + vType + "' de la prescription '" + fID + "'.");
        }
      }
      return true;
    }
  }

  /**
   * Feuille de comportement : la racine nomme une classe de composant principale de l'univers ; le
   * type de composant est créé puis son lecteur lit la feuille.
   */
  protected class XFcSaxHandler extends com.velvevo.m.co.univers.wsp.XFcSaxHandler {
    public XFcSaxHandler(IHSource pSourceFc, XMLReader pXmlReader) {
      super(null, false);
      fXmlReader = pXmlReader;
      fContextDonnee.fDocSource = pSourceFc;
    }

    protected IWUnivers xGetUnivers() {
      return fUnivers;
    }

    protected void xInitCompType(String pCode) {
      fCompType.wSetUrn(fID.concat("/").concat(pCode));
      fCompType.wSetUrlPublication(xGetUriFormation().concat("fc/").concat(pCode).concat("/"));
      XInfoCompType vInfo = new XInfoCompType();
      vInfo.fCodePresc = fID;
      vInfo.fUrlSourceReFc = wGetUriSource().concat("fc/").concat(pCode).concat("/");
      vInfo.fUrlSourceReFo = wGetUriSourceRE();
      vInfo.fUrlPublicationReFc = xGetUriFormation().concat("fc/").concat(pCode).concat("/");
      vInfo.fUrlPublicationReFo = wGetUriPublicationRE();
      fCompType.wSetContenuMgrInfo(vInfo);
    }
  }
}
