/*
 * String attribute of an item: XAttr holds its value and writes it as text.
 */
package com.velvevo.m.bdp.item.base;


/**
 * Attribut chaine (tag attrStr).
 */
public class XAttrString extends XAttr {

  public XAttrString(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return TYPE_STRING;
  }

  @Override
  protected String xGetTag() {
    // HItem's SAX handler reads the attribute back under this tag.
    return "attrStr";
  }
}
