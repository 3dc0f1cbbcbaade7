/*
 * Reads a universe configuration document through SAX and fills one WUnivers from it. Only the
 * content of the univers element whose code attribute equals the universe's code is applied, and
 * that element's end tag calls wInitEnd on the handle. Inside it, each child element is dispatched
 * by local name. Spaces, execution frames, services, managers and extension points go to
 * sub-loaders that take over the reader for that element, while component classes are built here
 * on a stack that tracks nesting. An import element parses another document with this same handler
 * and then restores the reader and source, and unrecognised elements go to the superclass.
 */
package com.velvevo.m.co.univers;

import com.velvevo.c.co.servlets.HInitAppScenariSaxHandler;
import com.velvevo.m.co.classecomp.AgtTypeDef;
import com.velvevo.m.co.classecomp.IAgtTypeDef;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import eu.velvevo.commons.extpoints.ExtPointsSaxHandler;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServletLoader;
import eu.velvevo.core.service.ISvcLoader;
import eu.velvevo.core.service.ServicesFactory;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XParamUniversSaxHandler extends HInitAppScenariSaxHandler {

  public static final String TAG_UNIVERS_ATT_CODE = "code";

  public static final String TAG_ESPACE             = "espace";

  public static final String TAG_ESPACE_ATT_TYPE    = "type";

  public static final String TAG_ESPACE_ATT_CODE    = "code";

  public static final String TAG_SERVICE            = "service";

  public static final String TAG_SERVICE_ATT_TYPE   = "type";

  public static final String TAG_SERVICE_ATT_CODE   = "code";

  public static final String TAG_EXTPOINTS          = "extPoints";

  public static final String TAG_COMPOSANT          = "composant";

  public static final String TAG_COMPOSANT_ATT_REF  = "ref";

  public static final String TAG_SPUL               = "spul";

  public static final String TAG_COMP_LECTEUR       = "lecteur";

  public static final String TAG_COMP_DIALOGUE      = "dialogue";

  public static final String TAG_COMP_PARAM         = "param";

  public static final String TAG_COMP_PAGERESULTAT  = "pageresultat";

  public static final String TAG_COMP_PAGERESULTAT_ATT_RES = "coderesultat";

  public static final String TAG_EXEC_FRAME         = "executionFrame";

  /** Contexte d'exécution des servlets de l'ancienne génération (EServletService, EServletAgent). */
  public static final String TAG_CONTEXT_EXEC       = "contexte-execution";

  public static final String TAG_CONTEXT_EXEC_TYPE  = "type";

  public static final String TAG_USERMGR            = "usermgr";

  public static final String TAG_CONTENUMGR         = "contenumgr";

  public static final String TAG_INSTANCESMGR       = "instancesmgr";

  public static final String TAG_XXX_ATT_HREF       = "href";

  public static final String TAG_XXX_ATT_CLASSE     = "classe";

  /**
   * Document being parsed, swapped during an import; imports and the resolvers given to
   * sub-loaders are resolved against it.
   */
  protected ISrcNode      fCurrentDocSource = null;

  /**
   * True while an imported document is parsed, so that document's start and end events do not
   * reach the superclass.
   */
  protected boolean       fSousDocument     = false;

  protected WUnivers      fUnivers          = null;

  /**
   * True between the start and end tags of the univers element matching fUnivers's code; child
   * elements are applied only while it is set.
   */
  protected boolean       fUniversEnCours   = false;

  /**
   * Code of the param element being read, set at its start tag and consumed at the next end tag.
   */
  protected String        fCurrentParamCode = null;

  /**
   * Stack of open component classes; the top one receives nested composant, lecteur, dialogue,
   * pageresultat and param data, and each composant or spul start tag pushes one that its end tag
   * pops.
   */
  protected ArrayList     fStackClasseComposants = new ArrayList();

  /**
   * Cleared at every end tag and at a param start tag, so at a closing param tag it holds the text
   * of the param element.
   */
  protected StringBuilder fBuf              = new StringBuilder(64);


  /**
   * SAX may deliver one text node in several calls, so each chunk is appended rather than stored.
   */
  @Override
  public void characters(char[] pContent, int pStart, int pLength) throws SAXException {
    fBuf.append(pContent, pStart, pLength);
  }

  @Override
  public void endDocument() throws SAXException {
    if (!fSousDocument) super.endDocument();
  }

  public void hSetDocSource(ISrcNode pDocSource) {
    fCurrentDocSource = pDocSource;
  }

  public void hSetUnivers(WUniversHandle pUniversHandle, WUnivers pUnivers) {
    fUniversHandle = pUniversHandle;
    fUnivers = pUnivers;
  }

  @Override
  public void startDocument() throws SAXException {
    if (!fSousDocument) super.startDocument();
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (fUniversEnCours) {
      // Local names are compared with == against literals and constants, which relies on the
      // parser handing out interned names.
      if (pLocalName == "univers") {
        fUniversHandle.wInitEnd(fUnivers);
        // The universes declared after this one in the same file are not read into it.
        fUniversEnCours = false;
      } else if (pLocalName == TAG_COMPOSANT || pLocalName == TAG_SPUL) {
        // Pops the class pushed by the matching start tag.
        fStackClasseComposants.remove(fStackClasseComposants.size()-1);
      } else if (fCurrentParamCode != null) {
        // The text gathered since the param start tag goes to the top class: <param
        // code="a">x</param> adds the pair ("a", "x").
        xGetCurrentClasseComposant().wAddParam(fCurrentParamCode, fBuf.substring(0));
        fCurrentParamCode = null;
      }
    }
    // Clearing after every end tag keeps earlier text out of the next param value.
    fBuf.setLength(0);
  }

  /**
   * Needs a non-empty stack; callers check this first, and fCurrentParamCode is only set while the
   * stack is non-empty.
   */
  private IAgtTypeDef xGetCurrentClasseComposant() {
    return (IAgtTypeDef)fStackClasseComposants.get(fStackClasseComposants.size()-1);
  }

  /**
   * Builds a source system of the given type, lets it take over the reader to read this element,
   * and registers it under the space code; a failure is logged and parsing goes on.
   */
  private void xNewEspace(String pType, String pCodeEspace, String pUri, String pLocalName, String pQName, Attributes pAttributes) {
    try {
      ISrcSystemLoader vDocSrvLoader = SrcSystemFactory.getInstanceLoader(pType);
      vDocSrvLoader.setSourceDefinition(fCurrentDocSource);
      vDocSrvLoader.setOwner(fUnivers);
      vDocSrvLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      fUnivers.hSetEspace(pCodeEspace, vDocSrvLoader.getSrcSystem());
    } catch (Exception e) {
      LogMgr.publishException(e, "Echec à l'installation de l'espace '" + pCodeEspace + " de type '" + pType + "' à partir de : '" + fCurrentDocSource + "'.");
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!fUniversEnCours) {
      if (pLocalName == "univers") {
        final String vCode = pAttributes.getValue(TAG_UNIVERS_ATT_CODE);
        // A univers element with another code or no code leaves the flag unset, so its content is
        // ignored.
        if (vCode != null && vCode.equals(fUnivers.getUniverseCode())) {
          fUniversEnCours = true;
        }
      }
    } else {
      if (pLocalName == TAG_ESPACE) {
        xNewEspace(pAttributes.getValue(TAG_ESPACE_ATT_TYPE), pAttributes.getValue(TAG_ESPACE_ATT_CODE), pUri, pLocalName, pQName, pAttributes);
      } else if (pLocalName == TAG_EXEC_FRAME) {
        try {
          // When present, the type attribute names a UniverseSubLoaderBase class created by
          // reflection; without it the HTTP servlet loader is used.
          String vType = pAttributes.getValue(TAG_ESPACE_ATT_TYPE);
          UniverseSubLoaderBase vSaxHandler = null;
          if (vType != null) {
            Class vClass = Class.forName(vType);
            vSaxHandler = (UniverseSubLoaderBase) vClass.newInstance();
          } else {
            vSaxHandler = new ExecFrameHttpServletLoader();
          }
          vSaxHandler.setUniverse(fUnivers);
          vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        } catch (Exception e) {
          LogMgr.publishException(e, "Echec à l'initialisation de l'ExceFrame à partir de : '" + fCurrentDocSource + "'.");
        }
      } else if (pLocalName == TAG_CONTEXT_EXEC) {
        String vType = pAttributes.getValue(TAG_CONTEXT_EXEC_TYPE);
        // Only the http-servlet type is known; a setter failure propagates out of this method with
        // the added message instead of only being logged.
        if ("http-servlet".equals(vType)) {
          HContextExecHttpServlet vContext = new HContextExecHttpServlet();
          try {
            vContext.hSetUrlDomaine(pAttributes.getValue("urldomaine"));
            vContext.hSetUrlIhm(pAttributes.getValue("urlihm"));
            vContext.hSetUrlWebApp(pAttributes.getValue("urlwebapp"));
            vContext.hSetUrlServletAgent(pAttributes.getValue("urlservlet-agent"));
            vContext.hSetUrlServletService(pAttributes.getValue("urlservlet-service"));
            vContext.hSetUrlJsp(pAttributes.getValue("urljsp"));
            vContext.hSetUrlPublications(pAttributes.getValue("urlpublications"));
            vContext.hSetConnecteurByClassName(pAttributes.getValue("classe-connecteur"));
            vContext.hSetUrlServletAcceuilUnivers(pAttributes.getValue("urlservlet-acceuilunivers"));

          } catch (Exception e) {
            throw LogMgr.addMessage(e, "Echec à l'initialisation du contexte d'execution de type http-servlet.");
          }
          fUnivers.wAddContextExec(vContext);
        } else {
          LogMgr.publishException("Le type du contexte d'exécution " + vType + " est inconnu dans la déclaration de l'univers " + fUnivers.hGetCode() + ".");
        }
      } else if (pLocalName == TAG_SPUL) {
        // A spul element is a main component class; it becomes the stack's only entry, and a log
        // entry is written if other classes were still open.
        IAgtTypeDef vComp = new AgtTypeDef(pAttributes.getValue(TAG_ESPACE_ATT_CODE));
        fUnivers.wAddClasseComposantPrincipal(vComp);
        if (!fStackClasseComposants.isEmpty()) {
          LogMgr.publishException("Anomalie : Un composant principal (sp / ul) est déclaré en dehors de la racine des classes de composant de l'univers.");
          fStackClasseComposants.clear();
        }
        fStackClasseComposants.add(vComp);
      } else if (pLocalName == TAG_COMPOSANT) {
        IAgtTypeDef vComp = null;
        // With ref, the class is looked up by URN as "/" plus the ref, so ref "a/b" looks up
        // "/a/b"; without ref, a new class is created with the current top as its host.
        String vRef = pAttributes.getValue(TAG_COMPOSANT_ATT_REF);
        if (vRef != null) {
          vComp = fUnivers.hGetClasseComposantByUrn("/".concat(vRef));
          if (vComp == null) {
            LogMgr.publishException("Une classe de composant référencée '" + vRef + "' est introuvable dans la déclaration des classes de composants de l'univers '"+fUnivers.getUniverseCode()+"'.");
            // An unregistered placeholder keeps the stack matched with the end tag of this element.
            fStackClasseComposants.add(new AgtTypeDef(vRef));
          }
        } else {
          vComp = new AgtTypeDef(pAttributes.getValue(TAG_ESPACE_ATT_CODE));
          if (!fStackClasseComposants.isEmpty()) {
            vComp.wSetClasseComposantHebergeur(xGetCurrentClasseComposant());
          }
        }
        // vComp is null only when a ref was not found, and in that case the placeholder has
        // already been pushed.
        if (vComp != null) {
          // A nested class is also linked to its enclosing class; in both branches it is
          // registered with the universe.
          if (!fStackClasseComposants.isEmpty()) {
            xGetCurrentClasseComposant().wAddClasseCompAssoc(vComp);
            fUnivers.wAddClasseComposant(vComp);
          } else {
            fUnivers.wAddClasseComposant(vComp);
          }
          fStackClasseComposants.add(vComp);
        }
      } else if (pLocalName == TAG_COMP_LECTEUR) {
        // lecteur, dialogue, pageresultat and param elements are ignored when no component class
        // is open.
        if (!fStackClasseComposants.isEmpty()) {
          try {
            xGetCurrentClasseComposant().wSetLoaderClasse(pAttributes.getValue(TAG_XXX_ATT_CLASSE));
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      } else if (pLocalName == TAG_COMP_DIALOGUE) {
        if (!fStackClasseComposants.isEmpty()) {
          try {
            xGetCurrentClasseComposant().wSetDialogClasse(pAttributes.getValue(TAG_XXX_ATT_CLASSE));
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      } else if (pLocalName == TAG_COMP_PAGERESULTAT) {
        if (!fStackClasseComposants.isEmpty()) {
          xGetCurrentClasseComposant().wAddPageResultat(pAttributes.getValue(TAG_ESPACE_ATT_CODE), pAttributes.getValue(TAG_COMP_PAGERESULTAT_ATT_RES));
        }
      } else if (pLocalName == TAG_COMP_PARAM) {
        if (!fStackClasseComposants.isEmpty()) {
          // Only the code is captured here; the value is the text read up to the next end tag.
          fCurrentParamCode = pAttributes.getValue(TAG_ESPACE_ATT_CODE);
          fBuf.setLength(0);
        }
      } else if (pLocalName == TAG_CONTENUMGR || pLocalName == TAG_INSTANCESMGR) {
        try {
          // Gestionnaires de l'ancienne génération : le type nomme un HMgrLoader.
          HMgrLoader vSaxHandler = (HMgrLoader) Class.forName(pAttributes.getValue(TAG_ESPACE_ATT_TYPE)).newInstance();
          vSaxHandler.hSetUnivers(fUnivers);
          vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        } catch (Exception e) {
          LogMgr.publishException(e, "Echec à l'initialisation du gestionnaire '" + pLocalName + "' à partir de : '" + fCurrentDocSource + "'.");
        }
      } else if (pLocalName == TAG_USERMGR) {
        try {
          String vType = pAttributes.getValue(TAG_ESPACE_ATT_TYPE);
          // The type class may be either loader kind, so instanceof decides which setup runs.
          Object vLoader = Class.forName(vType).newInstance();
          if (vLoader instanceof HMgrLoader) {
            // Gestionnaire d'utilisateurs de l'ancienne génération (IWUserMgr).
            ((HMgrLoader) vLoader).hSetUnivers(fUnivers);
            ((HMgrLoader) vLoader).initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
            return true;
          }
          UniverseSubLoaderBase vSaxHandler = (UniverseSubLoaderBase) vLoader;
          vSaxHandler.setUniverse(fUnivers);
          vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);

        } catch (Exception e) {
          LogMgr.publishException(e, "Echec à l'initialisation du UserMgr à partir de : '" + fCurrentDocSource + "'.");
        }
      } else if (pLocalName == TAG_SERVICE) {
        String vCode = pAttributes.getValue(TAG_SERVICE_ATT_CODE);
        String vType = pAttributes.getValue(TAG_SERVICE_ATT_TYPE);
        try {
          // The service loader is chosen by the type attribute and resolves its resources against
          // the current document.
          ISvcLoader vSaxHandler = ServicesFactory.createServiceLoader(vType);
          vSaxHandler.setUniverse(fUnivers);
          vSaxHandler.setSrcNodeResolver(fCurrentDocSource);
          vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        } catch (Exception e) {
          LogMgr.publishException(e, "Echec à l'installation du service '" + vCode + " de type '" + vType + "' à partir de : '" + fCurrentDocSource + "'.");
        }
      } else if (pLocalName == TAG_EXTPOINTS) {
        // Extension points are read into the universe's own collection; a failure here is not
        // caught in this method.
        FragmentSaxHandlerBase vSaxHandler = new ExtPointsSaxHandler(fUnivers.getExtPoints());
        vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      } else if (pLocalName == "import"){
        String vUriImport = pAttributes.getValue(TAG_XXX_ATT_HREF);

        // The imported document is parsed with this same handler; the current state is restored afterwards.
        final ISrcNode vCurrentDocSource = fCurrentDocSource;
        final boolean vCurrentSousDocument = fSousDocument;
        final XMLReader vCurrentXMLReader = fXMLReader;

        InputSource vSource = null;
        try {
          // The href is resolved against the node of the document that holds the import.
          fCurrentDocSource = SrcFeaturePaths.findNodeByPath(fCurrentDocSource, vUriImport, true);
          vSource = new InputSource(fCurrentDocSource.newInputStream(false));
          vSource.setSystemId(SrcFeaturePaths.getXmlSystemId(fCurrentDocSource));
          // A separate pooled reader is used so the outer reader, paused inside this callback,
          // keeps its own state.
          fXMLReader = PoolXmlReader.singleton().popXmlReader(true, false);
          // Set before parsing so the imported document's start and end document events are kept
          // from the superclass.
          fSousDocument = true;
          fXMLReader.setContentHandler(this);
          fXMLReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fCurrentDocSource,null));
          fXMLReader.parse(vSource);
          PoolXmlReader.singleton().freeXmlReader(fXMLReader);
          fXMLReader = vCurrentXMLReader;
        } catch (Exception e){
          LogMgr.publishException(e, "Echec à l'import du fichier '" + vUriImport + ".");
          if (vSource != null) vSource.getByteStream().close();
        } finally {
          // Restored on every path so the outer document goes on with its own source, reader and
          // flag; fUniversEnCours and the class stack are not saved, so imported elements apply to
          // the current universe as if written inline.
          fCurrentDocSource = vCurrentDocSource;
          fSousDocument = vCurrentSousDocument;
          fXMLReader = vCurrentXMLReader;
        }
      } else {
        // Other elements inside the univers element go to the superclass handler.
        return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
    }
    return true;
  }

}
