package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

/**
 * Attribut référence (tag attrRef) : pointe un item par son espace et son code (attributs spPtd, cdPtd ; à la lecture,
 * ou refUri), éventuellement une version (vrsPtd) ; les paramètres de la référence sont un fragment XML (élément params).
 */
public class XAttrRef extends XAttr {

  protected String fSpaceItem = null;

  protected String fCodeItem = null;

  /** La version pointée (null : la dernière) */
  public String fVersionItem = null;

  /** Les paramètres de la référence (fragment XML) */
  protected String fParams = null;

  public XAttrRef(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return TYPE_REF;
  }

  @Override
  protected String xGetTag() {
    return "attrRef";
  }

  /** La valeur d'une référence est l'uri de l'item pointé. */
  @Override
  public String hGetStringValue() throws Exception {
    // A space without a code gives a null value. The uri needs both the space and the code.
    return fCodeItem == null ? null : HQCode.hGetUri(fSpaceItem, fCodeItem);
  }

  @Override
  public void hSetStringValue(String pValue) throws Exception {
    // Unlike the base class, the value goes through uri validation. An invalid uri throws
    // IllegalArgumentException.
    hSetUiiRel(pValue);
  }

  @Override
  public String hGetCodeItemRel() throws Exception {
    return fCodeItem;
  }

  @Override
  public String hGetSpaceItemRel() throws Exception {
    return fSpaceItem;
  }

  @Override
  public String hGetVersionItemRef() throws Exception {
    return fVersionItem;
  }

  @Override
  public String hGetParamsRel() throws Exception {
    return fParams;
  }

  @Override
  public void hSetCodeItemRel(String pCode) throws Exception {
    fCodeItem = pCode;
  }

  @Override
  public void hSetSpaceItemRel(String pSpace) throws Exception {
    fSpaceItem = pSpace;
  }

  @Override
  public void hSetParamsRel(String pParams) throws Exception {
    fParams = pParams;
  }

  /**
   * Pointe l'item d'uri pUri (espace = l'uri sans son dernier segment, code = le dernier segment). Une uri qui
   * n'est pas celle d'un item est refusée.
   */
  public void hSetUiiRel(String pUri) throws Exception {
    // A null or empty uri clears the space and the code but keeps the version and the params.
    if (pUri == null || pUri.length() == 0) {
      fSpaceItem = null;
      fCodeItem = null;
      return;
    }
    // Validation runs before any field changes, so a rejected uri leaves the previous target in
    // place.
    int vErr = HQCode.hValidUriItem(pUri, false);
    if (vErr != HQCode.VALID) throw new IllegalArgumentException("Uri d'item invalide (" + vErr + ") : " + pUri);
    fSpaceItem = HQCode.hGetSpaceFromUri(pUri);
    fCodeItem = HQCode.hGetCodeFromUri(pUri);
  }

  @Override
  protected void xWriteAtts(IHXmlWriter pXmlWriter) throws Exception {
    // Null target fields are omitted rather than written empty.
    if (fSpaceItem != null) pXmlWriter.hWriteAttribut("spPtd", fSpaceItem);
    if (fCodeItem != null) pXmlWriter.hWriteAttribut("cdPtd", fCodeItem);
    if (fVersionItem != null) pXmlWriter.hWriteAttribut("vrsPtd", fVersionItem);
  }

  @Override
  protected void xWriteContent(IHXmlWriter pXmlWriter) throws Exception {
    // Empty params write no params element at all.
    if (fParams != null && fParams.length() > 0) {
      pXmlWriter.hWriteOpenTag("params");
      pXmlWriter.hWriteXmlFragment(fParams);
      pXmlWriter.hWriteCloseTag("params");
    }
  }
}
