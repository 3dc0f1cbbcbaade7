/*
 * Builds one univers object from a SAX stream of its XML declaration. Only the univers element
 * whose code matches the preset univers is processed. Inside it, the handler creates spaces,
 * execution contexts, component classes with their params, and managers and services. Nested
 * component classes are tracked on a stack. Several child elements are handed to dedicated loaders
 * through the shared reader. An import element parses another document with this same handler, so
 * state carries across files. hSetDocSource and hSetUnivers must be called before parsing starts.
 */
package com.velvevo.m.co.univers;

import com.velvevo.m.co.classecomp.HClasseComposant;
import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.univers.wsp.HContenuMgrWspLoader;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;
import com.velvevo.util.xml.FragmentSaxHandlerBase;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XParamUniversSaxHandler extends FragmentSaxHandlerBase {

  public static final String TAG_UNIVERS = "univers";
  public static final String TAG_UNIVERS_ATT_CODE = "code";
  public static final String TAG_UNIVERS_ATT_INTITULE = "intitule";

  public static final String TAG_ESPACE = "espace";
  public static final String TAG_ESPACE_ATT_TYPE = "type";
  public static final String TAG_ESPACE_ATT_CODE = "code";

  public static final String TAG_SERVICE = "service";
  public static final String TAG_SERVICE_ATT_TYPE = "type";
  public static final String TAG_SERVICE_ATT_CODE = "code";

  public static final String TAG_COMPOSANT = "composant";
  public static final String TAG_COMPOSANT_ATT_REF = "ref";
  public static final String TAG_SPUL = "spul";
  public static final String TAG_COMP_LECTEUR = "lecteur";
  public static final String TAG_COMP_DIALOGUE = "dialogue";
  public static final String TAG_COMP_PARAM = "param";
  public static final String TAG_COMP_PAGERESULTAT = "pageresultat";
  public static final String TAG_COMP_PAGERESULTAT_ATT_RES = "coderesultat";

  public static final String TAG_CONTEXT_EXEC = "contexte-execution";
  public static final String TAG_CONTEXT_EXEC_TYPE = "type";

  public static final String TAG_CONTENUMGR = "contenumgr";
  public static final String TAG_INSTANCESMGR = "instancesmgr";
  public static final String TAG_USERMGR = "usermgr";

  public static final String TAG_IMPORT = "import";
  public static final String TAG_XXX_ATT_HREF = "href";

  public static final String TAG_XXX_ATT_CLASSE = "classe";
  public static final String TAG_XXX_ATT_CODE = "code";
  public static final String TAG_XXX_ATT_TYPE = "type";

  /**
   * Node of the document being parsed. Import hrefs are resolved against it, and it is given to
   * space and service loaders. An import swaps it temporarily.
   */
  protected ISrcNode fCurrentDocSource = null;
  /**
   * True while an imported document is being parsed, so that the nested parse's document events do
   * not reach the base class.
   */
  protected boolean fSousDocument = false;

  protected WUniversHandle fUniversHandle = null;
  protected WUnivers fUnivers = null;
  /**
   * Set at the start tag of the matching univers and cleared at its end tag. While it is false,
   * every other element is ignored.
   */
  protected boolean fUniversEnCours = false;
  /**
   * Code of the param element now open. It is consumed and reset at the next end tag.
   */
  protected String fCurrentParamCode = null;
  /**
   * Component classes currently open, innermost last. Lecteur, dialogue, param, pageresultat and
   * nested composant elements apply to the top entry.
   */
  protected ArrayList fStackClasseComposants = new ArrayList();

  /**
   * Collects element text between a clearing point and the next end tag.
   */
  protected StringBuilder fBuf = new StringBuilder(64);

  @Override
  public void characters(char[] pContent, int pStart, int pLength) throws SAXException {
    // SAX may split one text node into several calls, so chunks are appended rather than replacing
    // the buffer.
    fBuf.append(pContent, pStart, pLength);
  }

  @Override
  public void endDocument() throws SAXException {
    if (!fSousDocument) super.endDocument();
  }

  public void hSetDocSource(ISrcNode pDocSource) {
    fCurrentDocSource = pDocSource;
  }

  /**
   * Must be called before parsing, because the first univers start tag compares its code with
   * fUnivers.hGetCode().
   */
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
      // Closing the univers lets it finish its setup and stops processing of any later elements.
      if (pLocalName == TAG_UNIVERS) {
        fUniversHandle.wInitEnd(fUnivers);
        fUniversEnCours = false;
      } else if (pLocalName == TAG_COMPOSANT || pLocalName == TAG_SPUL) {
        // Pops the entry pushed by the matching composant or spul start tag, keeping the stack in
        // step with element nesting.
        fStackClasseComposants.remove(fStackClasseComposants.size() - 1);
      } else {
        // Any other end tag closes a pending param with the collected text, so <param
        // code="a">x</param> gives wAddParam("a", "x").
        if (fCurrentParamCode != null) {
          xGetCurrentClasseComposant().wAddParam(fCurrentParamCode, fBuf.substring(0));
          fCurrentParamCode = null;
        }
      }
    }
    // The buffer is cleared at end tags and at param start tags, so a param value holds only the
    // text inside the param element.
    fBuf.setLength(0);
  }

  /**
   * Throws when the stack is empty, so callers test isEmpty first.
   */
  private IWClasseComposant xGetCurrentClasseComposant() {
    return (IWClasseComposant) fStackClasseComposants.get(fStackClasseComposants.size() - 1);
  }

  /**
   * Picks a source-system loader by the type attribute, lets it take over parsing of this element
   * through the shared reader, and stores the resulting system under the space code. A failure is
   * logged, and parsing continues without that space.
   */
  private void xNewEspace(String pType, String pCodeEspace, String pUri, String pLocalName, String pQName, Attributes pAttributes) {
    try {
      @SuppressWarnings("unchecked")
      ISrcSystemLoader vDocSrvLoader = SrcSystemFactory.getInstanceLoader(pType);
      vDocSrvLoader.setSourceDefinition(fCurrentDocSource);
      vDocSrvLoader.setOwner(fUnivers);
      vDocSrvLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      fUnivers.hSetEspace(pCodeEspace, vDocSrvLoader.getSrcSystem());
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Echec à l'installation de l'espace '" + pCodeEspace + " de type '" + pType + "' à partir de : '" + fCurrentDocSource + "'.");
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!fUniversEnCours) {
      // A univers element with a different code is skipped together with all its children, since
      // the flag stays false.
      if (pLocalName == TAG_UNIVERS) {
        String vCode = pAttributes.getValue(TAG_UNIVERS_ATT_CODE);
        if (vCode != null && vCode.equals(fUnivers.hGetCode())) {
          fUniversEnCours = true;
          vCode = pAttributes.getValue(TAG_UNIVERS_ATT_INTITULE);
          // An absent or empty intitule keeps the current title.
          if (vCode != null && !vCode.equals("")) {
            fUnivers.hSetIntitule(vCode);
          }
        }
      }
    } else {
      if (pLocalName == TAG_ESPACE) {
        xNewEspace(pAttributes.getValue(TAG_ESPACE_ATT_TYPE), pAttributes.getValue(TAG_ESPACE_ATT_CODE), pUri, pLocalName, pQName, pAttributes);
      } else if (pLocalName == TAG_CONTEXT_EXEC) {
        String vType = pAttributes.getValue(TAG_CONTEXT_EXEC_TYPE);
        // Only the http-servlet type is understood, and other types are logged and skipped. A
        // setup failure is rethrown with a message, which aborts the parse.
        if ("http-servlet".equals(vType)) {
          HContextExecHttpServlet vContext = new HContextExecHttpServlet();
          try {
            vContext.hSetUrlDomaine(pAttributes.getValue("urldomaine"));
            vContext.hSetUrlIhm(pAttributes.getValue("urlihm"));
            vContext.hSetUrlWebApp(pAttributes.getValue("urlwebapp"));
            vContext.hSetUrlServletAgent(pAttributes.getValue("urlservlet-agent"));
            vContext.hSetUrlServletService(pAttributes.getValue("urlservlet-service"));
            vContext.hSetUrlJsp(pAttributes.getValue("urljsp"));
            vContext.hSetConnecteurByClassName(pAttributes.getValue("classe-connecteur"));
            vContext.hSetUrlServletAcceuilUnivers(pAttributes.getValue("urlservlet-acceuilunivers"));

          } catch (Exception e) {
            throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation du contexte d'execution de type http-servlet.");
          }
          fUnivers.wAddContextExec(vContext);
        } else {
          HLogMgr.hPublishException("Le type du contexte d'exécution " + vType + " est inconnu dans la déclaration de l'univers " + fUnivers.hGetCode() + ".");
        }
      } else if (pLocalName == TAG_SPUL) {
        // A spul class is always registered as a principal class.
        IWClasseComposant vComp = new HClasseComposant(pAttributes.getValue(TAG_XXX_ATT_CODE));
        fUnivers.wAddClasseComposantPrincipal(vComp);
        // A spul found inside an open class is logged, and the stack is emptied so that this class
        // becomes the new root.
        if (!fStackClasseComposants.isEmpty()) {
          HLogMgr.hPublishException("Anomalie : Un composant principal (sp / ul) est déclaré en dehors de la racine des classes de composant de l'univers.");
          fStackClasseComposants.clear();
        }
        fStackClasseComposants.add(vComp);

      } else if (pLocalName == TAG_COMPOSANT) {
        IWClasseComposant vComp = null;
        String vRef = pAttributes.getValue(TAG_COMPOSANT_ATT_REF);
        // A reference is looked up as a URN with a leading slash, so ref "a/b" looks for "/a/b". A
        // class found this way is reused rather than created.
        if (vRef != null) {
          vComp = fUnivers.hGetClasseComposantByUrn("/".concat(vRef));
          if (vComp == null) {
            HLogMgr.hPublishException("Une classe de composant référencée '" + vRef + "' est introuvable dans la déclaration des classes de composants de l'univers '" + fUnivers.hGetCode()
                + "'.");
            // An unregistered placeholder keeps the stack matched with the end tag of this element.
            fStackClasseComposants.add(new HClasseComposant(vRef));
          }
        } else {
          // An inline class takes its code from the code attribute and records the enclosing class
          // as its host.
          vComp = new HClasseComposant(pAttributes.getValue(TAG_XXX_ATT_CODE));
          if (!fStackClasseComposants.isEmpty()) {
            vComp.wSetClasseComposantHebergeur(xGetCurrentClasseComposant());
          }
        }
        if (vComp != null) {
          // Each class found or created is registered in the univers. When nested, it is also
          // attached to its parent as an associated class, and it is then pushed so its own
          // children apply to it.
          if (!fStackClasseComposants.isEmpty()) {
            xGetCurrentClasseComposant().wAddClasseCompAssoc(vComp);
            fUnivers.wAddClasseComposant(vComp);
          } else {
            fUnivers.wAddClasseComposant(vComp);
          }
          fStackClasseComposants.add(vComp);
        }
      } else if (pLocalName == TAG_COMP_LECTEUR) {
        // Ignored outside any class. A failure to set the loader class is logged and does not stop
        // the parse.
        if (!fStackClasseComposants.isEmpty()) {
          try {
            xGetCurrentClasseComposant().wSetLoaderClasse(pAttributes.getValue(TAG_XXX_ATT_CLASSE));
          } catch (Exception e) {
            HLogMgr.hPublishException(e);
          }
        }
      } else if (pLocalName == TAG_COMP_DIALOGUE) {
        if (!fStackClasseComposants.isEmpty()) {
          try {
            xGetCurrentClasseComposant().wSetDialogClasse(pAttributes.getValue(TAG_XXX_ATT_CLASSE));
          } catch (Exception e) {
            HLogMgr.hPublishException(e);
          }
        }
      } else if (pLocalName == TAG_COMP_PAGERESULTAT) {
        if (!fStackClasseComposants.isEmpty()) {
          xGetCurrentClasseComposant().wAddPageResultat(pAttributes.getValue(TAG_XXX_ATT_CODE), pAttributes.getValue(TAG_COMP_PAGERESULTAT_ATT_RES));
        }
      } else if (pLocalName == TAG_COMP_PARAM) {
        // Clearing here drops text collected before the param, so only its own content is kept. A
        // param outside any class is ignored, and its text is discarded at the end tag.
        if (!fStackClasseComposants.isEmpty()) {
          fCurrentParamCode = pAttributes.getValue(TAG_XXX_ATT_CODE);
          fBuf.setLength(0);
        }

      } else if (pLocalName == TAG_CONTENUMGR) {
        try {
          // The type attribute names a loader class that is instantiated by reflection. If the
          // type is absent or instantiation fails, the wsp content loader is used.
          String vType = pAttributes.getValue(TAG_XXX_ATT_TYPE);
          HMgrLoader vSaxHandler = null;
          if (vType != null) {
            Class vClass = Class.forName(vType);
            try {
              vClass = Class.forName(vType);
              vSaxHandler = (HMgrLoader) vClass.newInstance();
            } catch (Exception e) {
              HLogMgr.hPublishException(e);
            }
          }
          if (vSaxHandler == null) vSaxHandler = new HContenuMgrWspLoader();
          vSaxHandler.hSetUnivers(fUnivers);
          // The loader continues parsing this element's subtree through the shared reader.
          vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec à l'initialisation du ContenuMgr à partir de : '" + fCurrentDocSource + "'.");
        }
      } else if (pLocalName == TAG_INSTANCESMGR) {
        try {
          // The type attribute names the loader class, which gets the univers and parses this
          // element's subtree. A failure is logged with the document source.
          String vType = pAttributes.getValue(TAG_XXX_ATT_TYPE);
          HMgrLoader vSaxHandler = null;
          if (vType != null) {
            Class vClass = Class.forName(vType);
            vSaxHandler = (HMgrLoader) vClass.newInstance();
          }
          vSaxHandler.hSetUnivers(fUnivers);
          vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec à l'initialisation de l'InstancesMgr à partir de : '" + fCurrentDocSource + "'.");
        }
      } else if (pLocalName == TAG_USERMGR) {
        try {
          // Built the same way as the instances manager, from the class named by the type
          // attribute.
          String vType = pAttributes.getValue(TAG_XXX_ATT_TYPE);
          HMgrLoader vSaxHandler = null;
          if (vType != null) {
            Class vClass = Class.forName(vType);
            vSaxHandler = (HMgrLoader) vClass.newInstance();
          }
          vSaxHandler.hSetUnivers(fUnivers);
          vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec à l'initialisation du UserMgr à partir de : '" + fCurrentDocSource + "'.");
        }
      } else if (pLocalName == TAG_SERVICE) {
        String vCode = pAttributes.getValue(TAG_SERVICE_ATT_CODE);
        String vType = pAttributes.getValue(TAG_SERVICE_ATT_TYPE);
        try {
          @SuppressWarnings("unchecked")
          IWServiceLoader vSaxHandler = HServicesMgr.hGetLoader(vType);
          vSaxHandler.hSetUnivers(fUnivers);
          vSaxHandler.hSetDocSource(fCurrentDocSource);
          vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec à l'installation du service '" + vCode + " de type '" + vType + "' à partir de : '" + fCurrentDocSource + "'.");
        }
      } else if (pLocalName == TAG_IMPORT) {
        String vUriImport = pAttributes.getValue(TAG_XXX_ATT_HREF);
        // The current source, the sub-document flag and the reader are saved, so the outer parse
        // can resume once the import ends.
        ISrcNode vCurrentDocSource = fCurrentDocSource;
        boolean vCurrentSousDocument = fSousDocument;
        XMLReader vCurrentXMLReader = fXMLReader;
        InputSource vSource = null;
        try {
          // The href is resolved relative to the importing document. The imported node then
          // becomes the base for its own nested imports.
          fCurrentDocSource = SrcFeaturePaths.findNodeByPath(fCurrentDocSource, vUriImport, true);
          vSource = new InputSource(fCurrentDocSource.newInputStream(false));
          vSource.setSystemId(SrcFeaturePaths.getXmlSystemId(fCurrentDocSource));
          fXMLReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
          fSousDocument = true;
          // The imported document's elements go through this same handler, so fUniversEnCours and
          // the component stack carry over from the importing document.
          fXMLReader.setContentHandler(this);
          // Entities in the imported document are resolved relative to its own node.
          fXMLReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fCurrentDocSource, null));
          fXMLReader.parse(vSource);
          HPoolXmlReader.hGet().hFreeXmlReader(fXMLReader);
          fXMLReader = vCurrentXMLReader;
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec à l'import du fichier '" + vUriImport + ".");
          if (vSource != null) vSource.getByteStream().close();
        } finally {
          // Restoring in finally lets the outer parse continue with its own source, flag and
          // reader even when the import fails.
          fCurrentDocSource = vCurrentDocSource;
          fSousDocument = vCurrentSousDocument;
          fXMLReader = vCurrentXMLReader;
        }
      }
    }
    return true;
  }
}
