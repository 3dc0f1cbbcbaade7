package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

/**
 * Attribut XML (tag attrXml) : la valeur est le fragment XML contenu.
 */
public class XAttrXml extends XAttr {

  public XAttrXml(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return TYPE_XML;
  }

  @Override
  protected String xGetTag() {
    return "attrXml";
  }

  /** La valeur est un fragment XML, écrit tel quel. */
  @Override
  protected void xWriteContent(IHXmlWriter pXmlWriter) throws Exception {
    // The value is inserted as raw XML, unlike string attributes. A null value leaves the element
    // empty.
    if (fValue != null) pXmlWriter.hWriteXmlFragment(fValue);
  }
}
