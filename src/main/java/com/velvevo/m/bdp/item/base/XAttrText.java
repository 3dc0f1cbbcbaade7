/*
 * Text attribute, handled like the string attribute except for its own type and tag.
 */
package com.velvevo.m.bdp.item.base;


/**
 * Attribut texte (tag attrTxt).
 */
public class XAttrText extends XAttr {

  public XAttrText(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return TYPE_TEXT;
  }

  @Override
  protected String xGetTag() {
    // Distinct from "attrStr", so it reads back as a text attribute.
    return "attrTxt";
  }
}
