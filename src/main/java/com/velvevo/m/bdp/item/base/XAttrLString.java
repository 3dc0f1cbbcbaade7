package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

/**
 * Attribut liste de chaines (tag attrLStr) : la valeur est le fragment XML contenu (éléments str).
 */
public class XAttrLString extends XAttr {

  public XAttrLString(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return TYPE_LIST_STRING;
  }

  @Override
  protected String xGetTag() {
    return "attrLStr";
  }

  /** La valeur est un fragment XML, écrit tel quel. */
  @Override
  protected void xWriteContent(IHXmlWriter pXmlWriter) throws Exception {
    // The value is written as raw XML, so it must be a well-formed fragment. Escaping it would
    // change what is read back.
    if (fValue != null) pXmlWriter.hWriteXmlFragment(fValue);
  }
}
