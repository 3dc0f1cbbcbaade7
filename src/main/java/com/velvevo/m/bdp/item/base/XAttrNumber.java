package com.velvevo.m.bdp.item.base;


/**
 * Attribut nombre (tag attrNum) : la valeur est la forme texte du nombre.
 */
public class XAttrNumber extends XAttr {

  public XAttrNumber(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return TYPE_NUMBER;
  }

  @Override
  protected String xGetTag() {
    // The value is written as plain text, so non-numeric strings are kept as they are.
    return "attrNum";
  }
}
