package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

/**
 * Attribut lien (tag attrLink) : une référence (spPtd, cdPtd ; à la lecture, ou refUii) sans version, dont la
 * validité est contrôlée : ses problèmes (éléments pb) sont écrits et relus avec lui.
 */
public class XAttrLink extends XAttrRef {

  public XAttrLink(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  @Override
  public String hGetTypeAttr() {
    return TYPE_LINK;
  }

  @Override
  protected String xGetTag() {
    return "attrLink";
  }

  @Override
  protected void xWriteContent(IHXmlWriter pXmlWriter) throws Exception {
    // The params element comes first. Problems follow it, newest first, since each is added at the
    // head of the list.
    super.xWriteContent(pXmlWriter);
    for (HProblem vPb = fFirstProblem; vPb != null; vPb = vPb.fNext) {
      vPb.hWriteXml(pXmlWriter);
    }
  }
}
