package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wsp.wspsvc.IWspService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Lit un type d'atelier (wspMeta) en un {@link WspType} :
 * 
 * <pre>
 * &lt;wspType key="" uri="" lang="" version="" title="" localAutoUpdate="minor|medium|major|always"&gt;
 *   &lt;wspUpdate key="" lang="" version=""/&gt;                     ressource de mise à jour (lue par le loader de ressource du IResMgr)
 *   &lt;wspDefProp name="publicWsp" value="true"/&gt;                 propriété de la définition d'atelier
 *   &lt;overlaySs uri="/uri/du/type.ss"&gt;...xml...&lt;/overlaySs&gt;      surcharge d'un type d'item
 *   &lt;systemSpace space="" optional="" overwrite="" readOnly=""&gt;  espace système : une ressource ou un système de sources
 *     &lt;res .../&gt; | &lt;source type=""&gt;...&lt;/source&gt;
 *   &lt;/systemSpace&gt;
 *   &lt;contentRoot&gt;&lt;source type=""&gt;...&lt;/source&gt;&lt;/contentRoot&gt;  racine du contenu
 *   &lt;service code="" type=""&gt;...&lt;/service&gt;                     service d'atelier (type : clé des chargeurs de services d'atelier ou classe)
 *   &lt;wspOption key="" ...&gt;...même contenu...&lt;/wspOption&gt;
 * &lt;/wspType&gt;
 * </pre>
 * <p>
 * L'élément racine peut porter un autre nom (ex : un item de services d'atelier). Le contenu de chaque type, options exclues, est
 * conservé tel quel pour être réécrit par {@link WspType#writeXml}. Pour cela, le handler s'intercale entre le XMLReader et les
 * handlers (les chargeurs des ressources, sources et services prennent la main sur un XMLReader intermédiaire).
 * </p>
 * <p>
 * Les chargeurs de services d'atelier sont des {@link IObjectLoader} de {@link IWspService.IWspServiceInternal} avec un
 * constructeur sans argument.
 * </p>
 */
public class WspTypeContentHandler extends FragmentSaxHandlerBase {

  public static final String TAG_WSPUPDATE = "wspUpdate";
  public static final String TAG_WSPDEFPROP = "wspDefProp";
  public static final String TAG_OVERLAYSS = "overlaySs";
  public static final String TAG_SYSTEMSPACE = "systemSpace";
  public static final String TAG_CONTENTROOT = "contentRoot";
  public static final String TAG_SOURCE = "source";
  public static final String TAG_RES = "res";
  public static final String TAG_SERVICE = "service";

  protected IResMgr fResMgr;

  /** Type de service d'atelier -> classe de son chargeur. */
  protected Map<String, String> fWspServiceLoaders;

  protected WspType fWspType = null;

  /** Types (racine puis options) en cours de lecture. */
  protected List<TypeFrame> fStack = new ArrayList<TypeFrame>();

  protected ReaderProxy fProxy = null;

  protected WspType.SystemSpace fCurrentSystemSpace = null;

  protected boolean fInContentRoot = false;

  protected ISrcSystemLoader fSrcLoader = null;

  protected IObjectLoader<IWspService.IWspServiceInternal> fSvcLoader = null;

  protected WspType.OverlaySs fCurrentOverlay = null;
  protected XmlWriterAppendable fOverlayWriter = null;
  protected StringBuilder fOverlayBuf = null;
  /**
   * -1 outside an overlay. Otherwise 1 for the overlaySs element itself, plus one for each open
   * element inside it.
   */
  protected int fOverlayDepth = -1;

  public WspTypeContentHandler(IResMgr pResMgr, Map<String, String> pWspServiceLoaders) {
    fResMgr = pResMgr;
    fWspServiceLoaders = pWspServiceLoaders;
  }

  /** Le type lu, null si le document n'a pas encore été lu. */
  public WspType getWspType() {
    return fWspType;
  }

  @Override
  public void initSaxHandlerForRoot(XMLReader pReader) {
    // The order matters. The real reader sends its events to the Tee, while the base class and
    // every sub-loader are given the proxy. The Tee thus records every event first and then
    // forwards it to whichever handler currently holds the proxy.
    fProxy = new ReaderProxy(pReader);
    pReader.setContentHandler(new Tee());
    super.initSaxHandlerForRoot(fProxy);
  }

  @Override
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only whole documents are accepted, because the Tee must receive the root element for the
    // root frame to exist.
    throw LogMgr.newException("WspTypeContentHandler reads whole documents only.");
  }

  @Override
  public void initSaxHandlerForChildren(XMLReader pReader) {
    throw new UnsupportedOperationException("WspTypeContentHandler reads whole documents only.");
  }

  protected WspType xCurrentType() {
    // The stack is never empty once the root has started, because the root frame is pushed back
    // after it closes.
    return fStack.get(fStack.size() - 1).fType;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Inside an overlaySs every element is copied verbatim, even one named source or service, so
    // none of them is interpreted.
    if (fOverlayDepth > 0) {
      fOverlayDepth++;
      fOverlayWriter.startElement(pUri, pLocalName, pQName, pAttributes);
      return true;
    }
    TypeFrame vFrame = fStack.get(fStack.size() - 1);
    if (fDepthTag == vFrame.fDepth) {
      // Elément du type (racine ou option) : créé par le Tee, ses attributs sont lus ici.
      xReadTypeAttributes(vFrame.fType, pLocalName, pAttributes);
      return true;
    }
    WspType vType = vFrame.fType;
    if (pLocalName == TAG_WSPUPDATE) {
      IObjectLoader<IRes> vResLoader = fResMgr.createResLoader();
      // getXMLReader() is the proxy, so the loader's events still pass through the Tee and are
      // recorded in the type's content.
      vResLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      vType.fWspUpdateRes = vResLoader.getLoadedObject();
    } else if (pLocalName == TAG_WSPDEFPROP) {
      // A repeated name overwrites the earlier value, and a missing value is stored as null.
      vType.fWspDefProps.put(pAttributes.getValue("name"), pAttributes.getValue("value"));
    } else if (pLocalName == TAG_OVERLAYSS) {
      fCurrentOverlay = new WspType.OverlaySs();
      fCurrentOverlay.fUriSs = pAttributes.getValue("uri");
      fOverlayBuf = new StringBuilder(1024);
      fOverlayWriter = new XmlWriterAppendable(fOverlayBuf);
      // The overlaySs tags themselves are not copied. A child raises the depth to 2, and the
      // overlay's closing tag brings it back to 0.
      fOverlayDepth = 1;
    } else if (pLocalName == TAG_SYSTEMSPACE) {
      fCurrentSystemSpace = new WspType.SystemSpace();
      fCurrentSystemSpace.fSpace = pAttributes.getValue("space");
      // Only the exact string "true" sets optional or overwrite. Any other value, or no attribute,
      // leaves them false.
      fCurrentSystemSpace.fOptional = "true".equals(pAttributes.getValue("optional"));
      fCurrentSystemSpace.fOverwrite = "true".equals(pAttributes.getValue("overwrite"));
      String vReadOnly = pAttributes.getValue("readOnly");
      if (vReadOnly != null) fCurrentSystemSpace.fReadOnly = "true".equals(vReadOnly);
    } else if (pLocalName == TAG_RES && fCurrentSystemSpace != null) {
      IObjectLoader<IRes> vResLoader = fResMgr.createResLoader();
      vResLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      fCurrentSystemSpace.fRes = vResLoader.getLoadedObject();
    } else if (pLocalName == TAG_CONTENTROOT) {
      fInContentRoot = true;
    } else if (pLocalName == TAG_SOURCE && (fCurrentSystemSpace != null || fInContentRoot)) {
      fSrcLoader = SrcSystemFactory.newGenericSourceSystemLoader(null, null);
      fSrcLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    } else if (pLocalName == TAG_SERVICE) {
      String vSvcType = pAttributes.getValue(TAG_XXX_ATT_TYPE);
      if (vSvcType == null) throw LogMgr.newException("Attribute 'type' of workspace service '%s' is missing.", pAttributes.getValue(TAG_XXX_ATT_CODE));
      String vLoaderClass = fWspServiceLoaders != null ? fWspServiceLoaders.get(vSvcType) : null;
      // A type absent from fWspServiceLoaders is used as the loader's class name itself.
      if (vLoaderClass == null) vLoaderClass = vSvcType;
      @SuppressWarnings("unchecked")
      IObjectLoader<IWspService.IWspServiceInternal> vLoader = (IObjectLoader<IWspService.IWspServiceInternal>) Class.forName(vLoaderClass).getDeclaredConstructor().newInstance();
      fSvcLoader = vLoader;
      fSvcLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    } else {
      return false;
    }
    return true;
  }

  protected void xReadTypeAttributes(WspType pType, String pLocalName, Attributes pAttributes) {
    // The actual tag name is kept. A root with another name is rewritten under that name, and this
    // also replaces WspOption's default tag.
    pType.fTagName = pLocalName;
    for (int i = 0; i < pAttributes.getLength(); i++) {
      pType.fAttributes.put(pAttributes.getQName(i), pAttributes.getValue(i));
    }
    pType.fKey = pAttributes.getValue("key");
    pType.fUri = pAttributes.getValue("uri");
    pType.fLang = pAttributes.getValue("lang");
    pType.fTitle = pAttributes.getValue("title");
    pType.fLocalAutoUpdate = pAttributes.getValue("localAutoUpdate");
    String vVersion = pAttributes.getValue(WspType.ATT_VERSION);
    // With no version attribute the type keeps UNDEFINED_VERSION.
    if (vVersion != null) pType.fWspVersion = new ScVersion(vVersion);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (fOverlayDepth > 0) {
      fOverlayDepth--;
      if (fOverlayDepth > 0) {
        fOverlayWriter.endElement(pNamespaceURI, pLocalName, pQName);
        return;
      }
      fOverlayDepth = -1;
      fCurrentOverlay.fContent = fOverlayBuf.toString();
      // The overlay goes to the innermost type being read, so one inside a wspOption belongs to
      // that option.
      xCurrentType().getOverlaysSs().add(fCurrentOverlay);
      fCurrentOverlay = null;
      fOverlayWriter = null;
      fOverlayBuf = null;
    } else if (pLocalName == TAG_SOURCE && fSrcLoader != null) {
      // When a source lies in a systemSpace inside a contentRoot, the systemSpace takes it.
      if (fCurrentSystemSpace != null) fCurrentSystemSpace.fSourceSystem = fSrcLoader.getSrcSystem();
      else if (fInContentRoot) xCurrentType().fContentRootSrcSystem = fSrcLoader.getSrcSystem();
      fSrcLoader = null;
    } else if (pLocalName == TAG_SYSTEMSPACE && fCurrentSystemSpace != null) {
      xCurrentType().getSystemSpaces().add(fCurrentSystemSpace);
      fCurrentSystemSpace = null;
    } else if (pLocalName == TAG_CONTENTROOT) {
      fInContentRoot = false;
    } else if (pLocalName == TAG_SERVICE && fSvcLoader != null) {
      IWspService.IWspServiceInternal vSvc = fSvcLoader.getLoadedObject();
      // A loader that yields null adds no service.
      if (vSvc != null) xCurrentType().getWspServices().add(vSvc);
      fSvcLoader = null;
    }
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Outside an overlay, text is ignored here because the Tee already records it in the frame
    // buffer.
    if (fOverlayDepth > 0) fOverlayWriter.characters(pCh, pStart, pLength);
  }

  @Override
  public void endDocument() throws SAXException {
  }

  /**
   * Un type (racine ou option) en cours de lecture : son élément est à la profondeur fDepth, son contenu (options exclues) est
   * écrit dans fBuf.
   */
  protected static class TypeFrame {
    WspType fType;
    int fDepth;
    StringBuilder fBuf = new StringBuilder(2048);
    XmlWriterAppendable fWriter = new XmlWriterAppendable(fBuf);
  }

  /**
   * Reçoit les évènements du XMLReader : conserve le contenu de chaque type et crée les types (racine et wspOption), puis
   * transmet l'évènement au handler courant du XMLReader intermédiaire.
   */
  protected class Tee implements ContentHandler {
    protected int fTeeDepth = 0;

    protected ContentHandler xTarget() {
      return fProxy.getContentHandler();
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      fTeeDepth++;
      // Depth 1 is the root, whatever its name. It is stored in fWspType at once, so getWspType
      // returns it even while reading.
      if (fTeeDepth == 1) {
        TypeFrame vFrame = new TypeFrame();
        vFrame.fType = new WspType();
        vFrame.fDepth = 1;
        fWspType = vFrame.fType;
        fStack.add(vFrame);
      } else {
        TypeFrame vTop = fStack.get(fStack.size() - 1);
        // Only a wspOption directly inside the current type opens a frame. One nested deeper, for
        // example inside a service, is kept as plain content.
        if (pLocalName == WspOption.TAG_WSPOPTION && fTeeDepth == vTop.fDepth + 1) {
          TypeFrame vFrame = new TypeFrame();
          vFrame.fType = new WspOption();
          vFrame.fDepth = fTeeDepth;
          fStack.add(vFrame);
        } else {
          // A type's own start tag is never written into its buffer, so fXmlContent holds only
          // what lies between its tags.
          vTop.fWriter.startElement(pUri, pLocalName, pQName, pAtts);
        }
      }
      ContentHandler vTarget = xTarget();
      // Forwarded after the frame is pushed, so xStartElement already finds the new type on top of
      // the stack.
      if (vTarget != null) vTarget.startElement(pUri, pLocalName, pQName, pAtts);
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      ContentHandler vTarget = xTarget();
      // Forwarded before the frame is popped, so xEndElement still sees the closing type as the
      // current one.
      if (vTarget != null) vTarget.endElement(pUri, pLocalName, pQName);
      TypeFrame vTop = fStack.get(fStack.size() - 1);
      if (fTeeDepth == vTop.fDepth) {
        vTop.fType.fXmlContent = vTop.fBuf.toString();
        fStack.remove(fStack.size() - 1);
        if (!fStack.isEmpty()) {
          @SuppressWarnings("unchecked")
          List<Object> vOptions = fStack.get(fStack.size() - 1).fType.getOptions();
          // An option joins its parent's options only once fully read, so options keep document
          // order.
          vOptions.add(vTop.fType);
          vTop.fType.fParent = fStack.get(fStack.size() - 1).fType;
        } else {
          // Pile vidée : la racine reste accessible par fWspType.
          fStack.add(vTop);
        }
      } else {
        vTop.fWriter.endElement(pUri, pLocalName, pQName);
      }
      fTeeDepth--;
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      if (fTeeDepth > 0 && fStack.size() > 0) {
        TypeFrame vTop = fStack.get(fStack.size() - 1);
        if (fTeeDepth >= vTop.fDepth) vTop.fWriter.characters(pCh, pStart, pLength);
      }
      ContentHandler vTarget = xTarget();
      if (vTarget != null) vTarget.characters(pCh, pStart, pLength);
    }

    @Override
    public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
      // Ignorable whitespace is recorded like text, so the rewritten content keeps its layout.
      characters(pCh, pStart, pLength);
    }

    @Override
    public void setDocumentLocator(Locator pLocator) {
      ContentHandler vTarget = xTarget();
      if (vTarget != null) vTarget.setDocumentLocator(pLocator);
    }

    @Override
    public void startDocument() throws SAXException {
      ContentHandler vTarget = xTarget();
      if (vTarget != null) vTarget.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
      // La fin du document revient toujours au handler de type (les sous-handlers ont rendu la main).
      WspTypeContentHandler.this.endDocument();
    }

    @Override
    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
      ContentHandler vTarget = xTarget();
      if (vTarget != null) vTarget.startPrefixMapping(pPrefix, pUri);
    }

    @Override
    public void endPrefixMapping(String pPrefix) throws SAXException {
      ContentHandler vTarget = xTarget();
      if (vTarget != null) vTarget.endPrefixMapping(pPrefix);
    }

    @Override
    public void processingInstruction(String pTarget, String pData) throws SAXException {
      ContentHandler vTarget = xTarget();
      if (vTarget != null) vTarget.processingInstruction(pTarget, pData);
    }

    @Override
    public void skippedEntity(String pName) throws SAXException {
      ContentHandler vTarget = xTarget();
      if (vTarget != null) vTarget.skippedEntity(pName);
    }
  }

  /**
   * XMLReader intermédiaire donné aux handlers : seul son handler change quand un chargeur prend la main ; le reste est délégué au
   * XMLReader réel.
   */
  protected static class ReaderProxy implements XMLReader {
    protected XMLReader fReader;
    /**
     * Null until a handler registers; until then xTarget returns null and the Tee drops the events
     * it would forward.
     */
    protected ContentHandler fHandler;

    ReaderProxy(XMLReader pReader) {
      fReader = pReader;
    }

    @Override
    public void setContentHandler(ContentHandler pHandler) {
      // Only the proxy's handler changes. The real reader keeps the Tee as its handler.
      fHandler = pHandler;
    }

    @Override
    public ContentHandler getContentHandler() {
      return fHandler;
    }

    @Override
    public boolean getFeature(String pName) throws SAXNotRecognizedException, SAXNotSupportedException {
      return fReader.getFeature(pName);
    }

    @Override
    public void setFeature(String pName, boolean pValue) throws SAXNotRecognizedException, SAXNotSupportedException {
      fReader.setFeature(pName, pValue);
    }

    @Override
    public Object getProperty(String pName) throws SAXNotRecognizedException, SAXNotSupportedException {
      return fReader.getProperty(pName);
    }

    @Override
    public void setProperty(String pName, Object pValue) throws SAXNotRecognizedException, SAXNotSupportedException {
      fReader.setProperty(pName, pValue);
    }

    @Override
    public void setEntityResolver(EntityResolver pResolver) {
      fReader.setEntityResolver(pResolver);
    }

    @Override
    public EntityResolver getEntityResolver() {
      return fReader.getEntityResolver();
    }

    @Override
    public void setDTDHandler(DTDHandler pHandler) {
      fReader.setDTDHandler(pHandler);
    }

    @Override
    public DTDHandler getDTDHandler() {
      return fReader.getDTDHandler();
    }

    @Override
    public void setErrorHandler(ErrorHandler pHandler) {
      fReader.setErrorHandler(pHandler);
    }

    @Override
    public ErrorHandler getErrorHandler() {
      return fReader.getErrorHandler();
    }

    @Override
    public void parse(InputSource pInput) throws IOException, SAXException {
      // Parsing through the proxy drives the real reader, whose handler is the Tee.
      fReader.parse(pInput);
    }

    @Override
    public void parse(String pSystemId) throws IOException, SAXException {
      fReader.parse(pSystemId);
    }
  }
}
