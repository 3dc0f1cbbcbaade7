/*
 * Builds an OpenDocument archive by blending a page's main XML output into a blank OD template.
 * producePage loads the template named by odStylePath into an OdBlenderContentHandler, which
 * indexes the template's styles, automatic styles and master pages, then SAX-parses the page's
 * mainZone output through that handler. The handler grafts content elements into the template's
 * office:body, redirects style, page-layout, master-page and event-listener definitions to their
 * roots, and marks the styles, master pages, pictures and objects that the content references,
 * cascading through StyleEntry and MasterPageEntry. When scod:odBlender closes, unused definitions
 * are pruned, resources are copied and content.xml and styles.xml are reserialized; producePage
 * then zips the result into the page's destination file.
 */
package eu.velvevo.modeling.odstyle;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.composant.pages.HDialogPages;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.IXxxUri;
import com.velvevo.m.ge.pages.BasePage;
import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.serializer.ISerializerHandler;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeOneShot;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.SerializerFactory;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.stream.chars.WriterClob;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Ce BasePage permet de transformer le source principal d'une tranche en une archive od "blendée" avec un modèle.
 *
 * <ul>
 * <li>odStylePath : chemin vers le fichier od blanc servant de base pour la transformation.</li>
 * </ul>
 *
 * Le source principal doit être un source xml qui fait appel à un formulaire de mise en page utilisant des tags OD et "scod", ...
 *
 * <pre>
 * {@literal <html ns="http://www.w3.org/1999/xhtml" xmlns:scod="velvevo.eu:openDocumentExtension:1.0">}
 *   {@literal <head>}
 *     {@literal <source type="aot.f"/>}
 *   {@literal </head>}
 *   {@literal <body>}
 *     {@literal <scod:odBlender>}
 *       {@literal <scod:file src="${pageInitPath:/myFolder/anotherStyle.xml/}" pathInOd="myFolder/anotherStyle.xml"/>}
 *       {@literal <scod:useStyle name="myStyleWithMeta"/>}
 *       {@literal <scod:useStyle name="myListStyleName"/>}
 *     {@literal </scod:odBlender>}
 *     {@literal <div>}
 *       ... le contenu ...
 *     {@literal </div>}
 *   {@literal </body>}
 * {@literal </html>}
 * </pre>
 *
 * <ul>
 *   <li>{@literal <scod:file src="srcPath" pathInOd="zipPath" />}
 *    <ul><li>src la source de données</li>
 *      <li>pathInOd chemin dans le ZIP final (OD) généré</li>
 *    </ul>
 *   <li>{@literal <scod:useStyle name="nomStyle" />} Permet de forcer l'inclusion d'un style.
 *   Les styles, pages maîtres et images référencés par un style inclus sont inclus automatiquement.
 * </ul>
 *
 * <h3>Optimisation</h3>
 * La détection des styles inutilisés repose sur la recherche des attributs "style-name" présents dans le contenu du document.
 * Un style peut être référencé directement par son nom (scod:useStyle).
 * <p>
 * Un style défini depuis le contenu avec l'attribut scod:onlyIfNecessary peut redéfinir un style existant sans être
 * signalé comme une définition dupliquée.
 */
public class OdBlenderPage extends BasePage {
  /**
   * Prefix and namespace of the extension elements and attributes that steer the blending;
   * createdElement and getWritableAtts drop attributes in this namespace, so they never reach the
   * written documents.
   */
  public static final String PREFIX_SCOD = "scod";
  public static final String NS_SCOD = "velvevo.eu:openDocumentExtension:1.0";

  /**
   * Conteneur d'un style défini dans la partie style du document.
   */
  protected static class StyleEntry {
    /**
     * Definition element, living either in the template's styles.xml or content.xml DOM or created
     * there from the parsed content; finalization may detach it from its parent or import a copy
     * into the other document.
     */
    protected Element fDef = null;
    // Indique si le style est utilisé ; les styles référencés par celui-ci sont alors aussi marqués comme utilisés.
    protected boolean fIsUsed = false;

    public StyleEntry(Element pDef) {
      fDef = pDef;
    }

    /**
     * DOM getAttributeNS yields an empty string when style:name is absent, so such an entry is
     * keyed by "" in the handler's map.
     */
    public String getName() {
      return fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
    }

    /**
     * Marks the style as used and pulls in what it depends on: its parent style, the citation or
     * line-numbering styles of the two configuration elements, its master page, and the
     * text:style-name and picture references in its whole subtree. The fIsUsed guard runs the
     * cascade once, which also stops loops such as two styles naming each other as parent.
     */
    public void setAsUsed(OdBlenderContentHandler pOdBlenderContentHandler, boolean pFromStylesDoc) throws SAXException {
      if (!fIsUsed) {
        fIsUsed = true;
        // Styles référencés par ce style
        pOdBlenderContentHandler.addStyleInResult(fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "parent-style-name"), pFromStylesDoc);
        if (fDef.getLocalName().equals("notes-configuration")) {
          pOdBlenderContentHandler.addStyleInResult(fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "citation-style-name"), pFromStylesDoc);
          pOdBlenderContentHandler.addStyleInResult(fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "citation-body-style-name"), pFromStylesDoc);
        }
        if (fDef.getLocalName().equals("linenumbering-configuration")) {
          pOdBlenderContentHandler.addStyleInResult(fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name"), pFromStylesDoc);
        }
        pOdBlenderContentHandler.addMasterPageInResult(fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "master-page-name"));
        // Référence contenu dans le style et dans les descendants
        xSetAsUsedInChildren(fDef, pOdBlenderContentHandler, pFromStylesDoc);
      }
    }

    /**
     * Walks the definition depth-first, starting with the element itself; each xlink:href found is
     * resolved against the template archive and may be rewritten or removed on the definition
     * element by addPictureFromOdStyle.
     */
    protected void xSetAsUsedInChildren(Element pElt, OdBlenderContentHandler pOdBlenderContentHandler, boolean pFromStylesDoc) throws SAXException {
      // Style référencé au niveau de chaque élément descendant
      pOdBlenderContentHandler.addStyleInResult(pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name"), pFromStylesDoc);
      if (pElt.hasAttributeNS("http://www.w3.org/1999/xlink", "href")) {
        pOdBlenderContentHandler.addPictureFromOdStyle(pElt);
      }
      for (Node vNode = pElt.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
        if (vNode.getNodeType() == Node.ELEMENT_NODE) {
          xSetAsUsedInChildren((Element) vNode, pOdBlenderContentHandler, pFromStylesDoc);
        }
      }
    }

    /**
     * A plain entry keeps a single flag reported as use from styles.xml, so finalization never
     * copies it into content.xml's automatic styles.
     */
    public boolean isUsedInContent() {
      return false;
    }

    /**
     * True after the first setAsUsed call, whichever document the reference came from.
     */
    public boolean isUsedInStyles() {
      return fIsUsed;
    }

    public Element getDef() {
      return fDef;
    }
  }

  /**
   * Automatic style created in content.xml (from the template or from the parsed content); it
   * records use from each document separately, because finalization keeps it in content.xml only
   * when content uses it and copies it into styles.xml's automatic styles when styles use it.
   */
  protected static class AutoStyleEntry extends StyleEntry {
    protected boolean fIsUsedInStyles = false;
    protected boolean fIsUsedInContent = false;

    public AutoStyleEntry(Element pDef) {
      super(pDef);
    }

    /**
     * Sets the flag for the document the reference came from, then delegates; the base fIsUsed
     * guard lets the dependency cascade run only on the first call, whichever side made it.
     */
    @Override
    public void setAsUsed(OdBlenderContentHandler pOdBlenderContentHandler, boolean pFromStylesDoc) throws SAXException {
      if (pFromStylesDoc && !fIsUsedInStyles) {
        fIsUsedInStyles = true;
      }
      if (!pFromStylesDoc && !fIsUsedInContent) {
        fIsUsedInContent = true;
      }
      super.setAsUsed(pOdBlenderContentHandler, pFromStylesDoc);
    }

    @Override
    public boolean isUsedInContent() {
      return fIsUsedInContent;
    }

    @Override
    public boolean isUsedInStyles() {
      return fIsUsedInStyles;
    }
  }

  /**
   * Conteneur d'une page maître.
   */
  protected static class MasterPageEntry {
    /**
     * Master page element in styles.xml, either from the template or rebuilt from the parsed
     * content.
     */
    protected Element fDef = null;
    protected boolean fIsUsed = false;

    public MasterPageEntry(Element pDef) {
      fDef = pDef;
    }

    public String getName() {
      return fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
    }

    /**
     * Marks the page layout as used from styles.xml, since master pages live there, and follows
     * next-style-name to the following master page; the fIsUsed guard ends chains that loop back,
     * for example page A whose next is B whose next is A.
     */
    public void setAsUsed(OdBlenderContentHandler pOdBlenderContentHandler) throws SAXException {
      if (!fIsUsed) {
        fIsUsed = true;
        String vLayoutStyle = fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "page-layout-name");
        pOdBlenderContentHandler.addStyleInResult(vLayoutStyle, true);
        String vNextSyleName = fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "next-style-name");
        pOdBlenderContentHandler.addMasterPageInResult(vNextSyleName);
      }
    }

    public boolean isUsed() {
      return fIsUsed;
    }

    public Element getDef() {
      return fDef;
    }
  }

  /**
   * Ressources additionnelles à importer
   */
  public static class ResEntry {
    /**
     * Content to copy into the archive; fOriginalPath is the lookup key (template href or resolved
     * source URI) and fTargetPath the path inside the result zip.
     */
    protected ISrcContent fSrcContent;
    protected String fOriginalPath;
    protected String fTargetPath;

    public ResEntry(ISrcContent pSrcContent, String pOriginalPath, String pTargetPath) {
      super();
      fSrcContent = pSrcContent;
      fOriginalPath = pOriginalPath;
      fTargetPath = pTargetPath;
    }

    public ISrcContent getSrcContent() {
      return fSrcContent;
    }

    public String getOriginalPath() {
      return fOriginalPath;
    }

    public String getTargetPath() {
      return fTargetPath;
    }
  }

  /**
   * Entrée de fichiers Od à inclure.
   */
  public static class IncludeOdEntry extends ResEntry {
    /**
     * Passed to OdFile.includeOd when the embedded document is added at finalization.
     */
    protected boolean fRemoveSettings;

    public IncludeOdEntry(ISrcContent pSrcContent, String pOriginalPath, String pTargetPath, boolean pRemoveSettings) {
      super(pSrcContent, pOriginalPath, pTargetPath);
      fRemoveSettings = pRemoveSettings;
    }

    public boolean isRemoveSettings() {
      return fRemoveSettings;
    }
  }

  /**
   * SAX handler that writes the parsed content into the template DOMs held by fOdStyle and gathers
   * the resources to export. initOdStyle must run before parsing: it fills the style and
   * master-page maps, finds the roots below and points fCurrentParent at an emptied office:body.
   */
  protected static class OdBlenderContentHandler extends DefaultHandler2 implements ISerializerHandler {
    protected OdFile fOdFile = new OdFile();
    protected OdStyle fOdStyle = new OdStyle();
    protected HDialogPages fDialog;

    protected Element fRootStyles = null; // office:styles
    protected Element fRootAutoStyleStyles = null; // office:automatic-styles dans styles.xml
    protected Element fRootMasterPages = null; // office:master-styles

    /**
     * Both roots are found by xCreateContentIndex; styles defined in the parsed content are
     * appended under fRootAutoStyleContent and event listeners under fRootScriptsContent.
     */
    protected Element fRootAutoStyleContent = null; // office:automatic-styles dans content.xml
    protected Element fRootScriptsContent = null; // office:scripts dans content.xml

    // Mémorise les entrées
    protected Map<String, StyleEntry> fStyleEntries = new HashMap<String, StyleEntry>(128);
    // Mémorise les pages master
    protected Map<String, MasterPageEntry> fMasterPagesEntries = new HashMap<String, MasterPageEntry>(12);
    // Map indexée par href
    protected Map<String, ResEntry> fPicturesFromOdStyle = new HashMap<String, ResEntry>();
    // Map indexée par srcUri
    protected Map<String, ResEntry> fPicturesFromDatas = new HashMap<String, ResEntry>();
    /**
     * Embedded OD objects keyed by resolved source URI, so one source referenced twice is included
     * once.
     */
    protected Map<String, IncludeOdEntry> fObjectsFromDatas = new HashMap<String, IncludeOdEntry>();
    // Chemins réservés dans le zip résultat
    protected HashSet<String> fReservedOdPaths = new HashSet<String>();

    /**
     * Element that new content nodes are appended to; elements push it down and endElement moves
     * it back up.
     */
    protected Element fCurrentParent = null;
    /**
     * Parents saved by pushDomContext while a definition is built outside the current position;
     * endElement pops it for the same three element kinds that push.
     */
    protected List<Element> fDomContextStack = new ArrayList<Element>(3);

    /** Copie mutable des attributs en cours de traitement */
    protected SaxAttributes fTmpAtts = new SaxAttributes(24);

    public OdBlenderContentHandler(HDialogPages pDialogPage) {
      fDialog = pDialogPage;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      // Names and namespaces are compared by identity, so a branch matches only when the reader
      // passes the same string instances as these literals.
      if (pUri == "velvevo.eu:openDocumentExtension:1.0") { // scod:*
        startElementScOd(pLocalName, pAttributes);
        // style:*
      } else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:style:1.0" && (pLocalName == "style" || pLocalName == "page-layout")) {
        // A style or page layout defined in content is built under content.xml's automatic styles
        // and replaces any map entry of the same name; the replaced element stays in the DOM but
        // is no longer tracked.
        pushDomContext(createdElement(fRootAutoStyleContent, pUri, pLocalName, pQName, pAttributes));
        AutoStyleEntry vStyle = new AutoStyleEntry(fCurrentParent);
        if (fStyleEntries.put(vStyle.getName(), vStyle) != null) {
          // Checked only when assertions are enabled; a duplicate flagged with
          // scod:onlyIfNecessary="true" passes silently.
          assert Boolean.parseBoolean(pAttributes.getValue("velvevo.eu:openDocumentExtension:1.0", "onlyIfNecessary")) : "Duplicated style definition : " + vStyle.getName();
        }
        // style:master-page
      } else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:style:1.0" && pLocalName == "master-page") {
        // A master page whose name already exists in styles.xml is redefined in place rather than
        // duplicated.
        String vName = pAttributes.getValue("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
        MasterPageEntry vMasterPage = fMasterPagesEntries.get(vName);
        if (vMasterPage == null) {
          pushDomContext(createdElement(fRootMasterPages, pUri, pLocalName, pQName, pAttributes));
          vMasterPage = new MasterPageEntry(fCurrentParent);
          fMasterPagesEntries.put(vMasterPage.getName(), vMasterPage);
        } else {
          // Old children go first so the content's children replace them; attributes are
          // overwritten one by one, so template attributes missing from the content are kept.
          while (vMasterPage.fDef.hasChildNodes()) {
            vMasterPage.fDef.removeChild(vMasterPage.fDef.getFirstChild());
          }
          pushDomContext(vMasterPage.fDef);
          int vLen = pAttributes.getLength();
          for (int i = 0; i < vLen; ++i) {
            fCurrentParent.setAttributeNS(pAttributes.getURI(i), pAttributes.getQName(i), pAttributes.getValue(i));
          }
        }
        // office:event-listeners
      } else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:office:1.0" && pLocalName == "event-listeners") {
        // Event listeners are moved into content.xml's office:scripts instead of staying where
        // they appear.
        pushDomContext(createdElement(fRootScriptsContent, pUri, pLocalName, pQName, pAttributes));
      } else { // On marque les styles référencés comme utilisés
        int vLen = pAttributes.getLength();
        for (int i = 0; i < vLen; ++i) {
          // Matches style-name in any namespace, such as text:style-name or draw:style-name, and
          // marks the style as used from styles.xml when the current parent lives there, for
          // example inside a master page.
          if (pAttributes.getLocalName(i) == "style-name") {
            addStyleInResult(pAttributes.getValue(i), isInStyles());
          }
        }
        Attributes vAtts = pAttributes;
        // draw:*
        if (pUri == "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0") {
          // draw:image -> récupère l'image et modifie la path à la volée
          if (pLocalName == "image") {
            // An image either points at a picture already inside the template archive through
            // xlink:href, or names a data source through scod:src.
            String vHref = pAttributes.getValue("http://www.w3.org/1999/xlink", "href");
            if (vHref != null && vHref.length() > 0) {
              String vTargetPath = addPictureFromOdStyle(vHref);
              // Si l'image est présente dans le style Od
              if (vTargetPath != null) {
                // Si l'image doit être renommée dans le résultat
                if (vTargetPath != vHref) {
                  // addPictureFromOdStyle hands back pHref itself, so this rewrite only happens if
                  // a different target string is returned.
                  vAtts = getWritableAtts(pAttributes);
                  int vIdxHref = fTmpAtts.getIndex("http://www.w3.org/1999/xlink", "href");
                  fTmpAtts.setValue(vIdxHref, vTargetPath);
                }
                // Si l'image est absente du style Od
              } else {
                // The picture is not in the template, so the href value is set to null.
                vAtts = getWritableAtts(pAttributes);
                int vIdxHref = fTmpAtts.getIndex("http://www.w3.org/1999/xlink", "href");
                fTmpAtts.setValue(vIdxHref, null);
              }
              // Si pas une image Od, recherche une source
            } else {
              // For scod:src the scod attribute is dropped by getWritableAtts and an xlink:href to
              // the picture's path in the zip is added, e.g. "Pictures/logo.png"; when the source
              // has no content, the image gets no href.
              String vScPath = pAttributes.getValue("velvevo.eu:openDocumentExtension:1.0", "src");
              if (vScPath != null) {
                vAtts = getWritableAtts(pAttributes);
                String vOdtPath = addPictureFromDatas(vScPath);
                if (vOdtPath != null) {
                  fTmpAtts.add("http://www.w3.org/1999/xlink", "href", "xlink:href", vOdtPath);
                }
              }
            }
            // object
          } else if (pLocalName == "object") {
            String vScPath = pAttributes.getValue("velvevo.eu:openDocumentExtension:1.0", "src");
            String vRemoveSettings = pAttributes.getValue("velvevo.eu:openDocumentExtension:1.0", "removeSettings");
            if (vScPath != null) {
              vAtts = getWritableAtts(vAtts);
              // A missing scod:removeSettings parses as false.
              String vOdPath = addObjectsFromDatas(vScPath, Boolean.parseBoolean(vRemoveSettings));
              if (vOdPath != null) {
                // Objects are stored as folders such as "Object 1/", while the href names the
                // folder without its slash, "Object 1".
                if (vOdPath.endsWith("/")) {
                  vOdPath = vOdPath.substring(0, vOdPath.length() - 1);
                }
                fTmpAtts.add("http://www.w3.org/1999/xlink", "href", "xlink:href", vOdPath);
              }
            }
          }
        }
        // The new element becomes the current parent; endElement returns to its DOM parent.
        appendCurrentElement(pUri, pLocalName, pQName, vAtts);
      }
    }

    /**
     * Fills the shared fTmpAtts buffer with every attribute outside the scod namespace and returns
     * it; when it is given fTmpAtts itself it returns it untouched, because resetting would erase
     * the attributes being copied. The buffer is reused by each element, so its contents are valid
     * only until the next call.
     */
    protected Attributes getWritableAtts(Attributes pAttributes) {
      if (pAttributes == fTmpAtts) {
        return fTmpAtts;
      }
      fTmpAtts.reset();
      int vLen = pAttributes.getLength();
      for (int i = 0; i < vLen; ++i) {
        String vUri = pAttributes.getURI(i);
        if (vUri != "velvevo.eu:openDocumentExtension:1.0") {
          fTmpAtts.add(pAttributes.getURI(i), pAttributes.getLocalName(i), pAttributes.getQName(i), pAttributes.getValue(i));
        }
      }
      return fTmpAtts;
    }

    protected void appendCurrentElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
      fCurrentParent = (Element) fCurrentParent.appendChild(createdElement(fCurrentParent, pUri, pLocalName, pQName, pAttributes));
    }

    /**
     * Creates the element in the context's document, copies its non-scod attributes by qualified
     * name and appends it as the context's last child.
     */
    protected Element createdElement(Element pContext, String pUri, String pLocalName, String pQName, Attributes pAttributes) {
      Element vElt = pContext.getOwnerDocument().createElementNS(pUri, pQName);
      int vLen = pAttributes.getLength();
      for (int i = 0; i < vLen; ++i) {
        String vUri = pAttributes.getURI(i);
        if (vUri != "velvevo.eu:openDocumentExtension:1.0") {
          vElt.setAttributeNS(vUri, pAttributes.getQName(i), pAttributes.getValue(i));
        }
      }
      pContext.appendChild(vElt);
      return vElt;
    }

    /**
     * The previous parent is saved so popDomContext can restore the content position after the
     * definition ends.
     */
    protected void pushDomContext(Element pNewParent) {
      fDomContextStack.add(fCurrentParent);
      fCurrentParent = pNewParent;
    }

    protected void popDomContext() {
      fCurrentParent = fDomContextStack.remove(fDomContextStack.size() - 1);
    }

    /**
     * Tells which document a reference belongs to: true while building inside styles.xml, such as
     * within a master page, false in content.xml.
     */
    protected boolean isInStyles() {
      return fCurrentParent.getOwnerDocument() == fOdStyle.getStyleDoc();
    }

    /**
     * Handles scod:file, which adds an entry to the archive, and scod:useStyle; scod:odBlender
     * does its work in endElement. Any failure is wrapped in a SAXException carrying the logged
     * message, which aborts the parse.
     */
    protected void startElementScOd(String pLocalName, Attributes pAttributes) throws SAXException {
      try {
        if (pLocalName == "file") {
          String vUrlSrc = pAttributes.getValue("src");
          String vName = pAttributes.getValue("pathInOd");
          String vMime = pAttributes.getValue("mime");
          // With src, the path is resolved through the generator and the source is stored at
          // pathInOd with the optional mime type.
          if (vUrlSrc != null) {
            IGenerator vGenerator = fDialog.getGenerator();
            IXxxUri vXxxUri = vGenerator.resolveXxxPath(vUrlSrc, fDialog, fDialog.getAgent());
            ISrcNode vSrc = vGenerator.getSourceFromXxxUri(vXxxUri, fDialog);
            // An empty resolved URI or a content status of -1 skips the file with a warning trace
            // instead of failing.
            if (vXxxUri.getUri().length() > 0 && vSrc.getContentStatus() != -1) {
              fOdFile.addFileOrFolder(vName, vSrc, vMime);
            } else {
              vGenerator.addTrace("La source " + vSrc + " ne peut \u00eatre incluse dans le document OD. status=" + vSrc.getContentStatus(), ILogMsg.LogType.Warning);
            }
          } else {
            // Without src, the file is computed: the dialog comes from the dialog path, falling
            // back to the current dialog when navigation finds none, and the agent from the agent
            // path or that dialog's own agent.
            String vPathAgent = pAttributes.getValue("agent");
            String vPathDialog = pAttributes.getValue("dialog");
            IDialog vDialog = (vPathDialog != null) ? fDialog.goToDialog(vPathDialog) : fDialog;
            if (vDialog == null) {
              vDialog = fDialog;
            }
            // Without an agent path the dialog must be an IAgtDialog, or the cast throws and the
            // parse fails.
            IAgent vAgent = (vPathAgent != null) ? fDialog.getAgent().getAgtByAgtPath(vPathAgent, vDialog) : ((IAgtDialog) vDialog).getAgent();
            // Climbs to the nearest ancestor that can compute data; if none is found, no file is
            // added and no trace is written.
            while (vAgent != null && !(vAgent instanceof IAgentComputor)) {
              vAgent = vAgent.getAgtParent();
            }
            if (vAgent != null) {
              // The computed value is encoded with the encoding attribute, UTF-8 when it is
              // missing or empty.
              String vEncoding = pAttributes.getValue("encoding");
              if (vEncoding == null || vEncoding.length() == 0) {
                vEncoding = "UTF-8";
              }
              OutputStreamBlob vBuf = new OutputStreamBlob();
              Writer vWriter = new OutputStreamWriter(vBuf, vEncoding);
              ((IAgentComputor) vAgent).computeAsData(vDialog, pAttributes.getValue("arguments")).writeValue(vWriter);
              // Closing the writer flushes encoded characters into the blob before its bytes are
              // read back.
              vWriter.close();
              fOdFile.addFile(vName, new SrcNodeOneShot(vBuf.getInputStream(true)));
            }
          }
        } else if (pLocalName == "odBlender") {

        } else if (pLocalName == "useStyle") {
          // Forces a style into the result even when no style-name attribute refers to it; the
          // side it counts for follows where the current parent is.
          String vStyleName = pAttributes.getValue("name");
          if (vStyleName != "") {
            addStyleInResult(vStyleName, isInStyles());
          }

        }
      } catch (Exception e) {
        throw LogMgr.addMessage(new SAXException(e), LogMgr.getMessage(e));
      }
    }

    /**
     * Null or empty names are ignored; a name absent from the map gives a warning trace with the
     * name. Found entries cascade through setAsUsed, which calls back into this method for their
     * dependencies.
     */
    public void addStyleInResult(String pName, boolean pFromStylesDoc) throws SAXException {
      if (pName != null && pName.length() > 0) {
        StyleEntry vStyle = fStyleEntries.get(pName);
        if (vStyle != null) {
          vStyle.setAsUsed(this, pFromStylesDoc);
        } else {
          fDialog.getGenerator().addTrace("Style used in content but not found : %s", ILogMsg.LogType.Warning, pName);
        }
      }
    }

    /**
     * Unlike styles, an unknown master page name is ignored without a trace.
     */
    public void addMasterPageInResult(String pName) throws SAXException {
      if (pName != null && pName.length() > 0) {
        MasterPageEntry vMasterPage = fMasterPagesEntries.get(pName);
        if (vMasterPage != null) {
          vMasterPage.setAsUsed(this);
        }
      }
    }

    /**
     * Used for pictures referenced inside style definitions; the href on the definition element is
     * rewritten to the result path, or removed when the template archive has no such entry.
     */
    public void addPictureFromOdStyle(Element pElt) throws SAXException {
      String vHref = pElt.getAttributeNS("http://www.w3.org/1999/xlink", "href");
      if (vHref != null && vHref.length() > 0) {
        String vTargetName = addPictureFromOdStyle(vHref);
        if (vTargetName != null) {
          if (vTargetName != vHref) {
            pElt.setAttributeNS("http://www.w3.org/1999/xlink", "href", vTargetName);
          }
        } else {
          pElt.removeAttributeNS("http://www.w3.org/1999/xlink", "href");
        }
      }
    }

    /**
     * Looks the href up in the template archive; the first hit reserves that path and records the
     * entry, later calls for the same href reuse it. Returns the href unchanged when found, or
     * null when the archive has no such entry.
     */
    public String addPictureFromOdStyle(String pHref) throws SAXException {
      if (pHref != null && pHref.length() > 0) {
        ResEntry vEntry = fPicturesFromOdStyle.get(pHref);
        String vTargetPath = pHref;
        if (vEntry == null) {
          ISrcContent vContent = fOdFile.getSourceEntry(pHref);
          if (vContent != null) {
            // Le renommage n'est pas implémenté : une collision de chemin dans le résultat lève une exception.
            if (!fReservedOdPaths.add(pHref)) {
              throw new SAXException("Not implemented : rename Picture : " + pHref);
            }
            vEntry = new ResEntry(vContent, pHref, vTargetPath);
            fPicturesFromOdStyle.put(pHref, vEntry);
          }
        }
        if (vEntry != null) {
          return vTargetPath;
        }
      }
      return null;
    }

    /**
     * Resolves the data source and keys it by its source URI; only content status 1 gets a new
     * entry, otherwise null is returned and the image gets no href.
     */
    public String addPictureFromDatas(String pSrc) throws SAXException {
      try {
        IXxxUri vXxxUri = fDialog.getGenerator().resolveXxxPath(pSrc, fDialog, fDialog.getAgent());
        ISrcNode vSrc = fDialog.getGenerator().getSourceFromXxxUri(vXxxUri, fDialog);
        String vSrcUri = vSrc.getSrcUri();
        ResEntry vEntry = fPicturesFromDatas.get(vSrcUri);
        if (vEntry == null && vSrc.getContentStatus() == 1) {
          // The zip path comes from the content name alone, so "a/logo.png" and "b/logo.png" both
          // map to "Pictures/logo.png" and the second one throws.
          String vOdPath = "Pictures/" + vSrc.getContentName();
          // Le renommage n'est pas implémenté : une collision de chemin dans le résultat lève une exception.
          if (!fReservedOdPaths.add(vOdPath)) {
            throw new SAXException("Not implemented : rename Picture : " + vOdPath);
          }
          vEntry = new ResEntry(vSrc, vSrcUri, vOdPath);
          fPicturesFromDatas.put(vSrcUri, vEntry);
        }
        return vEntry != null ? vEntry.getTargetPath() : null;
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw LogMgr.addMessage(new SAXException(), LogMgr.getMessage(e));
      }
    }

    /**
     * Same resolution and status rule as addPictureFromDatas; the returned path ends with a slash
     * because the object is included as a folder.
     */
    public String addObjectsFromDatas(String pSrc, boolean pRemoveSettings) throws SAXException {
      try {
        IXxxUri vXxxUri = fDialog.getGenerator().resolveXxxPath(pSrc, fDialog, fDialog.getAgent());
        ISrcNode vSrc = fDialog.getGenerator().getSourceFromXxxUri(vXxxUri, fDialog);
        String vSrcUri = vSrc.getSrcUri();
        IncludeOdEntry vEntry = fObjectsFromDatas.get(vSrcUri);
        if (vEntry == null && vSrc.getContentStatus() == 1) {
          // Numbered from the count of objects so far: the first source gets "Object 1/", the
          // second "Object 2/"; a source seen again returns its existing path.
          String vOdPath = "Object " + (fObjectsFromDatas.size() + 1) + "/";
          // Le renommage n'est pas implémenté : une collision de chemin dans le résultat lève une exception.
          if (!fReservedOdPaths.add(vOdPath)) {
            throw new SAXException("Not implemented : rename Object : " + vOdPath);
          }
          vEntry = new IncludeOdEntry(vSrc, vSrcUri, vOdPath, pRemoveSettings);
          fObjectsFromDatas.put(vSrcUri, vEntry);
        }
        return vEntry != null ? vEntry.getTargetPath() : null;
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw LogMgr.addMessage(new SAXException(), LogMgr.getMessage(e));
      }
    }

    /**
     * Closing scod:odBlender finalizes the archive; only references met before this end tag affect
     * what is written. Other end tags undo the matching startElement step.
     */
    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      if (pUri == "velvevo.eu:openDocumentExtension:1.0") {
        if (pLocalName == "odBlender") {
          try {
            // Each style is kept or removed in its own document and copied into the other one when
            // that document uses it.
            for (StyleEntry vStyle : fStyleEntries.values()) {
              Element vStyleNode = vStyle.getDef();
              // A styles.xml entry left unused there is detached; a content-side entry is detached
              // when content does not use it. A copy is still imported into the other document
              // when used there, since the import reads the detached node.
              if (vStyleNode.getOwnerDocument() == fOdStyle.getStyleDoc()) {
                if (!vStyle.isUsedInStyles()) {
                  vStyleNode.getParentNode().removeChild(vStyleNode);
                }
                if (vStyle.isUsedInContent()) {
                  fRootAutoStyleContent.appendChild(fRootAutoStyleContent.getOwnerDocument().importNode(vStyleNode, true));
                }
              } else {
                if (!vStyle.isUsedInContent()) {
                  vStyleNode.getParentNode().removeChild(vStyleNode);
                }
                if (vStyle.isUsedInStyles()) {
                  fRootAutoStyleStyles.appendChild(fRootAutoStyleStyles.getOwnerDocument().importNode(vStyleNode, true));
                }
              }
            }
            // Unused master pages are detached; a master page built from content is always
            // attached under fRootMasterPages, and the null check covers entries already detached.
            for (MasterPageEntry vMasterPage : fMasterPagesEntries.values()) {
              if (!vMasterPage.isUsed()) {
                Element vMasterPageNode = vMasterPage.getDef();
                if (vMasterPageNode.getParentNode() != null) {
                  vMasterPageNode.getParentNode().removeChild(vMasterPageNode);
                }
              }
            }
            // Suppression des pictures d'exemple du document blanc.
            fOdFile.removeFolder("Pictures/");
            for (ResEntry vPicture : fPicturesFromOdStyle.values()) {
              fOdFile.addFile(vPicture.getTargetPath(), vPicture.getSrcContent());
            }
            for (ResEntry vPicture : fPicturesFromDatas.values()) {
              fOdFile.addFile(vPicture.getTargetPath(), vPicture.getSrcContent());
            }
            // Objects are added after the pictures so every reserved path gets its content.
            for (IncludeOdEntry vObject : fObjectsFromDatas.values()) {
              fOdFile.includeOd(vObject.getTargetPath(), vObject.getSrcContent(), vObject.isRemoveSettings());
            }
            // One serializer writes both DOMs in UTF-8 without indentation; each document gets its
            // own blob as output stream.
            Serializer vSerializer = SerializerFactory.getSerializerFactory("xml").makeSerializer(new OutputFormat("xml", "UTF-8", false));
            OutputStreamBlob vContent = new OutputStreamBlob();
            vSerializer.setOutputByteStream(vContent);
            vSerializer.asDOMSerializer().serialize(fOdStyle.getContentDoc());
            fOdFile.addFile("content.xml", new SrcNodeOneShot(vContent.getInputStream(true), vContent.getLength(), -1L, "text/xml"));

            OutputStreamBlob vStyle = new OutputStreamBlob();
            vSerializer.setOutputByteStream(vStyle);
            vSerializer.asDOMSerializer().serialize(fOdStyle.getStyleDoc());
            fOdFile.addFile("styles.xml", new SrcNodeOneShot(vStyle.getInputStream(true), vStyle.getLength(), -1L, "text/xml"));
          } catch (Exception e) {
            throw LogMgr.addMessage(new SAXException(e), LogMgr.getMessage(e));
          }
        }
      } else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:style:1.0" && (pLocalName == "style" || pLocalName == "page-layout")) {
        // These three kinds were pushed in startElement, so they restore the saved parent instead
        // of walking up the DOM.
        popDomContext();
      } else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:style:1.0" && pLocalName == "master-page") {
        popDomContext();
      } else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:office:1.0" && pLocalName == "event-listeners") {
        popDomContext();
      } else {
        // Elements pushed by pushDomContext are left by popDomContext; all others go back by
        // parent.
        fCurrentParent = (Element) fCurrentParent.getParentNode();
      }
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      // Every character chunk, whitespace included, becomes a text node under the current parent.
      fCurrentParent.appendChild(fCurrentParent.getOwnerDocument().createTextNode(new String(pCh, pStart, pLength)));
    }

    @Override
    public void characters(CharSequence pText) throws SAXException {
      fCurrentParent.appendChild(fCurrentParent.getOwnerDocument().createTextNode(pText.toString()));
    }

    /**
     * Comments from the parsed content are dropped from the output.
     */
    @Override
    public void comment(CharSequence pText) throws SAXException {
    }

    /**
     * Loads the template archive and its DOMs, indexes content.xml before styles.xml, and
     * publishes the indexes in the dialog context under the odStyle* buffer names. A style name
     * defined in both documents makes the second index throw, because both fill fStyleEntries.
     */
    public void initOdStyle(ISrcNode pSrc) throws Exception {
      fOdFile.initFromOdFile(pSrc);
      fOdStyle.initOdStyle(fOdFile);

      Map<String, Element> vContentAutoStyles = new HashMap<String, Element>();
      Map<String, Element> vStyleStyles = new HashMap<String, Element>();

      xCreateContentIndex(fOdStyle.getContentDoc().getDocumentElement(), vContentAutoStyles);
      xCreateStylesIndex(fOdStyle.getStyleDoc().getDocumentElement(), vStyleStyles);

      Map<String, Element> vMapBlockContents = new HashMap<String, Element>();
      for (Map.Entry<String, OdStyle.Block> vBlock : fOdStyle.getBlocks().entrySet()) {
        vMapBlockContents.put(vBlock.getKey(), vBlock.getValue().getBlockContent());
      }
      Map<String, Element> vMapSyleMasterPages = new HashMap<String, Element>();
      // Built after xCreateStylesIndex, which is the only step that fills fMasterPagesEntries
      // here.
      for (Map.Entry<String, MasterPageEntry> vPageEntry : fMasterPagesEntries.entrySet()) {
        vMapSyleMasterPages.put(vPageEntry.getKey(), vPageEntry.getValue().getDef());
      }
      fDialog.getContext().putBuffer("odStyleBlocks", vMapBlockContents);
      fDialog.getContext().putBuffer("odStylePagesEntries", vMapSyleMasterPages);
      fDialog.getContext().putBuffer("odContentAutoStyles", vContentAutoStyles);
      fDialog.getContext().putBuffer("odStyleStyles", vStyleStyles);

      // fCurrentParent is office:body, set by xCreateContentIndex; emptying it removes the
      // template's sample body so the parse starts from a blank body.
      while (fCurrentParent.hasChildNodes()) {
        fCurrentParent.removeChild(fCurrentParent.getLastChild());
      }
    }

    /**
     * Descends only into office:document-content and office:automatic-styles, so only automatic
     * styles are registered as AutoStyleEntry; office:body and office:scripts are recorded but not
     * entered.
     */
    protected void xCreateContentIndex(Element pElt, Map<String, Element> pAutoStylesContent) throws Exception {
      boolean vTreatChildren = false;

      String vLocalName = pElt.getLocalName();
      String vNs = pElt.getNamespaceURI();

      if (vNs.equals("urn:oasis:names:tc:opendocument:xmlns:style:1.0")) {
        if (vLocalName.equals("style")) {
          String vName = pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
          // A name repeated within the template's automatic styles is an error that stops loading.
          if (fStyleEntries.put(vName, new AutoStyleEntry(pElt)) != null) {
            throw new Exception("Duplicate entry style : " + pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"));
          }
          pAutoStylesContent.put(vName, pElt);
        }
      } else if (vNs.equals("urn:oasis:names:tc:opendocument:xmlns:office:1.0")) {
        if (vLocalName.equals("body")) {
          fCurrentParent = pElt;
        } else if (vLocalName.equals("scripts")) {
          fRootScriptsContent = pElt;
        } else if (vLocalName.equals("automatic-styles")) {
          fRootAutoStyleContent = pElt;
          vTreatChildren = true;
        } else if (vLocalName.equals("document-content")) {
          vTreatChildren = true;
        }
      }
      if (vTreatChildren) {
        for (Node vNode = pElt.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
          if (vNode.getNodeType() == Node.ELEMENT_NODE) {
            xCreateContentIndex((Element) vNode, pAutoStylesContent);
          }
        }
      }
    }

    /**
     * Descends into office:document-styles, styles, automatic-styles and master-styles,
     * registering style:style and style:page-layout as plain entries, master pages, and
     * text:list-style, which shares the style map so a list style cannot reuse another style's
     * name.
     */
    protected void xCreateStylesIndex(Element pElt, Map<String, Element> pStylesStyle) throws Exception {
      boolean vTreatChildren = false;
      String vLocalName = pElt.getLocalName();
      String vNs = pElt.getNamespaceURI();
      if (vNs.equals("urn:oasis:names:tc:opendocument:xmlns:style:1.0")) {
        String vName = pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
        if (vLocalName.equals("style") || vLocalName.equals("page-layout")) {
          if (fStyleEntries.put(vName, new StyleEntry(pElt)) != null) {
            throw new Exception("Duplicate entry style : " + pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"));
          }
          pStylesStyle.put(vName, pElt);
        } else if (vLocalName.equals("master-page")) {
          if (fMasterPagesEntries.put(vName, new MasterPageEntry(pElt)) != null) {
            throw new Exception("Duplicate entry MasterPage : " + pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"));
          }
        }
      } else if (vNs.equals("urn:oasis:names:tc:opendocument:xmlns:office:1.0")) {
        if (vLocalName.equals("styles")) {
          fRootStyles = pElt;
          vTreatChildren = true;
        } else if (vLocalName.equals("automatic-styles")) {
          fRootAutoStyleStyles = pElt;
          vTreatChildren = true;
        } else if (vLocalName.equals("master-styles")) {
          fRootMasterPages = pElt;
          vTreatChildren = true;
        } else if (vLocalName.equals("document-styles")) {
          vTreatChildren = true;
        }
      } else if (vNs.equals("urn:oasis:names:tc:opendocument:xmlns:text:1.0")) {
        if (vLocalName.equals("list-style")) {
          if (fStyleEntries.put(pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"), new StyleEntry(pElt)) != null) {
            throw new Exception("Duplicate entry style : " + pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"));
          }
        }
      }
      if (vTreatChildren) {
        for (Node vNode = pElt.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
          if (vNode.getNodeType() == Node.ELEMENT_NODE) {
            xCreateStylesIndex((Element) vNode, pStylesStyle);
          }
        }
      }
    }

    /**
     * Releases the archive's resources; safe to call after export since producePage calls it both
     * at the end of its work and in its finally block.
     */
    public void close() throws Exception {
      if (fOdFile != null) {
        fOdFile.close();
      }
    }

    /**
     * Writes the archive, including the content.xml and styles.xml added when scod:odBlender
     * closed, to the given zip stream.
     */
    public void export(ZipOutputStream pOut) throws Exception {
      fOdFile.export(pOut);
    }

  }

  // Source du style
  protected String fPathOdStyle = null;
  /**
   * Kept as a field but producePage builds its own handler for each page.
   */
  protected OdBlenderContentHandler fOdContentHandler;

  /**
   * Only records the odStylePath attribute, resolved per page in producePage; returning null
   * provides no content handler here.
   */
  @Override
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributes) throws Exception {
    super.init(pUrn, pGenerator, pAttributes);
    fPathOdStyle = pAttributes.getValue("odStylePath");
    return null;
  }

  /**
   * Pages that are not HDialogPages are skipped without output.
   */
  @Override
  public void producePage(IAgtDialogPage pDialogPage) throws Exception {
    if (!(pDialogPage instanceof HDialogPages)) {
      return ;
    }
    IPage vPageToBuild = pDialogPage.getPage();
    HDialogPages vDialogPage = (HDialogPages) pDialogPage;
    WriterClob vBuf = new WriterClob();
    ZipOutputStream vZipOutputStream = null;
    OutputStream vStream = null;
    OdBlenderContentHandler vHandler = new OdBlenderContentHandler(vDialogPage);
    try {
      // Etape 1 : charge le od "blanc"
      IXxxUri vOdStyleUri = fGenerator.resolveXxxPath(fPathOdStyle, pDialogPage, pDialogPage.getAgent());
      // The template path is resolved relative to the page being built and its agent.
      ISrcNode vOdStyleSrc = fGenerator.getSourceFromXxxUri(vOdStyleUri, pDialogPage);
      vHandler.initOdStyle(vOdStyleSrc);

      // The reader comes from a shared pool and is returned in the finally below, even when
      // writing the zone or parsing fails.
      XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
      try {
        vXmlReader.setContentHandler(vHandler);
        // récupère la tranche principale de la page
        vDialogPage.hGetPageCourante().hGetZone("mainZone").writeValue(vBuf, pDialogPage, pDialogPage.getAgent(), pDialogPage.getParam());
        // blendage des données et styles
        vXmlReader.parse(new InputSource(vBuf.getReader(false)));
      } finally {
        PoolXmlReader.singleton().freeXmlReader(vXmlReader);
      }
      // Etape 2 : produit le fichier en sortie
      vStream = vPageToBuild.getDestFile().newOutputStream(false);
      // The archive is exported only after the whole parse succeeded; any earlier failure leaves
      // the destination file unopened.
      vZipOutputStream = new ZipOutputStream(vStream);
      vHandler.export(vZipOutputStream);
      vHandler.close();
    } finally {
      // The buffered zone text is released whether or not the build succeeded.
      vBuf.closeStream();
      if (vZipOutputStream != null) {
        try {
          vZipOutputStream.close();
        } catch (Exception e) {
          // When closing the zip fails, the underlying file stream is closed directly before the
          // error is rethrown.
          vStream.close();
          throw e;
        }
      }
      // Closing again here also releases the template archive when an earlier step threw.
      vHandler.close();
    }
  }

}
