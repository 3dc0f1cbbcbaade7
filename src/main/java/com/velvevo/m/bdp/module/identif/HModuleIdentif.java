package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

/**
 * Module d'identification d'un type d'item par le nom de l'item (expression régulière) et, pour un type XML, par le nom
 * local de l'élément racine. Chargé par {@link HModuleIdentifLoader} :
 * 
 * <pre>
 * &lt;module type="com.velvevo.m.bdp.module.identif.HModuleIdentifLoader" code="identif" namePattern=".*\.xml" rootTag=""/&gt;
 * </pre>
 * <p>
 * Scores (voir HTreatIdentif) : 0 incompatible, 1 compatible, 2 pour un élément racine attendu et trouvé.
 * </p>
 */
public class HModuleIdentif extends HModule implements IHModuleIdentif {

  /** Expression régulière sur le nom de l'item, null : tout nom. */
  protected Pattern fNamePattern = null;

  /** Nom local de l'élément racine attendu, null : type non XML. */
  protected String fRootTag = null;

  public HModuleIdentif(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  /**
   * An invalid regex throws PatternSyntaxException. Matching uses matches(), so the pattern must
   * cover the whole name: ".*\.xml" accepts "a.xml" but not "a.xml.bak".
   */
  public void xSetNamePattern(String pRegexp) {
    fNamePattern = Pattern.compile(pRegexp);
  }

  /**
   * pRootTag must be non-null. An empty string sets fRootTag back to null, which makes the type
   * non-XML.
   */
  public void xSetRootTag(String pRootTag) {
    fRootTag = pRootTag.length() > 0 ? pRootTag : null;
  }

  @Override
  public int hMatchName(String pUri, String pName, String pContentType) throws Exception {
    if (fNamePattern == null) return 1;
    // When a pattern is set, a null name never matches.
    return pName != null && fNamePattern.matcher(pName).matches() ? 1 : 0;
  }

  @Override
  public boolean hIsXmlType() throws Exception {
    return fRootTag != null;
  }

  @Override
  public int hMatchXmlTagRoot(String pTagRoot, String pTagRootNs, String pLocalName) throws Exception {
    if (fRootTag == null) return 1;
    // The local name is preferred. For a root "x:doc" with local name "doc", rootTag "doc" scores
    // 2. A DOM built without namespace awareness gives a null local name, and the full node name
    // is compared instead.
    return fRootTag.equals(pLocalName != null ? pLocalName : pTagRoot) ? 2 : 0;
  }

  @Override
  public int hMatchXpath(XPathContext pXPathContext, Document pDom) throws Exception {
    // Always 1, so this module neither rejects a type nor raises its score at the XPath or stream
    // stage.
    return 1;
  }

  @Override
  public int hMatchStream(InputStream pStream) throws Exception {
    return 1;
  }
}
