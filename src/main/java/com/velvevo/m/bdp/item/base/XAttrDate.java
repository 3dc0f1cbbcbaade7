package com.velvevo.m.bdp.item.base;


/**
 * Attribut date (tag attrDate) : la valeur est au format de HItem.sDateFormat.
 */
public class XAttrDate extends XAttr {

  public XAttrDate(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return TYPE_DATE;
  }

  @Override
  protected String xGetTag() {
    // Every date attribute is written and read back under this tag.
    return "attrDate";
  }
}
