/*
 * Rebuilds an XslFilterSrcSystem from SAX events in the form its publishDefinition writes. The
 * root element creates the system and applies viewAsFilePath and classPaths. Each binding element
 * starts a new binding, which the following uriMatching, xsltConfig and stylesheet elements fill
 * in. The children of a stylesheet element are parsed by a generic loader, and its system is
 * attached at the end tag. Other elements go to the base class.
 */
package eu.velvevo.src.impl.xslfilter;

import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;
import com.velvevo.src.system.SrcSystemWrapperLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader du {@link XslFilterSrcSystem}.
 * 
 */
public class XslFilterSrcSystemLoader extends SrcSystemWrapperLoaderBase {
  public static final String TAG_BINDING = "binding";
  public static final String TAG_URIMATCHING = "uriMatching";
  public static final String ATT_REGEXP = "regexp";
  public static final String TAG_XSLTCONFIG = "xsltConfig";
  public static final String ATT_PROCESSOR = "processor";
  public static final String TAG_FOREIGN2SC = "xslForeign2Sc";
  public static final String TAG_SC2FOREIGN = "xslSc2Foreign";
  public static final String ATT_PATH = "path";
  public static final String ATT_VIEWASFILEPATH = "viewAsFilePath";
  public static final String ATT_CLASSPATHS = "classPaths";

  /**
   * Set at a binding start tag and cleared at its end; the rule and stylesheet elements rely on it
   * being set.
   */
  protected XslFilterSrcSystem.Binding fCurrentBinding = null;
  /**
   * Created once at the root and reused for both stylesheet directions; its system is read at the
   * matching end tag.
   */
  protected ISrcSystemLoader fXslSrcLoader = null;
  /**
   * The path attribute from the stylesheet start tag, held until its end tag.
   */
  protected String fCurrentPath = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCurrentSystem = new XslFilterSrcSystem();
      fXslSrcLoader = com.velvevo.src.system.SrcSystemFactory.newGenericSourceSystemLoader(getOwner(), fCurrentDocSource);
      ((XslFilterSrcSystem) fCurrentSystem).setViewAsFilePath(pAttributes.getValue(ATT_VIEWASFILEPATH));
      String vClassPaths = pAttributes.getValue(ATT_CLASSPATHS);
      // Set only when the attribute is present, so fClassUrls stays null and is not republished.
      if(vClassPaths != null) {
        ((XslFilterSrcSystem) fCurrentSystem).setClassLoader(vClassPaths);
      }
    } else if (pLocalName == TAG_BINDING) {
      fCurrentBinding = ((XslFilterSrcSystem) fCurrentSystem).createNewBinding();
    } else if (pLocalName == TAG_URIMATCHING) {
      fCurrentBinding.addUriMatching(pAttributes.getValue(ATT_REGEXP));
    } else if (pLocalName == TAG_XSLTCONFIG) {
      fCurrentBinding.setProcessor(pAttributes.getValue(ATT_PROCESSOR));
    } else if (pLocalName == TAG_SC2FOREIGN || pLocalName == TAG_FOREIGN2SC) {
      fCurrentPath = pAttributes.getValue(ATT_PATH);
      // Hands the children of this element, the stylesheet's own source definition, to the generic
      // loader.
      fXslSrcLoader.initSaxHandlerForChildren(getXMLReader());
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_BINDING) {
      fCurrentBinding = null;
    } else if (pLocalName == TAG_SC2FOREIGN) {
      // Pairs the source system built from the children with the path recorded at the start tag.
      fCurrentBinding.setSc2ForeignSrc(fXslSrcLoader.getSrcSystem(), fCurrentPath);
    } else if (pLocalName == TAG_FOREIGN2SC) {
      fCurrentBinding.setForeign2ScSrc(fXslSrcLoader.getSrcSystem(), fCurrentPath);
    } else {
      super.xEndElement(pNamespaceURI, pLocalName, pQName);
    }
  }
}
